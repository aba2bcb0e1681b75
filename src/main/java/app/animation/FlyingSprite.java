/*
 * Moves an item sprite in a straight line from its placeAt point to its target over 300 ms. If the
 * second constructor argument is true, it first waits 800 ms in phase 0. It finishes once both
 * render coordinates sit on the target. On detach it passes its sprite id to the popup's card bar.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.ui.ItemSprites;

public final class FlyingSprite extends Animation {
	private long phaseStart;
	private int spriteId;
	private int startX;
	private int startY;
	private int phase;
	private float travelTime;

	public FlyingSprite(int spriteId, boolean immediate) {
		this.spriteId = spriteId;
		this.width = 51;
		this.height = 74;
		this.duration = 2000L;
		// Both the wait and the travel are timed from phaseStart, which starts as createTime and
		// is reset to the current time when the wait ends.
		this.phaseStart = this.createTime;
		this.travelTime = 300.0F;
		if (immediate) {
			this.phase = 0;
		} else {
			this.phase = 1;
		}
	}

	@Override
	public final void placeAt(int x, int y) {
		super.placeAt(x, y);
		this.startX = x;
		this.startY = y;
	}

	@Override
	public final void update(long time) {
		if (this.phase == 0) {
			if (time - this.phaseStart >= 800L) {
				this.phase = 1;
				this.phaseStart = time;
			}
			return;
		}
		int doneCount = 0;
		if (this.renderX != this.posX) {
			// Worked example: start 0, target 90, 150 ms in gives 0 + 150/300 × 90 = 45. Past 300
			// ms the overshoot is clamped to the target.
			this.renderX = this.startX + (int) ((time - this.phaseStart) / this.travelTime
					* (this.posX - this.startX));
			if (this.startX < this.posX) {
				if (this.renderX >= this.posX)
					this.renderX = this.posX;
			} else {
				if (this.renderX <= this.posX)
					this.renderX = this.posX;
			}
		} else {
			doneCount++;
		}
		if (this.renderY != this.posY) {
			this.renderY = this.startY + (int) ((time - this.phaseStart) / this.travelTime
					* (this.posY - this.startY));
			if (this.startY < this.posY) {
				if (this.renderY >= this.posY)
					this.renderY = this.posY;
			} else {
				if (this.renderY <= this.posY)
					this.renderY = this.posY;
			}
		} else {
			doneCount++;
		}
		// doneCount only counts axes that were already on the target when the update began, so
		// finishing comes one update after arrival.
		if (doneCount >= 2) {
			this.finished = true;
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		ItemSprites.drawItem(this.spriteId, this.renderX, this.renderY, canvas, paint);
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		app.game.GameState.popupAd.cardBar.selectOption(this.spriteId, null);
	}
}
