/*
 * Dialog for picking a general. Four tabs each list the generals of one kingdom value (0–3) that
 * have their skillState.unlocked entry set, in a SelectionList2 grid, and disable those already
 * used by a player's script. Confirm with a selection plays the turn panel's selected card, sends
 * a packet with the session's kind and the chosen generalId, then hides and resumes the game;
 * without a selection it shows a message. show rebuilds the list each time, so availability is
 * checked again.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Rect;

import app.battle.Player;
import app.game.GameState;
import app.net.Packet;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;
import game.card.General;
import game.card.TacticCard;

public final class TeamSelectPanel extends ModalDialog {

	public TeamSelectPanel(Container parent, Rect bounds) {
		super(parent, bounds);
		ImageWidget field = new ImageWidget(null, R.drawable.field);
		field.setEnabled(false);
		field.moveTo(5, 30);
		addChild(field);
		ImageWidget panel = new ImageWidget(null, R.drawable.card_panel);
		panel.setEnabled(false);
		panel.moveTo(110, 30);
		addChild(panel);

		// the four tabs are spread evenly over the height of the left image
		TabButton typeBtn = new TabButton(null, ItemSprites.spriteAi);
		// Five equal gaps around four tabs: a field height of 400 and a tab height of 60 give (400
		// - 240) / 5 = 32 px.
		int spaceY = (field.height - (typeBtn.height << 2)) / 5;
		// Centres the tabs across the left image.
		int offsetX = (field.width - typeBtn.width >> 1) + field.x;
		typeBtn.moveTo(offsetX, spaceY + field.y);
		addChild(typeTab0 = typeBtn);

		typeBtn = new TabButton(null, ItemSprites.spriteAj);
		typeBtn.moveTo(typeTab0.x, spaceY + typeTab0.bottom);
		addChild(typeTab1 = typeBtn);
		typeBtn = new TabButton(null, ItemSprites.spriteAk);
		typeBtn.moveTo(typeTab0.x, spaceY + typeTab1.bottom);
		addChild(typeTab2 = typeBtn);
		typeBtn = new TabButton(null, ItemSprites.spriteAl);
		typeBtn.moveTo(typeTab0.x, spaceY + typeTab2.bottom);
		addChild(typeTab3 = typeBtn);

		ToggleOption confirm = new ToggleOption(null, ItemSprites.spriteS);
		confirm.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);
		addChild(confirmButton = confirm);
		ToggleOption cancel = new ToggleOption(null, ItemSprites.spriteT);
		cancel.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);
		addChild(cancelButton = cancel);

		itemList = new SelectionList2(this);
		addChild(itemList);
	}

	@Override
	protected final void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);
		BattlePanel battle = null;
		// A selection must exist; the card is played before the packet is sent, and then the
		// dialog hides.
		if (child == confirmButton) {
			if (selectedItem == null)
				GameView.getInstance().showMessage("请选择武将");
			else
			{
				battle = GameState.popupAd.turnPanel;
				CardItem cardItem = battle.selectedCard;
				battle.playCard(cardItem.kind, (TacticCard) cardItem.card);
				Player player = GameState.session;
				// The payload holds the session player's kind followed by the chosen generalId.
				player.sendPacket((byte) 19, new Packet(226, player.channel, new byte[] { player.kind, selectedItem.cardData.generalId }).data);
				hide();
				GameState.resumeGame();
			}
		} else if (child == cancelButton)
			hide();
		else if (child == typeTab0) {
			// Tapping the current tab is ignored, so the list and the selection survive.
			if (selectedTab != child)
				selectTab(typeTab0, 0);
		} else if (child == typeTab1) {
			if (selectedTab != child)
				selectTab(typeTab1, 1);
		} else if (child == typeTab2) {
			if (selectedTab != child)
				selectTab(typeTab2, 2);
		} else if (child == typeTab3)
			if (selectedTab != child)
				selectTab(typeTab3, 3);
	}

	/**
	 * Switching tabs drops the selection, clears the grid and refills it from GameState.tactics in
	 * array order with the matching kingdom's unlocked generals.
	 */
	private final void selectTab(TabButton tab, final int type) {
		selectedTabIndex = type;
		if (selectedTab != null)
			selectedTab.setChecked(false);
		(selectedTab = tab).setChecked(true);
		if (selectedItem != null) {
			selectedItem.selected5 = false;
			selectedItem = null;
		}
		// Clearing first makes SelectionList2 restart its grid layout at index 0.
		itemList.clear();
		General g;
		switch (type) {
		case 0:
			for (int i = 0, len = GameState.tactics.length; i < len; ++i) {
				g = GameState.tactics[i];
				if (g.kingdom == 0 && GameState.skillState.unlocked[g.generalId])
				{
					CardItem2 item = new CardItem2(g);
					itemList.addChild(item);
					// Enabled only if no player already has this generalId.
					item.setEnabled(isItemFree(g));
				}
			}
			break;
		case 1:
			for (int i = 0, len = GameState.tactics.length; i < len; ++i) {
				g = GameState.tactics[i];
				if (g.kingdom == 1 && GameState.skillState.unlocked[g.generalId])
				{
					CardItem2 item = new CardItem2(g);
					itemList.addChild(item);
					item.setEnabled(isItemFree(g));
				}
			}
			break;
		case 2:
			for (int i = 0, len = GameState.tactics.length; i < len; ++i) {
				g = GameState.tactics[i];
				if (g.kingdom == 2 && GameState.skillState.unlocked[g.generalId])
				{
					CardItem2 item = new CardItem2(g);
					itemList.addChild(item);
					item.setEnabled(isItemFree(g));
				}
			}
			break;
		case 3:
			for (int i = 0, len = GameState.tactics.length; i < len; ++i) {
				g = GameState.tactics[i];
				if (g.kingdom == 3 && GameState.skillState.unlocked[g.generalId])
				{
					CardItem2 item = new CardItem2(g);
					itemList.addChild(item);
					item.setEnabled(isItemFree(g));
				}
			}
			break;
		}
	}

	/**
	 * Returns false as soon as any player's script has the same generalId; an empty players array
	 * makes every general free.
	 */
	private final static boolean isItemFree(General g) {
		final byte generalId = g.generalId;
		for (int i = GameState.players.length - 1; i >= 0; --i) {
			if (GameState.players[i].script.generalId == generalId)
				return false;
		}
		return true;
	}

	/**
	 * With the grid emptied, the next show opens on tab 0.
	 */
	public final void clearSelection() {
		selectedTabIndex = -1;
		selectedItem = null;
		itemList.clear();
	}

	@Override
	public final void show() {
		// A non-empty grid means a tab was opened earlier, so that tab is rebuilt; otherwise tab 0
		// opens.
		if (itemList.getChildCount() > 0) {
			switch (selectedTabIndex) {
			case 0:
				selectTab(typeTab0, 0);
				break;
			case 1:
				selectTab(typeTab1, 1);
				break;
			case 2:
				selectTab(typeTab2, 2);
				break;
			case 3:
				selectTab(typeTab3, 3);
				break;
			}
		} else
			selectTab(typeTab0, 0);
		selectedItem = null;
		setVisible(true);
	}

	ToggleOption confirmButton, cancelButton;
	TabButton typeTab0, typeTab1, typeTab2, typeTab3;
	TabButton selectedTab;
	int selectedTabIndex;
	SelectionList2 itemList;
	CardItem2 selectedItem;
}
