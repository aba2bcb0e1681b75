/*
 * Modal card picker sized to its background bitmap. show rebuilds a CardListPanel from the deck
 * counts, the panel tracks the selected CardItem and fills infoLabel, and the confirm button
 * spends that card through GameState.session. Cancel and confirm use the offsets BattleActionPanel
 * uses for its secondary and primary buttons.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

import app.game.GameState;
import app.slots.Inventory;

public final class CardPickDialog extends ModalDialog
{
	/**
	 * Written by CardListPanel as items are toggled; null means nothing is picked.
	 */
	Tooltip						selectedCard;
	ToggleOption				cancelButton;
	private ToggleOption		confirmButton;
	private WidgetContainer		cardList;
	TitledLabel					infoLabel;
	private Widget				background;

	public CardPickDialog(Container parent, Rect bounds)
	{
		super(parent, bounds);
		{
			Bitmap bmp = BitmapCache.getBitmap(R.drawable.select_card_bg);
			if (bmp != null)
			{
				super.setSize(bmp.getWidth(), bmp.getHeight());
			}
		}
		int w = GameView.getDesignWidth();
		cancelButton = new ToggleOption(parent, ItemSprites.spriteT);
		cancelButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);
		confirmButton = new ToggleOption(parent, ItemSprites.spriteS);
		confirmButton.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);
		background = new ImageWidget(null, R.drawable.select_card_bg);
		background.setEnabled(false);
		background.moveTo(this.x, this.y);
		addChild(background);
		cardList = new CardListPanel(this, parent);
		addChild(cardList);
		infoLabel = new ShadowLabel(this, w - confirmButton.width - 10, parent);
		addChild(infoLabel);
		addChild(cancelButton);
		addChild(confirmButton);
	}

	@Override
	protected final void onChildInserted(Widget w, int childId)
	{
		super.onChildInserted(w, childId);
		// Confirm without a selection leaves the dialog open with a message. With a selection, the
		// dialog hides before the card kind is passed to the session.
		if (w == confirmButton)
		{
			if (selectedCard == null)
			{
				GameView.getInstance().showMessage("请选择牌");
			}
			else
			{
				hide();
				// The card panel's cancel button is disabled before the card is used.
				GameState.popupAd.bottomMenu.freeButton.setEnabled(false);
				GameState.session.useExtremeCard(selectedCard.kind);
			}
		}
		else if (w == cancelButton)
		{
			hide();
		}
	}

	@Override
	public final void show()
	{
		super.show();
		infoLabel.setVisible(false);
		// The selection and the info label are reset on every show because the list is rebuilt
		// from scratch.
		selectedCard = null;
		Inventory inv = GameState.deckState;
		cardList.clear();
		int[] counts = inv.counts;
		int count;
		CardItem item;
		// cards are laid out in two rows of four
		for (int i = 0, bx = 0, by; i < counts.length; i++, bx++)
		{
			count = counts[i];
			// Skips cards with no copies and entries whose general kind is not 0. bx is stepped
			// back so skipped entries leave no gap.
			if ((count <= 0) ||
				(GameState.generals[i].kind != 0))
			{
				bx--;
				continue;
			}
			item = new CardItem(null, i);
			item.setText(count + "张");
			by = (bx < 4) ? super.y + 37 : super.y + 115;
			// bx counts only placed cards. The first four go on the row at y+37 and the rest at
			// y+115, spaced 55 apart from x+4, so the sixth placed card (bx 5) lands at x+59,
			// y+115.
			item.moveTo(super.x + 4 + ((bx % 4) * 55), by);
			cardList.addChild(item);
		}
	}
}
