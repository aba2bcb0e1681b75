/*
 * Shop panel with four category tabs above a six-column grid of items held by a CardSelector. Each
 * tab loads {id, stock} rows from GameState.ranking through loadItems, and the item chosen in the
 * selector becomes selectedCard. buySelected checks the price against mana, applies the category's
 * effect (hand card, equipment slot or node counter) and calls applyPurchase. applyPurchase saves
 * the negated price, lowers and saves the stock, and disables the item once its stock reaches
 * zero. setPosition lays every child out relative to the panel's x and y.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Widget;
import com.rentenix.database.GameDbHelper;
import app.net.card.CardInfo;
import game.card.AttackHorse;
import game.card.Card;
import game.card.DefenceHorse;
import game.card.ShieldCard;
import game.card.Weapon;
import game.card.ZhiBa;
import app.game.GameState;
import app.slots.Ranking;

public final class ShopScreen extends ShopPanel {

	Widget background;
	Widget frame;
	TextWidget goldLabel;
	TabButton coinTab;
	TabButton gemTab;
	TabButton pillTab;
	TabButton cardTab;
	TabButton activeTab;
	/**
	 * Ranges from 0 to 3 and matches the tab loaded last. priceOf and applyPurchase use it to
	 * choose the item table.
	 */
	int category;
	/**
	 * Set by CardSelector; null when nothing is selected.
	 */
	LabelWidget selectedCard;

	CardSelector itemSelector;

	public ShopScreen(Container parent) {
		super(parent);

		background = new ImageWidget(null, R.drawable.junxuyoubianlan);
		background.setEnabled(false);
		addChild(background);

		frame = new ImageWidget(null, R.drawable.xingyunqianshuliang);
		frame.setEnabled(false);
		addChild(frame);

		CardInfo data = GameState.session.node;
		goldLabel = new TextWidget(null, String.valueOf(data.mana),
				-1, 0xffffea00, TextStyle.forSize(12)); //yellow
		goldLabel.setEnabled(false);
		addChild(goldLabel);

		coinTab = new TabButton(null, ItemSprites.coinTabSprite);
		addChild(coinTab);

		gemTab = new TabButton(null, ItemSprites.gemTabSprite);
		addChild(gemTab);

		pillTab = new TabButton(null, ItemSprites.pillTabSprite);
		addChild(pillTab);

		cardTab = new TabButton(null, ItemSprites.cardTabSprite);
		addChild(cardTab);

		itemSelector = new CardSelector(this);
		addChild(itemSelector);
	}

	@Override
	protected final void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);

		// Each tab maps to a category and table: coinTab 0 baseCards, gemTab 1 smartExpressCards,
		// pillTab 2 equipCards, cardTab 3 zhiBaCards.
		if (child == coinTab) {
			if (activeTab != child)/* not re-enter */{
				loadItems(0, coinTab,
						GameState.ranking.baseCards);
			}
		} else if (child == gemTab) {
			if (activeTab != child) {
				loadItems(1, gemTab,
						GameState.ranking.smartExpressCards);
			}
		} else if (child == pillTab) {
			if (activeTab != child) {
				loadItems(2, pillTab,
						GameState.ranking.equipCards);
			}
		} else if (child == cardTab) {
			if (activeTab != child) {
				loadItems(3, cardTab,
						GameState.ranking.zhiBaCards);
			}
		}
	}

	/**
	 * Unlike a tab event, this reloads category 0 even when it is already active.
	 */
	protected final void selectCoinTab() {
		loadItems(0, coinTab,
				GameState.ranking.baseCards);
	}

	/**
	 * Each row is {id, stock}, and a stock of 0 or less adds the item disabled. The selector and
	 * selectedCard are cleared before the null check, so a null table leaves an empty grid with
	 * the tab still checked.
	 */
	private void loadItems(int cat, TabButton tab, int[][] items) {
		category = cat;
		if (activeTab != null) {
			activeTab.setChecked(false);
		}
		activeTab = tab;
		activeTab.setChecked(true);

		itemSelector.clear();
		selectedCard = null;
		if (items == null) {
			return;
		}

		for (int i = 0; i < items.length; i++) {
			int[] item = items[i];
			int id = item[0];
			int count = item[1];

			LabelWidget card = new LabelWidget(id, cat);
			card.setEnabled(count > 0);
			String label = null;
			// Categories 0 to 2 show a price from priceOf. Category 3 shows ZhiBa.handCount(id)
			// instead, and any other category throws.
			switch (cat) {
			case 0:
				label = "\u91d1\u5e01" + GameState.ranking.priceOf(id, cat);
				break;
			case 1:
				label = "\u91d1\u5e01" + GameState.ranking.priceOf(id, cat);
				break;
			case 2:
				label = "\u91d1\u5e01" + GameState.ranking.priceOf(id, cat);
				break;
			case 3:
				label = "\u91d1\u5e01" + ZhiBa.handCount(id);
				break;
			default:
				throw new IllegalArgumentException("invalid zhi ba type [" + cat
						+ "]");
			}
			card.setLabelText(label);
			// Six columns 57 px apart and rows 80 px apart: item 7 lands in column 1, row 1, at x
			// + 70, y + 118. setPosition repeats this formula.
			card.moveTo(x + 13 + (i % 6) * 57, y + 38 + (i / 6) * 80);
			itemSelector.addChild(card);
		}

	}



	/**
	 * Sliding out also drops the selection, so the panel reopens with nothing selected.
	 */
	@Override
	public final void hidePanel() {
		super.hidePanel();
		if (selectedCard != null) {
			selectedCard.selected = false;
		}
		selectedCard = null;
	}
	
	protected final void buySelected() {
		if (selectedCard == null) {
			GameView.getInstance().showMessage("\u8bf7\u9009\u4e2d\u8981\u8d2d\u4e70\u7684\u5361\u724c");
			return;
		}
		
		// The price is checked before any category rule. If a rule below fails, applyPurchase
		// never runs and the stock is left unchanged.
		int id = selectedCard.spriteId;
		int gold = GameState.ranking.priceOf(id, category);
		CardInfo data = GameState.session.node;
		if (data.mana < gold) {
			GameView.getInstance().showMessage("\u91d1\u5e01\u4e0d\u8db3,\u65e0\u6cd5\u8d2d\u4e70");
			return;
		}
		switch (category) {
		case 0:
			// falls through
		case 1:
			// Hand cards are capped at 6. The card is added to MainMenu's cardList and to
			// handCards, stored, and the counter updated, all before applyPurchase runs.
			if (GameState.ranking.handCards.size < 6) {
				Tooltip card = new Tooltip(null, id);
				MainMenu main = (MainMenu) parent;
				main.cardList.addView(card);
				GameState.ranking.handCards.add(id);
				GameDbHelper.getInstance().addBuyedZhiBaCard(id);
				main.countLabel.setText(String
						.valueOf(GameState.ranking.handCards.size)
						+ "/6");
				applyPurchase();
			} else {
				GameView.getInstance().showMessage(
						"\u60a8\u6700\u591a\u53ea\u80fd\u8d2d\u4e706\u5f20\u624b\u724c"
						/* "You can only buy 6 cards" */);
			}
			break;
		case 2:
			// Equipment and counter items are bought only while ranking.relations is empty.
			// Otherwise nothing happens and no message is shown.
			if (GameState.ranking.relations.size <= 0) {
				applyPurchase();
				Card equip = GameState.cards[id];
				// tier: 1 weapon, 2 shield, 3 defence horse, 4 attack horse
				switch (equip.tier) {
				case 1:
					data.tag = id;
					Weapon weapon = (Weapon) equip.copy();
					weapon.locked = true;
					GameState.session.slotF = weapon;
					break;
				case 2:
					data.sortOrder = id;
					ShieldCard shield = (ShieldCard) equip.copy();
					shield.locked = true;
					GameState.session.slotE = shield;
					break;
				case 3:
					data.owner = id;
					DefenceHorse defence = (DefenceHorse) equip
							.copy();
					defence.locked = true;
					GameState.session.slotD = defence;
					break;
				case 4:
					data.cardType = id;
					AttackHorse attack = (AttackHorse) equip
							.copy();
					attack.locked = true;
					GameState.session.slotC = attack;
					break;
				}
				// Saved after the slot change so the stored node carries the new equipment index,
				// which refreshAll reads back into the same slot.
				GameDbHelper.getInstance().saveGameStatus(data);
			}
			break;
		case 3:
			if (GameState.ranking.relations.size <= 0) {
				applyPurchase();
				// The item's cardId, from 0 to 2, picks which node counter rises by one; any other
				// value changes nothing. The hero panel is then redrawn from the node.
				int zhiba = GameState.weapons[id].cardId;
				switch (zhiba) {
				case 0:
					data.velocityX++;
					break;
				case 1:
					data.velocityY++;
					break;
				case 2:
					data.weight++;
					break;
				}
				((MainMenu) parent).rosterPanel.showHero(data);
			}
			break;
		}
	}

	/**
	 * Needs selectedCard to be set, since it reads the id and the category price again.
	 */
	private void applyPurchase() {
		int id = selectedCard.spriteId;
		int gold = GameState.ranking.priceOf(id, category);
		CardInfo data = GameState.session.node;
		// energy holds the negated price only for this saveGameStatus call and is reset to 0
		// afterward. goldLabel then shows data.mana as it stands.
		data.energy = -gold;
		GameDbHelper.getInstance().saveGameStatus(data);
		data.energy = 0;
		goldLabel.setText(String.valueOf(data.mana));
		// The relayout recenters goldLabel, whose width changed with its new text.
		setPosition(x, y, true);

		int count = 0;
		
		Ranking ranking = GameState.ranking;
		// Finds the first row with this id in the category's table, lowers its stock by one (1
		// becomes 0) and saves the whole table.
		switch (category) {
		case 0:
			for (int i = 0; i < ranking.baseCards.length; i++) {
				if (ranking.baseCards[i][0] == id) {
					ranking.baseCards[i][1]--;
					count = ranking.baseCards[i][1];
					break;
				}
			}
			GameDbHelper.getInstance().saveBaseCards(GameState.ranking.baseCards);
			break;
		case 1:
			for (int i = 0; i < ranking.smartExpressCards.length; i++) {
				if (ranking.smartExpressCards[i][0] == id) {
					ranking.smartExpressCards[i][1]--;
					count = ranking.smartExpressCards[i][1];
					break;
				}
			}
			GameDbHelper.getInstance().saveSmartExpressCards(
					ranking.smartExpressCards);
			break;
		case 2:
			for (int i = 0; i < ranking.equipCards.length; i++) {
				if (ranking.equipCards[i][0] == id) {
					ranking.equipCards[i][1]--;
					count = ranking.equipCards[i][1];
					break;
				}
			}
			GameDbHelper.getInstance().saveEquipCards(
					ranking.equipCards);
			break;
		case 3:
			for (int i = 0; i < ranking.zhiBaCards.length; i++) {
				if (ranking.zhiBaCards[i][0] == id) {
					ranking.zhiBaCards[i][1]--;
					count = ranking.zhiBaCards[i][1];
					break;
				}
			}
			GameDbHelper.getInstance().saveZhiBaCards(
					ranking.zhiBaCards);
			break;
		default:
			throw new IllegalArgumentException("invalid zhi ba type [" + category
					+ "]");
		}
		// At zero stock the item is disabled and deselected. count also stays 0 when no row
		// matched the id, so that case disables the item too.
		if (count <= 0) {
			selectedCard.setEnabled(false);
			selectedCard.selected = false;
			selectedCard = null;
		}
		GameView.getInstance().showMessage("\u8d2d\u4e70\u6210\u529f");
	}

	@Override
	public final void setPosition(int newX, int newY, boolean anime) {
		super.setPosition(newX, newY, anime);
		background.moveTo(newX, newY);
		frame.moveTo(newX + 269, newY + 4);
		// Centers the label in the frame: a 60 px frame and a 20 px label give frame.x + 20.
		goldLabel.moveTo(
						frame.x
								+ ((frame.width - goldLabel.width) >> 1),
						newY + 10);

		coinTab.moveTo(newX + 6, newY + 5);

		// The remaining tabs follow coinTab on the same row with 5 px gaps.
		gemTab.moveTo(coinTab.right + 5, coinTab.y);
		pillTab.moveTo(gemTab.right + 5, coinTab.y);
		cardTab.moveTo(pillTab.right + 5, coinTab.y);

		// item grid, six per row
		int count = itemSelector.getChildCount();
		for (int i = 0; i < count; i++) {
			Widget child = itemSelector.getChild(i);
			child.moveTo(newX + 13 + (i % 6) * 57, newY + 38 + (i / 6) * 80);
		}
	}
}
