/*
 * Holds the shop's item cards and keeps at most one of them selected, storing that card in the
 * owning ShopScreen's selectedCard.
 */
package app.ui;

import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class CardSelector extends WidgetContainer {

	final ShopScreen owner;
	
	public CardSelector(ShopScreen parent) {
		super(null);
		owner = parent;
	}
	
	@Override
	protected final void onChildInserted(Widget widget, int index) {
		super.onChildInserted(widget, index);
		
		// A different card that was selected before is cleared first. Reporting the selected card
		// again flips it off and sets selectedCard to null. Every child must be a LabelWidget for
		// the cast below.
		if (owner.selectedCard != null
				&& owner.selectedCard != widget) {
			owner.selectedCard.selected = false;
		}
		LabelWidget card = (LabelWidget) widget;
		card.selected = !card.selected;
		if (card.selected) {
			owner.selectedCard = card;
		} else {
			owner.selectedCard = null;
		}
	}
	
}
