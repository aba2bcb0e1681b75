/*
 * Builds the main menu: a column of three tab buttons, four slide-in panels sharing the open
 * position 113,5, a group of action buttons, a hand card row and player info. Events on children
 * arrive through onChildAdded, which sends tab buttons to switchPanel and the start, merge and
 * exit buttons to their actions. switchPanel keeps one tab checked, one action button visible and
 * one panel shown, and slides the previous panel out through hidePanel. refreshAll reloads every
 * part from GameState. The start button registers the menu on the game timer, and the timer's
 * onTick begins the game.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import app.net.card.CardInfo;
import game.card.AttackHorse;
import game.card.DefenceHorse;
import game.card.ShieldCard;
import game.card.StageConfig;
import game.card.Weapon;
import app.game.GameState;
import app.slots.Ranking;
import app.game.room.TickListener;
import app.battle.Player;

public final class MainMenu extends Container implements TickListener {

	CardDeck cardDeck;

	TabButton activeTab;

	/**
	 * Decides which panel the coin tab opens: cardDeck when true, detailPanel when false. Only
	 * switchPanel calls made with the coin tab change it.
	 */
	boolean deckMode;

	WidgetContainer buttonRow;

	Widget bagIcon;
	Widget startButton;

	TabButton coinTabButton;
	TabButton gemTabButton;
	TabButton cardTabButton;
	Widget backButton;

	Widget mergeButton;

	ShopScreen shopPanel;

	HeroRoster rosterPanel;

	Widget lockIcon;

	Widget exitButton;
	/**
	 * Null only before the first switchPanel call, which shows its panel at once without sliding.
	 */
	ShopPanel activePanel;

	CardDetailPanel detailPanel;

	PulsePanel playerInfo;

	TextWidget countLabel;

	Widget activeFrame;
	
	/**
	 * Checks the tab, shows the frame and slides the panel in, hiding the
	 * previously active ones.
	 */
	protected final void switchPanel(TabButton tab, ShopPanel panel, Widget frame) {
		if (activeTab != null) {
			activeTab.setChecked(false);
		}
		activeTab = tab;
		activeTab.setChecked(true);

		if (activeFrame != null) {
			activeFrame.setVisible(false);
		}
		activeFrame = frame;
		activeFrame.setVisible(true);
		
		// When a panel is already showing, it slides out to the right. The new panel, unless it is
		// already moving, starts at openX + width (113 + 380 = 493) and slides to openX. Setting
		// selected6 keeps ShopPanel.animate from removing the new panel from buttonRow when it
		// arrives.
		if (activePanel != null) {
			activePanel.hidePanel();
			activePanel = panel;
			activePanel.selected6 = true;
			if (!activePanel.moving) {
				activePanel.moveTo(activePanel.openX + activePanel.width,
						activePanel.openY);
			}
			activePanel.setVisible(true);
			activePanel.setTarget(activePanel.openX, activePanel.openY);
			buttonRow.addChild(panel);
		} else {
			activePanel = panel;
			activePanel.setVisible(true);
			buttonRow.addChild(panel);
		}
		
		// Remembers whether the coin tab last showed the deck or the detail panel, so that
		// returning to the tab reopens the same one.
		if (tab == coinTabButton) {
			if (panel == cardDeck) {
				deckMode = true;
			} else {
				deckMode = false;
			}
		}
	}

	CardRow cardList;

	Widget countFrame;
	
	public MainMenu() {

		// All four panels start hidden at 113,5, which matches ShopPanel's openX and openY.
		cardDeck = new CardDeck(this);
		cardDeck.setVisible(false);
		cardDeck.moveTo(113, 5);

		detailPanel = new CardDetailPanel(this);
		detailPanel.setVisible(false);
		detailPanel.moveTo(113, 5);

		rosterPanel = new HeroRoster(this);
		rosterPanel.setVisible(false);
		rosterPanel.moveTo(113, 5);

		shopPanel = new ShopScreen(this);
		shopPanel.setVisible(false);
		shopPanel.moveTo(113, 5);

		bagIcon = new ImageWidget(this, R.drawable.zhibazuobianlan);
		bagIcon.setEnabled(false);
		bagIcon.moveTo(5, 43);
		addChild(bagIcon);

		backButton = new ImageWidget(this, R.drawable.zhibalogo);
		backButton.setEnabled(false);
		backButton.moveTo(5, -5);
		addChild(backButton);

		coinTabButton = new TabButton(this, ItemSprites.menuCoinTabSprite);
		coinTabButton.moveTo(10, 75);
		addChild(coinTabButton);

		gemTabButton = new TabButton(this, ItemSprites.menuGemTabSprite);
		// Tabs stack downward, with 12 px between one button's bottom and the next one's top.
		gemTabButton.moveTo(10,
				coinTabButton.bottom + 12);
		addChild(gemTabButton);

		cardTabButton = new TabButton(this, ItemSprites.menuCardTabSprite);
		cardTabButton.moveTo(10,
				gemTabButton.bottom + 12);
		addChild(cardTabButton);

		// The shared BattleScreen is created only if missing. Here it supplies positions for the
		// info panel, the count frame, the card row and the toggle.
		if (GameState.popupAd == null) {
			GameState.popupAd = new BattleScreen();
		}
		BattleScreen battleUI = GameState.popupAd;
		PulsePanel infoPanel = battleUI.infoPanel;
		playerInfo = new PulsePanel(this);
		playerInfo.moveTo(infoPanel.x, infoPanel.y);
		addChild(playerInfo);

		CardRow menuPanel = battleUI.menuPanel;

		countFrame = new ImageWidget(this, R.drawable.wubai_dbj);
		countFrame.setEnabled(false);
		countFrame.moveTo(5, menuPanel.y + 6);
		addChild(countFrame);

		countLabel = new TextWidget(this, "0/0", -1,
				-1/* white */, TextStyle.forSize(12));
		countLabel.setEnabled(false);
		// Bottom-aligns the label 7 px above the bottom of countFrame.
		countLabel.moveTo(11, countFrame.bottom
								- countLabel.height - 7);
		addChild(countLabel);

		cardList = new CardRow(this,
				350, menuPanel.height, false, 34, 55);
		cardList.moveTo(countFrame.right + 8, countFrame.y);
		cardList.resetMargins();
		addChild(cardList);

		// startButton, lockIcon and mergeButton share one spot taken from
		// BattleActionPanel.primaryOffsets, and switchPanel shows one of them at a time.
		// exitButton sits at the secondary spot.
		final int buttonXa = BattleActionPanel.primaryOffsets[0] - 1;
		final int buttonYa = BattleActionPanel.primaryOffsets[1] + 2;
		final int buttonX = BattleActionPanel.secondaryOffsets[0] - 1;
		final int buttonY = BattleActionPanel.secondaryOffsets[1] + 2;
		startButton = new ImageWidget(this, R.drawable.kaishi);
		startButton.moveTo(buttonXa, buttonYa);
		startButton.setVisible(false);
		addChild(startButton);

		lockIcon = new ImageWidget(this, R.drawable.lock_3);
		lockIcon.moveTo(buttonXa, buttonYa);
		lockIcon.setVisible(false);
		addChild(lockIcon);

		mergeButton = new ImageWidget(this, R.drawable.wubai_qianda);
		mergeButton.moveTo(buttonXa, buttonYa);
		mergeButton.setVisible(false);
		addChild(mergeButton);

		exitButton = new ImageWidget(this, R.drawable.tuichu);
		exitButton.moveTo(buttonX, buttonY);
		addChild(exitButton);

		// buttonRow must exist before the switchPanel call below, which adds the first panel to
		// it.
		buttonRow = new WidgetContainer(this);
		addChild(buttonRow);

		ToggleOption toggleAuto = new ToggleOption(this,
				ItemSprites.toggleSprite);
		toggleAuto.moveTo(battleUI.actionButton.x, battleUI.actionButton.y);
		toggleAuto.setEnabled(false);
		addChild(toggleAuto);

		// Starting with deckMode true makes the first visit to the coin tab open cardDeck.
		deckMode = true;
		switchPanel(gemTabButton, rosterPanel, lockIcon);

	}

	@Override
	protected final void onChildAdded(Widget child, int index) {
		super.onChildAdded(child, index);

		if (child == coinTabButton) {
			if (coinTabButton != activeTab) {
				if (deckMode) {
					switchPanel(coinTabButton, cardDeck, startButton);
				} else {
					switchPanel(coinTabButton, detailPanel, startButton);
				}
			}
		} else if (child == gemTabButton) {
			if (gemTabButton != activeTab) {
				switchPanel(gemTabButton, rosterPanel, lockIcon);
			}
		} else if (child == cardTabButton) {
			if (cardTabButton != activeTab) {
				switchPanel(cardTabButton, shopPanel, mergeButton);
			}
		} else if (child == startButton) {
			// Starting only configures the shared game timer and registers this menu as its
			// listener; the game itself begins in onTick.
			GameState.featureEnabled = true;
			GameState.gameTimer.setMode(2);
			GameState.gameTimer.setFlags(new boolean[] { true, true, true,
					true, true });
			GameState.gameTimer.addListener(this);
		} else if (child == lockIcon) {

		} else if (child == mergeButton) {
			shopPanel.buySelected();
		} else if (child == exitButton) {
			detachFromParent();
		}
	}

	@Override
	protected final void onStart() {
		super.onStart();
		if (GameState.session.node.slot < 0) {
			// no general chosen yet
			addChild(new DeckBuildScreen(this));
			GameView.getInstance().showMessage("\u8bf7\u9009\u62e9\u60a8\u7684\u7b2c\u4e00\u4e2a\u6b66\u5c06");
		}
	}

	@Override
	protected final void drawSelf(Canvas canvas, Paint paint) {
		Bitmap bitmap = BitmapCache.getBitmap(R.drawable.background);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
		}
	}



	@Override
	public final void onTick() {
		// enterGame runs before the computer players are created and before sendDefaultAction. The
		// stage comes from cardDeck's selector. With no stage the loop starts at -1, so no players
		// are made and selectedStage becomes null. With 3 hero ids, three players are made.
		GameState.session.enterGame(-1);
		StageConfig stage = cardDeck.selector.selected != null ? cardDeck.selector.selected.item
				: null;
		// one computer player per hero of the stage
		for (int i = stage != null ? stage.heroIds.length - 1 : -1; i >= 0; i--) {
			Player computer = new Player(false);
			computer.startComputerGame(-1);
		}
		GameState.ranking.selectedStage = stage;
		GameState.session.sendDefaultAction(false);
	}

	public final void refreshAll() {
		// Shows the hand size against the limit of 6 that ShopScreen.buySelected enforces; 4 cards
		// gives "4/6".
		countLabel.setText(String
				.valueOf(GameState.ranking.handCards.size)
				+ "/6");
		StageConfig[] stages = GameState.ranking.stages;

		// The stage list is rebuilt from scratch from GameState.ranking.stages.
		cardDeck.selector.clear();
		for (int i = 0; i < stages.length; i++) {
			StageConfig card = stages[i];
			cardDeck.addStage(card);
		}

		Player info = GameState.session;
		CardInfo data = info.node;
		rosterPanel.showHero(data);
		// Each of the node's four equipment fields is an index into GameState.cards, or negative
		// for none. A locked copy of the card fills the session slot, using the same pairing as
		// ShopScreen.buySelected: tag to slotF, sortOrder to slotE, cardType to slotC and owner to
		// slotD.
		if (data.tag >= 0) {
			Weapon weapon = (Weapon) GameState.cards[data.tag].copy();
			weapon.lock();
			info.slotF = weapon;
		} else {
			info.slotF = null;
		}
		if (data.sortOrder >= 0) {
			ShieldCard shield = (ShieldCard) GameState.cards[data.sortOrder]
					.copy();
			shield.lock();
			info.slotE = shield;
		} else {
			info.slotE = null;
		}
		if (data.cardType >= 0) {
			AttackHorse attack = (AttackHorse) GameState.cards[data.cardType]
					.copy();
			attack.lock();
			info.slotC = attack;
		} else {
			info.slotC = null;
		}
		if (data.owner >= 0) {
			DefenceHorse defence = (DefenceHorse) GameState.cards[data.owner]
					.copy();
			defence.lock();
			info.slotD = defence;
		} else {
			info.slotD = null;
		}

		playerInfo.setModel(info);

		// Reloads the shop on its coin tab, which also clears any selected item.
		shopPanel.selectCoinTab();

		Ranking ranking = GameState.ranking;
		// Rebuilds the hand row with one Tooltip for each card id in ranking.handCards.
		cardList.onBegin();
		for (int i = 0; i < ranking.handCards.size; i++) {
			int id = ranking.handCards.get(i);
			Tooltip card = new Tooltip(null, id);
			cardList.addView(card);
		}
	}

}
