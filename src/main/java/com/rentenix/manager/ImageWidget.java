/*
 * Draws one bitmap at the widget's position: either one passed in, or one fetched by resource ID
 * from BitmapCache on every draw, so an image evicted by CacheCleaner is decoded again rather than
 * drawn after recycling.
 */
package com.rentenix.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ImageWidget extends Widget {

	public ImageWidget(Container parent, Bitmap bitmap) {
		super(parent);
		this.bitmap = bitmap;
		this.fromResource = false;
		if (bitmap != null) {
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
		} else
			this.width = this.height = 0;
	}

	public ImageWidget(Container parent, int id) {
		super(parent);
		this.resId = id;
		this.fromResource = true;
		// The size comes from this first fetch; a failed decode leaves it at 0 by 0.
		Bitmap b = BitmapCache.getBitmap(id);
		if (b != null) {
			this.width = b.getWidth();
			this.height = b.getHeight();
		} else
			this.width = this.height = 0;
	}

	@Override
	public void draw(Canvas canvas, Paint p) {
		Bitmap b;
		if (fromResource)
			b = BitmapCache.getBitmap(resId);
		else
			b = bitmap;
		if (b != null)
			canvas.drawBitmap(b, this.x, this.y, p);
	}

	protected Bitmap bitmap;
	protected int resId;
	private boolean fromResource;
}
