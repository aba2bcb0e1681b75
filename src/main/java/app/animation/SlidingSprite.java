/*
 * Slides an item sprite from its placeAt point to its target over 300 ms, holds it for holdMs (800
 * by default), then fades it by 40 alpha per update until finished. The lifetime is holdMs + 1500
 * ms, which is 2300 ms by default. States 0, 1 and 2 advance only while the sprite sits on its
 * target.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.ui.ItemSprites;

public final class SlidingSprite extends Animation {
	private long phaseStart;
	private int spriteId;
	private int startX;
	private int startY;
	private final int holdMs;
	private int state;
	private int alpha;

	public SlidingSprite(int spriteId) {
		this(spriteId, 800);
	}

	public SlidingSprite(int spriteId, int holdMs) {
		this.spriteId = spriteId;
		this.width = 51;
		this.height = 74;
		this.holdMs = holdMs;
		this.duration = holdMs + 1500;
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
		if (this.renderX != this.posX) {
			// The slide is timed from createTime, so any delay before the first update shortens
			// it. Worked example: start 0, target 60, 100 ms in gives 20.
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
		if (this.renderX == this.posX && this.renderY == this.posY) {
			// State 0 only records the arrival time; the hold is counted from the first update in
			// which both coordinates match the target.
			if (this.state == 0) {
				this.state = 1;
				this.phaseStart = time;
			} else if (this.state == 1) {
				if (time - this.phaseStart >= this.holdMs) {
					this.state = 2;
					this.phaseStart = time;
				}
			} else if (this.state == 2) {
				// From 255, dropping 40 per update reaches 0 on the seventh update.
				this.alpha -= 40;
				if (this.alpha <= 0) {
					this.alpha = 0;
					this.finished = true;
				}
			}
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (this.alpha < 255)
			paint.setAlpha(this.alpha);
		ItemSprites.drawItem(this.spriteId, this.renderX, this.renderY, canvas,
				paint);
	}
}
