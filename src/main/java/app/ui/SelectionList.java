/*
 * Card list of a CardPickScreen that toggles each card it handles between flashing and not
 * flashing.
 */
package app.ui;

import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class SelectionList extends WidgetContainer {
	public SelectionList(CardPickScreen owner) {
		super(null);
		this.owner = owner;
	}

	@Override
	protected final void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);
		final PickCard card = (PickCard) child;
		// Turning flashing off also drops the card's slot; turning it on assigns nothing until a
		// slot goes through CardAssignList.
		if (card.flashing) {
			card.setSlot(-1);
			card.flashing = false;
		} else {
			card.flashing = true;
		}
	}

	final CardPickScreen owner;
}
