/*
 * Base for timed effects: update advances state and sets finished when done, and draw paints the
 * current state. The target position (posX, posY) is kept apart from the drawn position (renderX,
 * renderY); placeAt sets both, while moveTo sets only the target, so subclasses that ease the
 * drawn position slide toward it.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Animation {

	public abstract void update(long interval);

	public abstract void draw(Canvas canvas, Paint paint);

	public boolean isVisible() {
		return true;
	}

	public void placeAt(int x, int y) {
		this.posX = x;
		this.renderX = x;
		this.posY = y;
		this.renderY = y;
	}

	public final void moveTo(int x, int y) {
		posX = x;
		posY = y;
	}

	public void onShow() {
	}

	public void onDetach() {
	}

	public int posX, posY;
	public int width, height;
	public int renderX, renderY;
	public int tick;
	public long frameInterval;
	public int maxStep;
	public int velocity;
	public long createTime;
	public long startTime;
	public long duration;
	public boolean finished;

	{
		// Defaults are a 1500 ms lifetime, 40 ms frames and a step of 5; subclasses override them
		// in their constructors.
		this.createTime = System.currentTimeMillis();
		this.duration = 1500L;
		this.frameInterval = 40L;
		this.finished = false;
		this.maxStep = 5;
		this.velocity = 5;
	}
}
