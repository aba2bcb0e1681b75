/*
 * Common base that steps a sprite sheet one frame per update and holds the last frame when done; a
 * null sheet means the effect is finished at once and never visible.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.SpriteSheet;

public abstract class SpriteEffect extends Animation {

	public SpriteEffect(SpriteSheet sprite) {
		this.sprite = sprite;
		this.frameIndex = 0;
		if (sprite != null) {
			// The lifetime allows 40 ms per frame plus 200 ms, so 20 frames give 1000 ms.
			this.duration = 40 * sprite.count + 200;
			this.width = sprite.cols;
			this.height = sprite.rows;
		}
	}

	@Override
	public void update(long tick) {
		if (sprite != null) {
			++frameIndex;
			if (frameIndex >= sprite.count) {
				finished = true;
				frameIndex = sprite.count - 1;
			}
		} else
			finished = true;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		// A frameIndex below 0 lets subclasses hide the frames.
		if (sprite != null && frameIndex >= 0)
			sprite.drawFrame(frameIndex, renderX, renderY, canvas, paint);
	}

	@Override
	public boolean isVisible() {
		return sprite != null;
	}

	SpriteSheet sprite;
	int frameIndex;
}
