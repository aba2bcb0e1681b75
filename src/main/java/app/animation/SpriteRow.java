/*
 * Draws a row of item sprites, 20 px apart, that slides from its placeAt point to its target over
 * 300 ms. It then rests for 800 ms and fades by 40 alpha per update. A null array makes the row
 * invisible and finishes it on its first update.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.ui.ItemSprites;

public final class SpriteRow extends Animation {
	private long phaseStart;
	private int[] spriteIds;
	private int startX;
	private int startY;
	private int state;
	private int alpha;

	public SpriteRow(int[] spriteIds) {
		this.spriteIds = spriteIds;
		if (spriteIds != null)
			this.width = (spriteIds.length - 1) * 20 + 51;
		this.height = 74;
		this.duration = 2000L;
		this.phaseStart = 0L;
		this.state = 0;
		this.alpha = 255;
	}

	@Override
	public final void placeAt(int x, int y) {
		super.placeAt(x, y);
		this.startX = x;
		this.startY = y;
	}

	@Override
	public final void update(long time) {
		if (this.spriteIds != null) {
			if (this.renderX != this.posX) {
				// The slide is timed from createTime. Worked example: start 0, target 30, 150 ms
				// in gives 15; the result is clamped at the target.
				this.renderX = this.startX + (int) ((time - this.createTime) / 300.0F
						* (this.posX - this.startX));
				if (this.startX < this.posX) {
					if (this.renderX >= this.posX)
						this.renderX = this.posX;
				} else {
					if (this.renderX <= this.posX)
						this.renderX = this.posX;
				}
			}
			if (this.renderY != this.posY) {
				this.renderY = this.startY + (int) ((time - this.createTime) / 300.0F
						* (this.posY - this.startY));
				if (this.startY < this.posY) {
					if (this.renderY >= this.posY)
						this.renderY = this.posY;
				} else {
					if (this.renderY <= this.posY)
						this.renderY = this.posY;
				}
			}
			// The state steps below run only once both coordinates are on the target.
			if (this.renderX != this.posX || this.renderY != this.posY)
				return;
			if (this.state == 0) {
				this.state = 1;
				this.phaseStart = time;
				return;
			} else if (this.state == 1) {
				if (time - this.phaseStart >= 800L) {
					this.state = 2;
					this.phaseStart = time;
				}
				return;
			} else {
				// Any state other than 0, 1 or 2 leaves the row in place without finishing it.
				if (this.state != 2)
					return;
				this.alpha -= 40;
				if (this.alpha > 0)
					return;
				this.alpha = 0;
			}
		}
		this.finished = true;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (this.spriteIds != null) {
			if (this.alpha < 255)
				paint.setAlpha(this.alpha);
			int rx = this.renderX;
			int ry = this.renderY;
			for (int i = 0; i < this.spriteIds.length; i++) {
				ItemSprites.drawItem(this.spriteIds[i], rx, ry, canvas, paint);
				// Each sprite is drawn 20 px right of the previous one, so the 51-px sprites
				// overlap.
				rx += 20;
			}
		}
	}

	@Override
	public final boolean isVisible() {
		return this.spriteIds != null;
	}
}
