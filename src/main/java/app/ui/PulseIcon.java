/*
 * Pulsing button: it draws its base image, then a second bitmap on top whose alpha sweeps between
 * 0 and 255, and its touch area reaches 5 pixels past every edge. It is built without an owner,
 * and BattleScreen adds it.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.GameUtils;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.ImageWidget;

final class PulseIcon extends ImageWidget {
	final BattleScreen screen;
	int alpha3 = 0;
	boolean fading;

	PulseIcon(BattleScreen screen) {
		super(null, R.drawable.kaishiduijueanniu);
		this.screen = screen;
	}

	@Override
	public final void animate(long time, boolean relayout, boolean argb8888,
			float scale) {
		super.animate(time, relayout, argb8888, scale);
		// 透明度在0到255之间往返变化
		if (fading) {
			alpha3 -= 10;
			if (alpha3 < 0) {
				alpha3 = 0;
				fading = false;
			}
		} else {
			alpha3 += 10;
			if (alpha3 > 255) {
				alpha3 = 255;
				fading = true;
			}
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		Bitmap bitmap = BitmapCache.getBitmap(R.drawable.kaishiduijueanniu_2);
		if (bitmap != null) {
			paint.setAlpha(alpha3);
			canvas.drawBitmap(bitmap, x, y, paint);
		}
	}

	@Override
	public final boolean hitTest(int x, int y) {
		return GameUtils.inRect(this.x - 5, this.y - 5, width + 10,
				height + 10, x, y);
	}
}
