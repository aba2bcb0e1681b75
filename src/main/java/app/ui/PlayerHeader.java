/*
 * Fixed 131 by 47 widget. It draws the player's item sprite for playerData.slot, or a fallback
 * bitmap when there is no data or the slot is negative, and then draws one icon 71 px to the right
 * of its left edge.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Widget;
import app.net.card.CardInfo;

public final class PlayerHeader extends Widget {

	// data
	CardInfo playerData;
	/**
	 * iconX and iconY are set only in moveTo, so the icon follows the widget only when it is moved
	 * through moveTo.
	 */
	int iconX;
	int iconY;

	public PlayerHeader() {
		super(null);
		width = 131;
		height = 47;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		CardInfo player = playerData;
		if (player != null && player.slot >= 0) {
			ItemSprites.drawItemPlain(player.slot, x, y, canvas, paint);
		} else {
			Bitmap bitmap = BitmapCache.getBitmap(R.drawable.duorentouxiangbeijing);
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, x, y, paint);
			}
		}
		Bitmap bitmap = BitmapCache.getBitmap(R.drawable.fu_1);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, iconX, iconY, paint);
		}
	}

	@Override
	public final void moveTo(int newX, int newY) {
		super.moveTo(newX, newY);

		iconX = newX + 71;
		iconY = newY;
	}
	
}
