/*
 * Shows a panel bitmap centred on the design screen with a row of items on it. After two seconds
 * it hands each item to a new sprite sent toward either a unit slot or the card bar of
 * GameState.popupAd, and fades the panel out. duration never ends it; only finished does. itemIds
 * and flags are read by the same index.
 */
package app.animation;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import app.ui.ItemSprites;
import app.ui.SelectableSlot;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;

public final class StartupSequence extends Animation {

	public StartupSequence(int slotIndex, int[] items, boolean[] flags) {
		Bitmap bmp = BitmapCache.getBitmap(R.drawable.kaijumianban);
		if (bmp != null) {
			int screenWidth = GameView.getDesignWidth();
			int screenHeight = GameView.getDesignHeight();
			// If the bitmap is missing, the offsets stay 0 and the panel is placed from the
			// top-left corner.
			this.offsetX = screenWidth - bmp.getWidth() >> 1;
			this.offsetY = screenHeight - bmp.getHeight() >> 1;
		}
		this.slotIndex = slotIndex;
		this.itemIds = items;
		this.heroFlags = flags;
		this.positions = new int[itemIds.length][2];
		for (int i = 0; i < itemIds.length; ++i) {
			// Items sit 60 px apart starting at offsetX+11, so the third one is at offsetX+131.
			this.positions[i][0] = this.offsetX + 11 + 60 * i;
			this.positions[i][1] = this.offsetY + 37;
		}
		this.duration = 2147483647L;
		this.phase = 0;
		this.phaseStart = System.currentTimeMillis();
		this.alpha = 255;
	}

	// after two seconds the items fly to their targets and the panel fades out
	@Override
	public final void update(long tick) {
		switch (phase) {
		case 1:
			alpha -= 30;
			if (alpha <= 0) {
				alpha = 0;
				finished = true;
			}
			break;
		case 0:
			if (tick - phaseStart >= 2000L) {
				phase = 1;
				phaseStart = tick;
				SelectableSlot target = GameState.popupAd.units[slotIndex];
				Widget action = GameState.popupAd.cardBar;
				// Flagged items become SlidingSprites centred in a 71 by 47 area at the slot's
				// content origin (a width of 51 adds 10); the rest become FlyingSprites sent to
				// the card bar.
				for (int i = itemIds.length - 1; i >= 0; --i) {
					int id = itemIds[i];
					if (heroFlags[i]) {
						SlidingSprite hero = new SlidingSprite(id);
						hero.placeAt(positions[i][0], positions[i][1]);
						hero.moveTo(target.contentX + (71 - hero.width >> 1), target.contentY + (47 - hero.height >> 1));
						GameState.popupAd.effects.addEffect(hero);
					} else {
						FlyingSprite sprite = new FlyingSprite(id, false);
						sprite.placeAt(positions[i][0], positions[i][1]);
						sprite.moveTo(action.x, action.y);
						GameState.popupAd.effects.addEffect(sprite);
					}
				}
			}
			break;
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (alpha < 255)
			paint.setAlpha(alpha);
		Bitmap bmp = BitmapCache.getBitmap(R.drawable.kaijumianban);
		if (bmp != null)
			canvas.drawBitmap(bmp, this.offsetX, this.offsetY, paint);
		// Items are painted only before fading begins, because the spawned sprites take them over
		// from then on.
		if (alpha >= 255) {
			for (int i = itemIds.length - 1; i >= 0; --i) {
				ItemSprites.drawItem(itemIds[i], positions[i][0], positions[i][1], canvas, paint);
			}
		}
	}

	private int[] itemIds;
	private boolean[] heroFlags;
	private int[][] positions;
	private int slotIndex;
	private int offsetX, offsetY;
	private int alpha;
	private int phase;
	private long phaseStart;
}
