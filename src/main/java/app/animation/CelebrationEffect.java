/*
 * Plays a sprite sheet with a centred overlay bitmap, then fades out. The constructor loads the
 * sheet and centres the bitmap on the design screen. Each update advances a frame counter, and
 * after 1400 ms it lowers alpha until the effect finishes. draw paints the current frame and then
 * the bitmap.
 */
package app.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;

public final class CelebrationEffect extends Animation {
	private com.rentenix.manager.SpriteSheet sheet;
	private int bitmapX;
	private int bitmapY;
	private int frameCounter = 0;
	private int alpha;

	public CelebrationEffect() {
		try {
			this.sheet = new com.rentenix.manager.SpriteSheet(2130837704, 5, 8, true);
			Bitmap bitmap = com.rentenix.manager.BitmapCache.getBitmap(2130837705);
			this.frameCounter = 0;
			this.frameInterval = 40L;
			this.duration = 2000L;
			this.alpha = 255;
			this.width = this.sheet.cols;
			this.height = this.sheet.rows;
			if (bitmap != null) {
				// Subtraction binds tighter than the shift, so this halves the spare width: a
				// design width of 480 and a bitmap width of 100 give x = 190.
				this.bitmapX = com.rentenix.manager.GameView.getDesignWidth() - bitmap.getWidth() >> 1;
				this.bitmapY = com.rentenix.manager.GameView
						.getDesignHeight() - bitmap.getHeight() >> 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void update(long time) {
		// If the sheet failed to load, the method falls through and the effect finishes on its
		// first update.
		if (this.sheet != null) {
			this.frameCounter++;
			if (time - this.createTime < 1400L)
				return;
			// From 255, dropping 30 per update reaches 0 on the ninth update (255 - 270 is clamped
			// to 0).
			this.alpha -= 30;
			if (this.alpha > 0)
				return;
			this.alpha = 0;
		}
		this.finished = true;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (this.sheet != null) {
			if (this.frameCounter >= 0)
				this.sheet.drawFrame(this.frameCounter, this.renderX, this.renderY, canvas, paint);
			// The alpha is set after the frame is drawn, so in this pass it applies only to the
			// overlay bitmap.
			if (this.alpha < 255)
				paint.setAlpha(this.alpha);
			Bitmap bitmap = com.rentenix.manager.BitmapCache.getBitmap(2130837705);
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, this.bitmapX, this.bitmapY, paint);
			}
		}
	}
}
