package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;

/**
 * Right card row. In mode 1 each insertion immediately triggers the parent's play handling.
 */
final class RightSlot extends CardRow {
    final HandPanel parent4;

    RightSlot(HandPanel handPanel, Container container) {
        super(container, 141, 74, true, 34, 55);
        this.parent4 = handPanel;
    }

    @Override
    public final void onChildInserted(Widget widget, int i) {
        super.onChildInserted(widget, i);
        if (this.parent4.mode == 1) {
            this.parent4.onPlayClicked();
        }
    }
}
