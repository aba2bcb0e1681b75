/*
 * Holds the CardItems of a CardPickDialog and toggles selection on the item passed to
 * onChildInserted. It keeps at most one item selected and updates the dialog's shared info label.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

import app.game.GameState;
import game.card.JixianCard;

final class CardListPanel extends WidgetContainer
{
	final CardPickDialog	dialog;

	CardListPanel(CardPickDialog dialog, Container parent)
	{
		super(parent);
		this.dialog = dialog;
	}

	@Override
	protected final void onChildInserted(Widget w, int childId)
	{
		super.onChildInserted(w, childId);
		CardItem item = (CardItem)w;
		// Clears the previous selection first, so only one item stays selected.
		if (dialog.selectedCard != null &&
			dialog.selectedCard != item)
		{
			dialog.selectedCard.selected = false;
		}
		item.selected = !item.selected;
		if (item.selected)
		{
			dialog.selectedCard = item;
			JixianCard card = (JixianCard)GameState.generals[item.kind];
			String desc = card.description
					+ "(赢得游戏后最终战功x"
					+ (card.count + 1) + ")";
			dialog.infoLabel.setLabelAndValue(card.cardName, desc);
			// Aligns the bottom of the label with the bottom of the cancel button, 5 from the
			// left.
			int y = dialog.cancelButton.bottom - dialog.infoLabel.height;
			dialog.infoLabel.moveTo(5, y);
			dialog.infoLabel.setVisible(true);
		}
		else
		{
			dialog.selectedCard = null;
			dialog.infoLabel.setVisible(false);
		}
	}
}
