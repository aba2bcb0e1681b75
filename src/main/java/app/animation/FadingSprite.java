/*
 * Plays a sprite sheet once up to its last frame. It then either stays on that frame while looping
 * or fades by 30 alpha per update until finished. A looping instance gets the largest int
 * duration. disableLoop lets the fade begin on the next update after the last frame.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class FadingSprite extends SpriteEffect {
	boolean looping;
	int alpha;

	public FadingSprite(boolean loop) {
		super(sheet());
		this.alpha = 255;
		this.looping = loop;
		if (loop)
			this.duration = 2147483647L;
	}

	private static final SpriteSheet sheet() {
		try {
			return new SpriteSheet(2130837613, 16, 1, true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public final void update(long time) {
		if (this.sprite != null) {
			// Advancing stops at count - 1, which is the last valid frame index.
			if (this.frameIndex < this.sprite.count - 1) {
				this.frameIndex++;
				return;
			}
			if (this.looping)
				return;
			this.alpha -= 30;
			if (this.alpha > 0)
				return;
			this.alpha = 0;
		}
		this.finished = true;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (this.alpha < 255)
			paint.setAlpha(this.alpha);
		super.draw(canvas, paint);
	}

	public final void disableLoop() {
		if (this.looping)
			this.looping = false;
	}
}
