/*
 * Row of non-persistent tactic-card tiles inside BattlePanel, with the same 327 by 74 size and
 * 53-pixel cells as FieldRow. Its insertion hook selects a flashing tile and shows its
 * description, or clears the selection.
 */
package app.ui;

import app.game.GameState;
import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import game.card.BaseCard2;

final class HandRow extends CardRow {
    final BattlePanel panel;
    HandRow(BattlePanel parent, Container container) {
    	super(container, 327, 74, true, 53, 53);
    	this.panel = parent;
    }
    @Override
    protected final void onChildInserted(Widget child, int index) {
        super.onChildInserted(child, index);
        CardItem view = (CardItem)child;
        // Stops the previous tile's flashing, so only one tile pulses across both rows.
        if (panel.selectedCard != null && panel.selectedCard != view) {
        	panel.selectedCard.flashing = false;
        }
        if (view.flashing) {
        	panel.selectedCard = view;
            BaseCard2 card = GameState.generals[view.kind];
            panel.dimOverlay.setLabelAndValue(card.cardName, card.description);
            int temp = panel.cancelButton.bottom - panel.dimOverlay.height;
            panel.dimOverlay.moveTo(5, temp);
            panel.dimOverlay.setVisible(true);
        }
        else {
        	// A tile that is not flashing has been deselected, so the selection and the overlay
        	// are cleared.
        	panel.selectedCard = null;
        	panel.dimOverlay.setVisible(false);
        }
    }
}
