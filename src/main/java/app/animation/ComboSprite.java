/*
 * Shows one frame of the shared combo sheet for 1600 ms and then fades it. State 0 is the hold.
 * State 1 lowers alpha by 30 per update until it reaches 0 and the effect finishes.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.ui.ItemSprites;

public final class ComboSprite extends Animation {
	private int alpha;
	private com.rentenix.manager.SpriteSheet sprite;
	private int frame;
	private int state;

	public ComboSprite(int frame) {
		this.frame = frame;
		this.sprite = ItemSprites.comboSheet;
		if (this.sprite != null) {
			this.width = this.sprite.cols;
			this.height = this.sprite.rows;
		}
		this.state = 0;
		this.alpha = 255;
	}

	@Override
	public final void update(long time) {
		if (this.state == 0) {
			if (time - this.createTime < 1600L) {
				return;
			}
			this.state = 1;
			// Switching states returns at once, so the first fade step happens on the following
			// update.
			return;
		}
		this.alpha -= 30;
		if (this.alpha > 0) {
			return;
		}
		this.alpha = 0;
		this.finished = true;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		paint.setAlpha(this.alpha);
		this.sprite.drawFrame(this.frame, this.renderX, this.renderY, canvas, paint);
	}

	@Override
	public final boolean isVisible() {
		// The sprite counts as hidden when the shared sheet was null at construction, because draw
		// uses the sheet without a null check.
		return super.isVisible() && this.sprite != null;
	}
}
