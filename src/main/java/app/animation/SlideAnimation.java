/*
 * Slides two frames of one sprite sheet in from the left and right screen edges until they meet at
 * the horizontal centre, holds them for two seconds, then fades them out. mirrored chooses frames
 * 0 and 1, or 2 and 3.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.ui.ItemSprites;
import com.rentenix.manager.GameView;

public final class SlideAnimation extends Animation {

	public SlideAnimation(boolean reversed) {
		this.mirrored = reversed;
		this.alpha = 255;
		int screenWidth = GameView.getDesignWidth();
		this.leftX = -ItemSprites.spriteAw.cols;
		// The left half stops with its right edge at the centre, and the right half stops with its
		// left edge there; a width of 800 and 100 cols give targets of 300 and 400.
		this.leftTargetX = (screenWidth >> 1) - ItemSprites.spriteAw.cols;
		this.rightX = screenWidth;
		this.rightTargetX = screenWidth >> 1;
		this.leftTargetY = 114;
		this.leftY = 114;
		this.rightTargetY = 114;
		this.rightY = 114;
		this.phase = 0;
		this.duration = 10000L;
	}

	// phase 0: both halves slide in, 1: hold for two seconds, 2: fade out
	@Override
	public final void update(long tick) {
		// This advances the inherited tick field; the phase timing below reads the tick parameter,
		// which shadows it.
		this.tick += 50;
		if (this.phase == 0) {
			int frameCount = 0;
			int delta;
			// Halves the gap but moves at least maxStep (5): leftX going from -100 to 300 moves
			// 200, then 100, then 50.
			if (leftTargetX != leftX) {
				delta = leftTargetX - leftX;
				if (delta > maxStep) {
					delta >>= 1;
					if (delta < maxStep)
						delta = maxStep;
				} else if (delta < -maxStep) {
					delta >>= 1;
					if (delta > -maxStep)
						delta = -maxStep;
				}
				leftX += delta;
			} else
				++frameCount;
			if (rightTargetX != rightX) {
				delta = rightTargetX - rightX;
				if (delta > maxStep) {
					delta >>= 1;
					if (delta < maxStep)
						delta = maxStep;
				} else if (delta < -maxStep) {
					delta >>= 1;
					if (delta > -maxStep)
						delta = -maxStep;
				}
				rightX += delta;
			} else
				++frameCount;
			// The hold starts only after both halves have arrived, as counted in frameCount.
			if (frameCount == 2) {
				phase = 1;
				phaseStart = tick;
			}
		} else if (this.phase == 1) {
			if (tick - this.phaseStart >= 2000L)
				phase = 2;
		} else if (this.phase == 2) {
			// At 30 per update, alpha goes from 255 to 0 in nine updates.
			alpha -= 30;
			if (alpha <= 0) {
				alpha = 0;
				finished = true;
			}
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (alpha < 255)
			paint.setAlpha(alpha);
		if (mirrored) {
			ItemSprites.spriteAw.drawFrame(0, leftX, leftY, canvas, paint);
			ItemSprites.spriteAw.drawFrame(1, rightX, rightY, canvas, paint);
		} else {
			ItemSprites.spriteAw.drawFrame(2, leftX, leftY, canvas, paint);
			ItemSprites.spriteAw.drawFrame(3, rightX, rightY, canvas, paint);
		}
	}

	int leftX, leftY, leftTargetX, leftTargetY;
	int rightX, rightY, rightTargetX, rightTargetY;
	int phase, alpha;
	long phaseStart;
	boolean mirrored;
}
