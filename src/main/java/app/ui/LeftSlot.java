/*
 * The left card row of HandPanel, built without a container; when the panel's mode is 1, each
 * child insertion also runs onPlayClicked.
 */
package app.ui;

import com.rentenix.manager.Widget;

final class LeftSlot extends CardRow {
    final HandPanel parent3;

    LeftSlot(HandPanel handPanel) {
        super(null, 141, 74, true, 34, 55);
        this.parent3 = handPanel;
    }

    @Override
    public final void onChildInserted(Widget widget, int i) {
        super.onChildInserted(widget, i);
        if (this.parent3.mode == 1) {
            this.parent3.onPlayClicked();
        }
    }
}
