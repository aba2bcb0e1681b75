/*
 * The head card row of HandPanel; after the base handling of a child insertion, it runs the
 * panel's onPlayClicked when the panel's mode is 1.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;

final class HeadSlot extends CardRow {
    final HandPanel parent2;

    HeadSlot(HandPanel handPanel, Container container) {
        super(container, 292, 74, true, 34, 55);
        this.parent2 = handPanel;
    }

    @Override
    public final void onChildInserted(Widget widget, int i) {
        super.onChildInserted(widget, i);
        if (this.parent2.mode == 1) {
            this.parent2.onPlayClicked();
        }
    }
}
