/*
 * A modal dialog for picking one general from a row of slot cards. populate refills the
 * SlotSelector with one HighlightedCard per active slot in Settings. The right option sends the
 * selected card's general id through the session and hides the dialog, or prompts when no card is
 * selected. The left option only hides it. refresh shows the dialog again and sets which options
 * are enabled.
 */
package app.ui;

import android.graphics.Rect;

import app.battle.Player;
import app.game.GameState;
import app.net.Packet;
import app.slots.Settings;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import game.card.General;

public final class LoadoutScene extends ModalDialog {
	WidgetContainer slotList;
	ToggleOption leftButton;
	ToggleOption rightButton;
	DialogPanel infoBar;

	public LoadoutScene(Container owner, Rect areaRect) {
		super(owner, areaRect);
		final int width = GameView.getDesignWidth();

		slotList = new SlotSelector(this);
		addChild(slotList);

		leftButton = new ToggleOption(owner, ItemSprites.spriteT);
		addChild(leftButton);
		leftButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);
		rightButton = new ToggleOption(owner, ItemSprites.spriteS);
		addChild(rightButton);
		rightButton.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);

		infoBar = new DialogPanel();
		// Leaves room for the right option plus 10 pixels.
		infoBar.setWidth(width - rightButton.width - 10);
		addChild(infoBar);
	}

	public void populate(Settings slotState) {
		// Old cards are removed before the new slots are laid out.
		slotList.clear();
		infoBar.setVisible(false);
		final int width = GameView.getDesignWidth();
		final int height = GameView.getDesignHeight();
		final int size = slotState.slotCount;
		// Centres a row of size + 1 card widths of 81 and size gaps of 15. For size 3 on an
		// 800-wide design: (800 - 324 - 45) >> 1 = 215.
		int x = (width - (size + 1) * 81 - size * 15 >> 1);
		int y = (height - 47 >> 1) - 10;
		int[] indices = slotState.indices;
		for (int i = 0; i < indices.length; ++i) {
			int index = indices[i];
			// The first negative index ends the row, so any later slots are not shown.
			if (index < 0)
				break;
			// The slot's chosen index is looked up in that slot's relations row to get an index
			// into GameState.tactics.
			int cardId = slotState.relations[i][index];
			General general = GameState.tactics[cardId];
			int skillLevel = slotState.levels[i];
			HighlightedCard card = new HighlightedCard(general.generalId, skillLevel, general.maxHp);
			card.moveTo(x, y);
			// Disabled slots are still shown, but their card is disabled.
			if(!slotState.enabled[i])
				card.setEnabled(false);
			slotList.addChild(card);
			// 96 is one card width plus one gap (81 + 15), matching the centring above.
			x += 96;
		}
	}

	@Override
	public void onChildInserted( Widget child, int dupCount ) {
		super.onChildInserted(child, dupCount);
		if (child == rightButton) {
			int count = slotList.getChildCount();
			boolean selected = false;
			// Scans from the last card down and stops at the first selected one; every child of
			// slotList is cast to HighlightedCard.
			while (--count >= 0) {
				HighlightedCard card = (HighlightedCard) slotList.getChild(count);
				if (card.selected) {
					selected = true;
					// The option stays disabled until refresh enables it again, which blocks a
					// second send.
					rightButton.setEnabled(false);
					infoBar.setVisible(false);
					Player player = GameState.session;
					// The payload is the selected general's id as a single byte.
					player.sendPacket((byte) 19, new Packet(171, player.channel, new byte[] { card.data.generalId }).data);
					break;
				}
			}
			if (!selected) {
				GameState.popupAd.showPrompt("请选择武将", false);
			} else {
				hide();
			}
		} else if (child == leftButton) {
			hide();
		}
	}

	public void refresh( boolean buttonEnabled ) {
		super.show();
		rightButton.setEnabled(true);
		leftButton.setEnabled(buttonEnabled);
	}

}
