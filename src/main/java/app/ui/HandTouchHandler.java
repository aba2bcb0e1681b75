/*
 * Inner container of HandPanel2: when a Tooltip child is inserted and the panel is not locked, it
 * flips an enabled card's flashing flag and asks the panel to confirm at once.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class HandTouchHandler extends WidgetContainer {

	final HandPanel2	panel;

	HandTouchHandler(HandPanel2 panel, Container q) {
		super(q);

		this.panel = panel;
	}

	@Override
	public final void onChildInserted(Widget child, int z) {
		super.onChildInserted(child, z);

		if (panel.locked)
			return;

		if (!(child instanceof Tooltip)) {
			return;
		}

		Tooltip t = (Tooltip) child;
		if (t.enabled) {
			t.flashing = !t.flashing;

			panel.onConfirm();
		}
	}

}
