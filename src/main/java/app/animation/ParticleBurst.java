/*
 * Plays a base sprite sheet through SpriteEffect and draws frame 10 of a second sheet centred over
 * it. update loops base frames 5 to 9 five times, then plays on to the end of the sheet. After
 * that it fades the second sheet by 40 alpha per update. If either sheet failed to load, it
 * finishes on the first update.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class ParticleBurst extends SpriteEffect {
	private com.rentenix.manager.SpriteSheet sprite3;
	private int phase;
	private int alpha;
	private int drawX;
	private int drawY;

	public ParticleBurst() {
		super(sheet());
		try {
			this.sprite3 = new com.rentenix.manager.SpriteSheet(2130837611, 15, 1, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.duration = 2000L;
		this.phase = 0;
		this.alpha = 255;
	}

	private static final SpriteSheet sheet() {
		try {
			return new SpriteSheet(2130837504, 11, 1, true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public final void placeAt(int x, int y) {
		super.placeAt(x, y);
		if (this.sprite3 != null) {
			// Centres the second sheet in this effect's box; subtraction happens before the shift.
			// For example, width 100 and cols 40 give an offset of 30, which is added to x.
			this.drawX = (this.width - this.sprite3.cols >> 1) + x;
			this.drawY = (this.height - this.sprite3.rows >> 1) + y;
		}
	}

	@Override
	public final void update(long time) {
		if (this.sprite != null && this.sprite3 != null) {
			// loop frames 5..9 five times before playing the rest of the sheet
			if (this.phase < 5) {
				this.frameIndex++;
				// After frame 9 the index wraps back to 5 and phase counts one loop. On the fifth
				// wrap, phase reaches 5 and playback continues from frame 5.
				if (this.frameIndex > 9) {
					this.phase++;
					this.frameIndex = 5;
				}
				return;
			}
			if (this.frameIndex < this.sprite.count) {
				this.frameIndex++;
				return;
			}
			// From 255, dropping 40 per update reaches 0 on the seventh update.
			this.alpha -= 40;
			if (this.alpha > 0)
				return;
			this.alpha = 0;
		}
		this.finished = true;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		if (this.sprite3 != null) {
			// The alpha is set after super.draw has painted the base frame, so the fade applies to
			// the second sheet's frame drawn next.
			if (this.alpha < 255)
				paint.setAlpha(this.alpha);
			this.sprite3.drawFrame(10, this.drawX, this.drawY, canvas, paint);
		}
	}

	@Override
	public final boolean isVisible() {
		return super.isVisible() && this.sprite3 != null;
	}
}
