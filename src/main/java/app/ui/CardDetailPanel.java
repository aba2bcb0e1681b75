/*
 * Shows one StageConfig as a slide-in panel: a background, a header icon, six text labels and a
 * row of hero cards. showCardDetail writes the stage's fields into the labels, rebuilds the card
 * row from stage.heroIds and then calls setPosition, which places every child relative to the
 * panel's own x and y. When onChildInserted reports the header icon, the panel asks its parent to
 * switch to the card deck, so that parent must be a MainMenu.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import game.card.General;
import game.card.StageConfig;
import app.game.GameState;

public final class CardDetailPanel extends ShopPanel {

	Widget background;
	Widget headerIcon;
	TextWidget nameLabel;
	TextWidget levelLabel;
	TextWidget attackLabel;
	TextWidget defenseLabel;
	TextWidget speedLabel;
	TextWidget costLabel;

	WidgetContainer cardRow;

	public CardDetailPanel(Container parent) {
		super(parent);

		// Children are attached with a null container through addChild and are placed only by
		// setPosition.
		background = new ImageWidget(null, R.drawable.zhanshiyoubianlan);
		background.setEnabled(false);
		addChild(background);

		headerIcon = new ImageWidget(null, R.drawable.jiahao);
		addChild(headerIcon);

		final TextStyle fontStyle = TextStyle.forSize(14);
		// nameLabel uses a smaller size 12 style and a fixed 250 width, while the other labels
		// share fontStyle.
		nameLabel = new TextWidget(null, null, 250, -1, TextStyle.forSize(12));
		nameLabel.setEnabled(false);
		addChild(nameLabel);
		levelLabel = new TextWidget(null, null, -1,
				-1, fontStyle);
		levelLabel.setEnabled(false);
		addChild(levelLabel);
		attackLabel = new TextWidget(null, null, -1,
				-1, fontStyle);
		attackLabel.setEnabled(false);
		addChild(attackLabel);
		defenseLabel = new TextWidget(null, null, -1,
				-1, fontStyle);
		defenseLabel.setEnabled(false);
		addChild(defenseLabel);
		speedLabel = new TextWidget(null, null, -1,
				-1, fontStyle);
		speedLabel.setEnabled(false);
		addChild(speedLabel);
		costLabel = new TextWidget(null, null, -1,
				-1, fontStyle);
		costLabel.setEnabled(false);
		addChild(costLabel);

		cardRow = new WidgetContainer(null);
		addChild(cardRow);
	}

	@Override
	protected final void onChildInserted(Widget widget, int index) {
		super.onChildInserted(widget, index);
		// Switching to cardDeck with startButton is the same call the coin tab makes in deck mode,
		// and it also sets MainMenu.deckMode to true.
		if (widget == headerIcon) {
			MainMenu parent = (MainMenu) this.parent;
			parent.switchPanel(parent.coinTabButton,
					parent.cardDeck, parent.startButton);
		}

	}

	@Override
	public final void setPosition(int newX, int newY, boolean anime) {
		super.setPosition(newX, newY, anime);
		background.moveTo(newX, newY);
		headerIcon.moveTo(newX + 267, newY + 5);

		nameLabel.moveTo(
				newX + 10,
				newY + 8);

		// Labels are centered on fixed x offsets. A 40 px wide label gets its left edge at newX +
		// 117 - 20 = newX + 97, so this must run again whenever a label's text and width change.
		levelLabel.moveTo(newX + 117 - (levelLabel.width >> 1),
				newY + 81);
		attackLabel.moveTo(
								newX + 117 - (attackLabel.width >> 1),
								newY + 106);
		defenseLabel.moveTo(
								newX + 298 - (defenseLabel.width >> 1),
								newY + 81);
		speedLabel.moveTo(
								newX + 298 - (speedLabel.width >> 1),
								newY + 106);
		costLabel.moveTo(
								newX + 216 - (costLabel.width >> 1),
								newY + 130);

		// Cards are packed left to right from newX + 2 with a 1 px gap between them, all at newY +
		// 150.
		int count = cardRow.getChildCount();
		int left = newX + 2;
		for (int i = 0; i < count; i++) {
			Widget child = cardRow.getChild(i);
			child.moveTo(left, newY + 150);
			left += child.width + 1;
		}
	}

	protected final void showCardDetail(StageConfig stage) {
		nameLabel.setText(stage.description);
		// Numeric stage fields go through String.valueOf, and the string fields are shown as they
		// are.
		levelLabel.setText(String.valueOf(stage.unitSlots));
		attackLabel.setText(String.valueOf(stage.difficulty));
		defenseLabel.setText(stage.objective);
		speedLabel.setText(stage.rewardSummary());
		costLabel.setText(stage.equipmentNote);

		// Clearing first keeps only this stage's heroes in the row. Each hero id indexes
		// GameState.tactics, so it must lie within that array.
		cardRow.clear();
		int[] heroes = stage.heroIds;
		for (int i = 0; i < heroes.length; i++) {
			General general = GameState.tactics[heroes[i]];
			CardItem2 card = new CardItem2(general);
			// This starting x matches the packing in setPosition when every card has the same
			// width.
			card.moveTo(x + 2 + (card.width + 1) * cardRow.getChildCount(), y + 150);
			cardRow.addChild(card);
		}
		
		// A full relayout is needed because the new texts change the label widths that the
		// centering depends on.
		setPosition(x, y, true);
	}
}
