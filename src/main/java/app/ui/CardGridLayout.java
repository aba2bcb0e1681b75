/*
 * Lays out deck cards in a five-column grid and keeps at most one of them selected, mirroring that
 * choice into the owning DeckBuildScreen's selectedCard.
 */
package app.ui;

import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class CardGridLayout extends WidgetContainer {
	public CardGridLayout(DeckBuildScreen owner) {
		super(null);
		this.owner = owner;
	}

	@Override
	public final void addChild(Widget child) {
		// Position comes from the child count before insertion, so children are placed in add
		// order and are not reflowed if one is removed; a 71x47 card added as the seventh child
		// (count 6) goes to column 1, row 1, so x 185, y 58.
		int count = getChildCount();
		int column = count % 5;
		int row = count / 5;
		child.moveTo(113 + column * (child.width + 1), 8 + row
				* (child.height + 3));

		// 加入面板
		super.addChild(child);
	}

	@Override
	protected final void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);

		// Each call toggles the given card: another selected card is cleared first, and passing
		// the selected card again leaves no selection. Every child must be a CardItem2.
		if (owner.selectedCard != null && owner.selectedCard != child) {
			owner.selectedCard.selected5 = false;
		}

		CardItem2 card = (CardItem2) child;
		card.selected5 = !card.selected5;
		if (card.selected5) {
			owner.selectedCard = card;
		} else {
			owner.selectedCard = null;
		}
	}

	final DeckBuildScreen owner;
}
