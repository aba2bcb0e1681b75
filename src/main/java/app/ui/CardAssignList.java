/*
 * Collects the selectable player slots of a CardPickScreen. Each time a slot goes through
 * onChildInserted, that slot is handed to every card that the owner's SelectionList has left
 * flashing and unassigned.
 */
package app.ui;

import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class CardAssignList extends WidgetContainer {
	public CardAssignList(CardPickScreen owner) {
		super(null);
		this.owner = owner;
	}

	@Override
	protected final void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);

		// 找到闪动且未分配的牌,并给它们这个牌位
		final SelectableSlot slot = (SelectableSlot) child;
		for (int i = owner.selectList.getChildCount() - 1; i >= 0; --i) {
			final PickCard card = (PickCard) owner.selectList.getChild(i);
			if (card.flashing) {
				// Cards already tied to a slot keep it; only unassigned flashing cards take this
				// slot's player kind as their slot.
				if (card.slotIndex < 0) {
					card.setSlot(slot.player.kind);
				}
			}
		}
	}

	final CardPickScreen owner;
}
