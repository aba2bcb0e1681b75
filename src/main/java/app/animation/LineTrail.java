/*
 * Animates a segment from a start point to an end point. The head grows out over 500 ms,
 * optionally holds, and then the tail follows over 500 ms until the line shrinks to nothing at the
 * end point. Every state is timed from stateStart. reset jumps straight to the retracting state
 * with the full line shown.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class LineTrail extends Animation {
	int startX;
	int startY;
	int endX;
	int endY;
	int tailX;
	int tailY;
	int headX;
	int headY;
	int state;
	int holdMs;
	long stateStart;

	public LineTrail(int sx, int sy, int ex, int ey) {
		this(sx, sy, ex, ey, 0);
	}

	public LineTrail(int sx, int sy, int ex, int ey, int hold) {
		this.startX = sx;
		this.startY = sy;
		this.endX = ex;
		this.endY = ey;
		this.frameInterval = 40L;
		// With no hold, 1000 ms covers 500 ms of growth plus 500 ms of retraction. A hold of
		// Integer.MAX_VALUE gets the largest duration instead.
		this.duration = 1000L;
		this.tailX = sx;
		this.tailY = sy;
		this.headX = sx;
		this.headY = sy;
		this.state = 1;
		this.holdMs = hold;
		if (hold >= Integer.MAX_VALUE)
			this.duration = 2147483647L;
		// stateStart uses wall-clock milliseconds, so the time passed to update must be on the
		// same currentTimeMillis scale.
		this.stateStart = System.currentTimeMillis();
	}

	// state 1: head grows to the end point, 3: hold, 2: tail follows and the line vanishes
	@Override
	public final void update(long time) {
		switch (this.state) {
		case 1:
			if (this.endX != this.startX) {
				// Worked example: start x 10, end x 110, 250 ms in gives 10 + 0.5 × 100 = 60.
				this.headX = this.startX + (int) ((time - this.stateStart) / 500.0F
						* (this.endX - this.startX));
			}
			if (this.endY != this.startY) {
				this.headY = this.startY + (int) ((time - this.stateStart) / 500.0F
						* (this.endY - this.startY));
			}
			// This clamps the head to the end in either direction. When start x equals end x, the
			// head stays at start, which already equals the end.
			if (this.endX <= this.startX && this.headX <= this.endX
					|| this.endX >= this.startX && this.headX >= this.endX) {
				this.headX = this.endX;
			}
			// Y is snapped, and the state changes, only once X has reached its end, so both axes
			// must arrive before the hold or retraction begins.
			if (this.headX == this.endX && (this.endY <= this.startY && this.headY <= this.endY
					|| this.endY >= this.startY && this.headY >= this.endY)) {
				this.headY = this.endY;
				// A hold of zero or less skips state 3 and starts the retraction at once.
				if (this.holdMs <= 0) {
					this.state = 2;
					this.stateStart = time;
				} else {
					this.state = 3;
					this.stateStart = time;
				}
			}
			break;
		case 2:
			if (this.endX != this.startX) {
				this.tailX = this.startX + (int) ((time - this.stateStart) / 500.0F
						* (this.endX - this.startX));
			}
			if (this.endY != this.startY) {
				this.tailY = this.startY + (int) ((time - this.stateStart) / 500.0F
						* (this.endY - this.startY));
			}
			if (this.endX <= this.startX && this.tailX <= this.endX
					|| this.endX >= this.startX && this.tailX >= this.endX) {
				this.tailX = this.endX;
			}
			// The tail uses the same arrival rule as the head; once both tail axes reach the end,
			// the line has zero length and the effect finishes.
			if (this.tailX == this.endX && (this.endY <= this.startY && this.tailY <= this.endY
					|| this.endY >= this.startY && this.tailY >= this.endY)) {
				this.tailY = this.endY;
				this.finished = true;
			}
			break;
		case 3:
			// The comparison is strictly greater, so retraction starts on the first update after
			// more than holdMs has passed.
			if (time - this.stateStart > this.holdMs) {
				this.state = 2;
				this.stateStart = time;
			}
			break;
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		paint.setColor(-17920);
		canvas.drawLine(this.tailX, this.tailY, this.headX, this.headY, paint);
	}

	/**
	 * Shows the full line from start to end and restarts the retraction from now, without any
	 * growth or hold.
	 */
	public final void reset() {
		this.tailX = this.startX;
		this.tailY = this.startY;
		this.headX = this.endX;
		this.headY = this.endY;
		this.state = 2;
		this.stateStart = System.currentTimeMillis();
	}
}
