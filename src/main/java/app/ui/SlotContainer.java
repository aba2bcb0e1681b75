/*
 * Implements select-and-swap for the AutoPlayPanel slots. The first slot reported is selected and
 * flashes. The same slot again toggles its flashing and drops the selection once flashing stops.
 * Any other slot swaps contents with the selected one. The selection lives in owner.selectedSlot,
 * so a swap can span both trays.
 */
package app.ui;

import com.rentenix.manager.WidgetContainer;
import com.rentenix.manager.Widget;

final class SlotContainer extends WidgetContainer {

    final AutoPlayPanel owner;

    public SlotContainer(AutoPlayPanel owner) {
        super(null);
        this.owner = owner;
    }

    @Override
    protected void onChildInserted(Widget newChild, int createIndex) {
        super.onChildInserted(newChild, createIndex);

        if (!(newChild instanceof Tooltip)) {
            return;
        }

        Tooltip slot = (Tooltip)newChild;
        if (slot == owner.selectedSlot) {
            slot.flashing = !slot.flashing;
            if (!slot.flashing) {
                owner.selectedSlot = null;
            }
        } else if (owner.selectedSlot == null) {
            owner.selectedSlot = slot;
            slot.flashing = true;
        } else {
            // 交换两个槽位的内容
            Tooltip prev = owner.selectedSlot;

            // Only the content fields are swapped, not the widgets, so each slot keeps its
            // position and container. Both slots stop flashing afterwards.
            int tmpKind = prev.kind;
            boolean tmpEnabled = prev.filled;
            boolean tmpFlashEnabled = prev.flashEnabled;
            boolean tmpShowEmpty = prev.showEmpty;

            prev.filled = slot.filled;
            prev.kind = slot.kind;
            prev.flashEnabled = slot.flashEnabled;
            prev.showEmpty = slot.showEmpty;

            slot.filled = tmpEnabled;
            slot.kind = tmpKind;
            slot.flashEnabled = tmpFlashEnabled;
            slot.showEmpty = tmpShowEmpty;

            prev.flashing = false;
            slot.flashing = false;

            owner.selectedSlot = null;
        }
    }
}
