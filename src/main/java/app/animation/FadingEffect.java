/*
 * Plays an animation sheet once and draws a second sheet's frame centred over it; once the frames
 * run out, that overlay lingers for 400 ms and then fades. If either sheet fails to load, the
 * effect finishes on its first update.
 */
package app.animation;
import com.rentenix.sanguokill.md.R;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class FadingEffect extends SpriteEffect {

	public FadingEffect(int baseIndex) {
		super(buildSprite());
		try {
			sprite2 = new SpriteSheet(R.drawable.jinnangwenzi, 15, 1, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		duration = 2000L;
		frameIndex2 = baseIndex;
		alpha = 255;
	}

	private static final SpriteSheet buildSprite() {
		SpriteSheet sprite = null;
		try {
			sprite = new SpriteSheet(R.drawable.jinnangdonghua, 5, 4, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sprite;
	}

	@Override
	public final void placeAt(int x, int y) {
		super.placeAt(x, y);
		if (sprite2 != null) {
			// Centres the overlay in the effect's box: a width of 100 and 60 cols put it 20 px
			// right of x.
			drawX = x + (width - sprite2.cols >> 1);
			drawY = y + (height - sprite2.rows >> 1);
		}
	}

	// plays the frames once, waits 400 ms, then fades the overlay out
	@Override
	public final void update(long tick) {
		if (sprite == null || sprite2 == null) {
			finished = true;
			return;
		}
		if (frameIndex >= 0) {
			++frameIndex;
			if (frameIndex >= sprite.count) {
				// A value of -1 also stops super.draw, so only the overlay stays visible.
				frameIndex = -1;
				framesEndTime = tick;
			}
		} else {
			if (tick - framesEndTime < 400L)
				return;
			// At 40 per update, alpha goes from 255 to 0 on the seventh update after the wait.
			alpha -= 40;
			if (alpha > 0)
				return;
			alpha = 0;
			finished = true;
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		if (sprite2 != null) {
			if (alpha < 255)
				paint.setAlpha(alpha);
			sprite2.drawFrame(frameIndex2, drawX, drawY, canvas, paint);
		}
	}

	@Override
	public final boolean isVisible() {
		return super.isVisible() && sprite2 != null;
	}

	private int frameIndex2;
	private int drawX, drawY;
	private int alpha;
	private SpriteSheet sprite2;
	private long framesEndTime;
}
