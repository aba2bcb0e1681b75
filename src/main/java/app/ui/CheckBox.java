/*
 * Widget that draws a check mark bitmap only while checked and paints nothing otherwise; other
 * classes set checked directly.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.GameUtils;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Widget;

public final class CheckBox extends Widget {

	public CheckBox(int w, int h) {
		super(null);
		this.width = w;
		this.height = h;
		checked = false;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (checked) {
			Bitmap bmp = BitmapCache.getBitmap(R.drawable.xuanbaogou);
			if (bmp != null)
				canvas.drawBitmap(bmp, x, y, paint);
		}
	}

	// the touch area reaches 10 pixels beyond each edge
	@Override
	public final boolean hitTest(int x, int y) {
		// A 30 by 30 box accepts touches in a 50 by 50 area; x and y here are the touch point,
		// while this.x and this.y are the box.
		if (GameUtils.inRect(this.x - 10, this.y - 10, width + 20, height + 20, x, y))
			return true;
		return false;
	}

	boolean checked;
}
