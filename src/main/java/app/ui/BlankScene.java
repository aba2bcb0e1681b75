/*
 * A full-screen black scene that uses the Container animation cycle: it paints black over the
 * whole design area, and when the base progress step reports that it has finished, it either moves
 * to state 4 or creates a TitleScreen, depending on the draw flag.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;

////////////////////////////////////////////////////////////////////////////////////////////////////
//空白场景
////////////////////////////////////////////////////////////////////////////////////////////////////
public final class BlankScene extends Container {
	public BlankScene() {
		super(true, false);
		// Both durations passed to Container are 500.
		super.setDurations(500, 500);
	}
	
	//重载过的动画进程方法
	@Override
	protected final boolean updateProgress(final long elapsed, final long ticks, final boolean draw) {
		// A false result from the base class means its animation is over, so only then does this
		// scene pick its next step.
		boolean animate = super.updateProgress(elapsed, ticks, draw);
		if (!animate) {
			if (draw) {
				// On a drawing pass, the scene switches to state 4 and keeps returning true, so
				// the caller treats the scene as still animating.
				setState(4);
				animate = true;
			} else {
				// On a non-drawing pass, a fresh TitleScreen is built and detach is called on it.
				final Container prev = new TitleScreen();
				prev.detach();
			}
		}
		return animate;
	}
	
	//重载过的自身绘制方法
	@Override
	protected final void drawSelf(final Canvas canvas, final Paint pnt) {
		pnt.setColor(Color.BLACK);
		// The rectangle uses the design size, not the canvas size, so it covers the whole logical
		// screen.
		canvas.drawRect(0, 0, GameView.getDesignWidth(), GameView.getDesignHeight(), pnt);
	}
}
