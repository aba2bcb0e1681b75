/*
 * Shows a centred panel bitmap with two items above it and two icons that slide from caller-given
 * points to slots on the panel. Phase 0 slides the icons over 300 ms. Phase 1 shows the real icons
 * and a result frame for 2000 ms. Phase 2 launches two FlyingSprite effects toward the popup's
 * card bar and fades the panel by 30 alpha per update until finished. setTargets supplies the
 * slide's start points; without it they stay at 0.
 */
package app.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Widget;

import app.ui.ItemSprites;

public final class ScorePanel extends Animation {
	private int leftItem;
	private int rightItem;
	private int leftIcon;
	private int rightIcon;
	private long startTime;
	private int phase;
	private int panelX;
	private int panelY;
	private int leftIconX;
	private int leftIconY;
	private int leftStartX;
	private int leftStartY;
	private int rightIconX;
	private int rightIconY;
	private int rightStartX;
	private int rightStartY;
	private int leftIconTargetX;
	private int leftIconTargetY;
	private int rightIconTargetX;
	private int rightIconTargetY;
	private int leftItemX;
	private int leftItemY;
	private int rightItemX;
	private int rightItemY;
	private int numberX;
	private int numberY;
	private boolean winner;
	private boolean showIcons;
	private int alpha;

	public ScorePanel(int leftItem, int leftIcon, int rightItem, int rightIcon, boolean isWinner) {
		this.leftItem = leftItem;
		this.rightItem = rightItem;
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		this.width = 51;
		this.height = 74;
		// The largest duration means only phase 2 ends the panel.
		this.duration = 2147483647L;
		this.startTime = 0L;
		this.phase = 0;
		Bitmap bitmap = BitmapCache.getBitmap(2130837659);
		if (bitmap != null) {
			int screenW = com.rentenix.manager.GameView.getDesignWidth();
			int screenH = com.rentenix.manager.GameView.getDesignHeight();
			// Centres the panel on the design screen; the subtraction is done before the halving
			// shift. If the bitmap is missing, panelX and panelY stay 0 and every slot is laid out
			// from the screen origin.
			this.panelX = screenW - bitmap.getWidth() >> 1;
			this.panelY = screenH - bitmap.getHeight() >> 1;
		}
		// The icon slots sit 32 px below the panel top, at 14 px and 128 px from its left edge.
		this.leftIconTargetX = this.panelX + 14;
		this.leftIconTargetY = this.panelY + 32;
		this.rightIconTargetX = this.panelX + 128;
		this.rightIconTargetY = this.panelY + 32;
		this.leftItemX = this.panelX + 2;
		this.leftItemY = this.panelY - 30;
		// Centres the result frame in the 51-wide slot and places it 5 px above the bottom of the
		// 74-tall slot; for example, cols 31 adds 10 to x. resultSheet is dereferenced here, so it
		// must already exist.
		this.numberX = this.leftIconTargetX + (51 - ItemSprites.resultSheet.cols >> 1);
		this.numberY = this.leftIconTargetY + 74 - ItemSprites.resultSheet.rows - 5;
		this.winner = isWinner;
		this.showIcons = false;
		// The slide is timed from construction on the wall clock, not from the first update, so
		// update must receive currentTimeMillis-based times.
		this.startTime = System.currentTimeMillis();
		this.alpha = 255;
		this.rightItemX = this.panelX + 122;
		this.rightItemY = this.leftItemY;
	}

	/**
	 * Sets both the start and the current position of each icon, so the slide begins exactly at
	 * the given points.
	 */
	public final void setTargets(int leftX, int leftY, int rightX, int rightY) {
		this.leftStartX = leftX;
		this.leftIconX = leftX;
		this.leftStartY = leftY;
		this.leftIconY = leftY;
		this.rightStartX = rightX;
		this.rightIconX = rightX;
		this.rightStartY = rightY;
		this.rightIconY = rightY;
	}

	@Override
	public final void update(long time) {
		switch (this.phase) {
		case 0:
			int doneCount = 0;
			if (this.leftIconX != this.leftIconTargetX) {
				// Worked example: start 200, slot 100, 150 ms in gives 200 + 0.5 × (-100) = 150.
				// The clamp below stops any overshoot.
				this.leftIconX = this.leftStartX + (int) ((time - this.startTime) / 300.0F
						* (this.leftIconTargetX - this.leftStartX));
				if (this.leftStartX < this.leftIconTargetX) {
					if (this.leftIconX >= this.leftIconTargetX)
						this.leftIconX = this.leftIconTargetX;
				} else {
					if (this.leftIconX <= this.leftIconTargetX)
						this.leftIconX = this.leftIconTargetX;
				}
			} else {
				doneCount++;
			}
			if (this.leftIconY != this.leftIconTargetY) {
				this.leftIconY = this.leftStartY + (int) ((time - this.startTime) / 300.0F
						* (this.leftIconTargetY - this.leftStartY));
				if (this.leftStartY < this.leftIconTargetY) {
					if (this.leftIconY >= this.leftIconTargetY)
						this.leftIconY = this.leftIconTargetY;
				} else {
					if (this.leftIconY <= this.leftIconTargetY)
						this.leftIconY = this.leftIconTargetY;
				}
			} else {
				doneCount++;
			}
			if (this.rightIconX != this.rightIconTargetX) {
				this.rightIconX = this.rightStartX + (int) ((time - this.startTime) / 300.0F
						* (this.rightIconTargetX - this.rightStartX));
				if (this.rightStartX < this.rightIconTargetX) {
					if (this.rightIconX >= this.rightIconTargetX)
						this.rightIconX = this.rightIconTargetX;
				} else {
					if (this.rightIconX <= this.rightIconTargetX)
						this.rightIconX = this.rightIconTargetX;
				}
			} else {
				doneCount++;
			}
			if (this.rightIconY != this.rightIconTargetY) {
				this.rightIconY = this.rightStartY + (int) ((time - this.startTime) / 300.0F
						* (this.rightIconTargetY - this.rightStartY));
				if (this.rightStartY < this.rightIconTargetY) {
					if (this.rightIconY >= this.rightIconTargetY)
						this.rightIconY = this.rightIconTargetY;
				} else {
					if (this.rightIconY <= this.rightIconTargetY)
						this.rightIconY = this.rightIconTargetY;
				}
			} else {
				doneCount++;
			}
			// Only axes already at their slot when the update began are counted, so phase 1 starts
			// one update after the last of the four axes arrives.
			if (doneCount >= 4) {
				this.phase = 1;
				this.showIcons = true;
				this.startTime = time;
			}
			return;
		case 1:
			if (time - this.startTime < 2000L)
				return;
			this.phase = 2;
			this.startTime = time;
			// The right icon is launched before the left. Each flies from its panel slot to the
			// card bar's x and y and is added to the popup's effect list.
			Widget target = app.game.GameState.popupAd.cardBar;
			FlyingSprite flying1 = new FlyingSprite(this.rightIcon, false);
			flying1.placeAt(this.rightIconTargetX, this.rightIconTargetY);
			flying1.moveTo(target.x, target.y);
			app.game.GameState.popupAd.effects.addEffect(flying1);
			FlyingSprite flying2 = new FlyingSprite(this.leftIcon, false);
			flying2.placeAt(this.leftIconTargetX, this.leftIconTargetY);
			flying2.moveTo(target.x, target.y);
			app.game.GameState.popupAd.effects.addEffect(flying2);
			return;
		case 2:
			// From 255, dropping 30 per update reaches 0 on the ninth update.
			this.alpha -= 30;
			if (this.alpha <= 0) {
				this.alpha = 0;
				this.finished = true;
			}
			return;
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		// The alpha set here applies to the panel, items and icons drawn later in this pass.
		if (this.alpha < 255)
			paint.setAlpha(this.alpha);
		Bitmap bitmap = BitmapCache.getBitmap(2130837659);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, this.panelX, this.panelY, paint);
		}
		ItemSprites.drawItemPlain(this.leftItem, this.leftItemX, this.leftItemY, canvas, paint);
		ItemSprites.drawItemPlain(this.rightItem, this.rightItemX, this.rightItemY, canvas, paint);
		if (this.showIcons) {
			ItemSprites.drawItem(this.leftIcon, this.leftIconX, this.leftIconY, canvas, paint);
			ItemSprites.drawItem(this.rightIcon, this.rightIconX, this.rightIconY, canvas, paint);
			// The result frame is drawn only at full alpha, so it disappears on the first fade
			// step.
			if (this.alpha >= 255) {
				// Frame 0 is used for a winner and frame 1 otherwise.
				if (this.winner) {
					ItemSprites.resultSheet.drawFrame(0, this.numberX, this.numberY, canvas, paint);
				} else {
					ItemSprites.resultSheet.drawFrame(1, this.numberX, this.numberY, canvas, paint);
				}
			}
		} else {
			// Until the icons arrive, item id -1 is drawn at the moving positions in place of the
			// real icons.
			ItemSprites.drawItem(-1, this.leftIconX, this.leftIconY, canvas, paint);
			ItemSprites.drawItem(-1, this.rightIconX, this.rightIconY, canvas, paint);
		}
	}
}
