/*
 * A container that draws one active widget beneath its children. selectOption uses the Tooltip
 * selector with its kind set to a non-negative index, or the passed widget when the index is
 * negative, and moves it to the scene's position. addPanel starts a MessageBubble at the popup
 * ad's turn bar and aims it at the scene. The scene starts disabled.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

public final class SelectionScene extends WidgetContainer {
	Widget activeWidget;

	Tooltip selector;

	public SelectionScene(Container container) {
		super(container);
		setEnabled(false);
	}
	

	public void selectOption(int index, Widget selector) {
		// A non-negative index needs the selector field to be set; the constructor leaves it null.
		if (index >= 0) {
			this.selector.kind = index;
			this.activeWidget = this.selector;
		} else {
			this.activeWidget = selector;
		}
		activeWidget.moveTo(x, y);
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		// The active widget is drawn first, so the children draw over it.
		if (activeWidget != null) {
			activeWidget.draw(canvas, paint);
		}
		super.draw(canvas, paint);
	}

	public void addPanel(MessageBubble dialog) {
		Widget adPanel = GameState.popupAd.turnBar;
		dialog.moveTo(adPanel.x, adPanel.y);
		dialog.setTarget(x, y);
		addChild(dialog);
	}

}
