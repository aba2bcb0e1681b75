/*
 * Draws a general's card: the portrait, a vertical column of filled markers followed by empty
 * ones, a kingdom frame, and then either a cached skill icon when the card is disabled or a
 * pulsing colored rectangle when it is highlighted.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.BitmapCache;
import game.card.General;

public final class HighlightedCard extends BaseCard {

	public HighlightedCard(int id, int x, int y) {
		super(id, x, y);
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		General general = data;
		if (general != null) {
			ItemSprites.drawItemPlain(general.generalId, originX, originY, canvas, paint);
		}
		int top = iconY;
		Bitmap filledStarBmp = BitmapCache.getBitmap(R.drawable.xuege);
		int i = 0;
		// Markers stack downward 9 px apart, and i carries over into the second loop. With
		// filledCount 2 and totalCount 5, filled markers go at iconY and iconY + 9, and empty ones
		// at iconY + 18, + 27 and + 36.
		for (; i < filledCount; i++) {
			canvas.drawBitmap(filledStarBmp, iconX, top, paint);
			top += 9;
		}
		Bitmap emptyStarBmp = BitmapCache.getBitmap(R.drawable.kongxue);
		for (; i < totalCount; i++) {
			canvas.drawBitmap(emptyStarBmp, iconX, top, paint);
			top += 9;
		}
		ItemSprites.kingdomSprite.drawFrame(general.kingdom, labelX, labelY, canvas,
				paint);
		// right and btm bound a 71 by 47 area measured from the card's origin.
		final int right = originX + 71, btm = originY + 47;
		if (!enabled) {
			ItemSprites.drawCachedSkillIcon(general.generalId, originX, originY,
					canvas, paint);
		} else if (highlighted) {
			// pulse the highlight alpha between 63 and 128
			if (pulseRising) {
				// Alpha moves by 10 on each draw call, so the pulse speed follows the frame rate.
				// An overshoot is clamped: 125 while rising becomes 128, and the direction flips
				// to falling.
				pulseAlpha += 10;
				if (pulseAlpha > 128) {
					pulseAlpha = 128;
					pulseRising = false;
				}
			} else {
				pulseAlpha -= 10;
				if (pulseAlpha < 63) {
					pulseAlpha = 63;
					pulseRising = true;
				}
			}
			paint.setARGB(pulseAlpha, redChannel, greenChannel, blueChannel);
			canvas.drawRect(originX, originY, right, btm, paint);
		}
	}
}
