package app.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.ui.ItemSprites;

/**
 * Shows a tile bitmap inside a drawn border for 1500 ms, then fades border and bitmap by 30 alpha
 * per update until finished. The box is the bitmap's size plus 2 px on each side. With no bitmap
 * the effect is invisible and finishes on its first update.
 */
public final class FramedSprite extends Animation {
	private int alpha;
	private Bitmap bitmap;

	public FramedSprite(int bitmapId) {
		this.bitmap = ItemSprites.getTileBitmap(bitmapId);
		this.alpha = 255;
		this.duration = 2000L;
		if (this.bitmap != null) {
			// The extra 4 is the 2-pixel margin on each side; draw offsets the bitmap by 2 to sit
			// inside it.
			this.width = this.bitmap.getWidth() + 4;
			this.height = this.bitmap.getHeight() + 4;
		}
	}

	@Override
	public final void update(long time) {
		if (this.bitmap != null) {
			if (time - this.createTime < 1500L)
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
		if (this.bitmap != null) {
			int bfx = this.renderX;
			int bfy = this.renderY;
			int bfw = bfx + this.width;
			int bfh = bfy + this.height;
			// The fill and border colours both carry the current alpha, so the frame fades
			// together with the bitmap.
			paint.setARGB(this.alpha, 62, 41, 8);
			canvas.drawRect(bfx, bfy, bfw, bfh, paint);
			paint.setARGB(this.alpha, 178, 158, 24);
			canvas.drawLine(bfx, bfy, bfw, bfy, paint);
			canvas.drawLine(bfx, bfh, bfw, bfh, paint);
			canvas.drawLine(bfx, bfy, bfx, bfh, paint);
			canvas.drawLine(bfw, bfy, bfw, bfh, paint);
			if (this.alpha < 255)
				paint.setAlpha(this.alpha);
			canvas.drawBitmap(this.bitmap, this.renderX + 2, this.renderY + 2, paint);
		}
	}

	@Override
	public final boolean isVisible() {
		return this.bitmap != null;
	}
}
