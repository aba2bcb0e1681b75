/*
 * Base for the menu's slide-in panels, 380 by 203. They open at 113,5 and hide by sliding to openX
 * + width, off to the right. While a panel is moving, animate lays its children out again on every
 * frame and touches are ignored.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.WidgetContainer;

public abstract class ShopPanel extends WidgetContainer {

	final int openX;
	final int openY;
	/**
	 * Cleared by hidePanel. While it is false, reaching the target removes the panel from
	 * MainMenu's buttonRow, so the parent must be a MainMenu.
	 */
	boolean selected6;

	public ShopPanel(Container parent) {
		super(parent);
		width = 380;
		height = 203;
		openX = 113;
		openY = 5;
	}
	
	@Override
	public final void animate(long millis, boolean inScreen, boolean buffered,
			float zOrder) {
		super.animate(millis, inScreen, buffered, zOrder);
		if (moving) {
			setPosition(x, y, false);
			if (x == targetX && !selected6) {
				((MainMenu) parent).buttonRow.removeChild(this);
			}
		}
	}

	@Override
	public final boolean onTouch(int eventX, int eventY, int action) {
		if (moving) {
			return false;
		}
		return super.onTouch(eventX, eventY, action);
	}

	public void hidePanel() {
		selected6 = false;
		setTarget(openX + width, openY);
	}

}
