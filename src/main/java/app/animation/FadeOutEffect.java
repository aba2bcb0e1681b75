/*
 * Shows one frame of a sprite sheet that eases vertically to its target, holds for 1.2 s, then
 * fades to transparent over 0.5 s and finishes. update runs these stages in order, and each stage
 * returns early until it is done; draw applies the current alpha.
 */
package app.animation;
import com.rentenix.sanguokill.md.R;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class FadeOutEffect extends Animation {

	public FadeOutEffect(int frameBase) {
		this.frameIndex = frameBase;
		try {
			sprite = new SpriteSheet(R.drawable.jieduan, 6, 1, true);
			this.width = sprite.cols;
			this.height = sprite.rows;
			this.duration = 3000L;
			this.delay = 1200;
			this.startTime2 = 0L;
			this.fadeDuration = 500;
			this.fadeStart = 0L;
			this.frameInterval = 40;
			this.alpha = 255;
			this.maxStep = 1;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// slides to the target y, waits for the delay, then fades out over fadeDuration
	@Override
	public final void update(long tick) {
		int delta;
		if (sprite != null) {
			boolean settled = true;
			// Halves the gap each update but moves at least maxStep, which is 1 here; a gap within
			// ±maxStep closes at once. For example, a gap of 9 gives steps of 4, 2, 1, 1 and 1.
			if (posY != renderY) {
				delta = posY - renderY;
				if (delta > maxStep) {
					delta >>= 1;
					if (delta < maxStep)
						delta = maxStep;
				} else if (delta < -maxStep) {
					delta >>= 1;
					if (delta > -maxStep)
						delta = -maxStep;
				}
				renderY += delta;
				settled = false;
			}
			if (!settled)
				return;
			// A value of 0 or less marks a stage not yet started, so the first settled update only
			// records the time.
			if (startTime2 <= 0L) {
				startTime2 = tick;
				return;
			}
			if (fadeStart <= 0L) {
				if (tick - startTime2 >= delay)
					fadeStart = tick;
				return;
			}
			// Alpha falls linearly: 250 ms into the fade gives a delta of 127 and an alpha of 128,
			// and at 500 ms alpha reaches 0 and the effect finishes.
			delta = (int) ((float) (tick - fadeStart) / fadeDuration * 255f);
			alpha = 255 - delta;
			if (alpha > 0)
				return;
			alpha = 0;
		}
		// Also reached at once when the sheet failed to load.
		finished = true;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (sprite != null) {
			paint.setAlpha(alpha);
			sprite.drawFrame(frameIndex, renderX, renderY, canvas, paint);
		}
	}

	@Override
	public final boolean isVisible() {
		return sprite != null;
	}

	private SpriteSheet sprite;
	private int frameIndex;
	private int delay;
	private long startTime2;
	private int fadeDuration;
	private long fadeStart;
	private int alpha;
}
