/*
 * Launches one FlyingSprite per id, 500 ms apart, from this effect's render position toward the
 * popup's card bar, and runs those sprites itself. Each update it advances sprites whose frame
 * interval has passed, marks those past their duration as finished, and detaches finished ones. It
 * finishes once every id has been spawned and no sprite remains.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Widget;

import java.util.ArrayList;

public final class SpriteSequence extends Animation {
	private long lastSpawn;
	private ArrayList active;
	private int[] frameIds;
	private int index;

	public SpriteSequence(int[] frameIds) {
		// Worked example: four ids give 3 × 500 + 2000 = 3500 ms. frameIds must be non-null, since
		// its length is read here.
		this.duration = (frameIds.length - 1) * 500 + 2000;
		this.width = 51;
		this.height = 74;
		this.active = new ArrayList();
		this.frameIds = frameIds;
		// Starting at -1 makes the first spawnNext use index 0.
		this.index = -1;
	}

	private final void spawnNext(long time) {
		// lastSpawn and index advance even after the ids run out; this pushes index to at least
		// length, which the finish check needs.
		this.lastSpawn = time;
		this.index++;
		if (this.index < 0 || this.index >= this.frameIds.length)
			return;
		FlyingSprite flying = new FlyingSprite(this.frameIds[this.index], false);
		// An invisible sprite is skipped and never added, but its id still counts as spawned.
		if (flying.isVisible()) {
			flying.placeAt(this.renderX, this.renderY);
			Widget target = app.game.GameState.popupAd.cardBar;
			flying.moveTo(target.x, target.y);
			flying.onShow();
			this.active.add(flying);
		}
	}

	@Override
	public final void update(long time) {
		if (time - this.lastSpawn >= 500L) {
			this.spawnNext(time);
		}
		int size = this.active.size();
		for (int i = 0; i < size; i++) {
			Animation anim = (Animation) this.active.get(i);
			if (anim.finished) {
				anim.onDetach();
				this.active.remove(anim);
				// Removing the sprite shifts the next one into slot i, so i and size step back to
				// visit it.
				i--;
				size--;
			} else if (time - anim.startTime >= anim.frameInterval) {
				anim.startTime = time;
				anim.update(time);
				if (!anim.finished) {
					// The lifetime check runs after the update; a sprite marked finished here is
					// detached and removed on a later update.
					anim.finished = time - anim.createTime >= anim.duration;
				}
			}
		}
		if (this.index >= this.frameIds.length && this.active.size() <= 0) {
			this.finished = true;
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		int size = this.active.size();
		for (int i = 0; i < size; i++) {
			Animation anim = (Animation) this.active.get(i);
			// The paint is reset before each sprite, so one sprite's alpha or colour does not
			// carry into the next.
			paint.reset();
			anim.draw(canvas, paint);
		}
	}

	@Override
	public final void onShow() {
		super.onShow();
		// The first sprite is launched as soon as the sequence is shown, instead of waiting for
		// the 500 ms spacing.
		this.spawnNext(System.currentTimeMillis());
	}
}
