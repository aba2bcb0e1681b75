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
			ItemSprites.drawItemPlain(general.generalId, cardX, cardY, canvas, paint);
		}
		// Stars stack downward 9 px apart, filled ones first. Two of five gives filled stars at
		// stars and stars + 9, then empty ones at +18 through +36.
		int top = stars;
		Bitmap filledStarBmp = BitmapCache.getBitmap(R.drawable.star_data_on);
		int i = 0;
		for (; i < star; i++) {
			canvas.drawBitmap(filledStarBmp, starX, top, paint);
			top += 9;
		}
		Bitmap emptyStarBmp = BitmapCache.getBitmap(R.drawable.star_data);
		for (; i < starAmount; i++) {
			canvas.drawBitmap(emptyStarBmp, starX, top, paint);
			top += 9;
		}
		ItemSprites.kingdomSprite.drawFrame(general.kingdom, powerX, powerY, canvas,
				paint);
		final int right = cardX + 71, btm = cardY + 47;
		if (!enabled) {
			ItemSprites.drawCachedSkillIcon(general.generalId, cardX, cardY,
					canvas, paint);
		} else if (highlighted) {
			// pulse the highlight alpha between 63 and 128
			if (curve) {
				highlightAlpha += 10;
				if (highlightAlpha > 128) {
					highlightAlpha = 128;
					curve = false;
				}
			} else {
				highlightAlpha -= 10;
				if (highlightAlpha < 63) {
					highlightAlpha = 63;
					curve = true;
				}
			}
			paint.setARGB(highlightAlpha, highlightR, highlightG, highlightB);
			canvas.drawRect(cardX, cardY, right, btm, paint);
		}
	}
}
