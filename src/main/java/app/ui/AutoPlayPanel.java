/*
 * Shows a modal panel with two rows of card slots, trayA filled by fillTrays and trayB holding
 * five empty slots, where SlotContainer lets the player swap cards between any two slots through
 * the shared selectedSlot. onChildInserted handles the two buttons. The cancelButton branch
 * gathers the card kinds left in each row into the queued DiscardAction and sends it. The
 * confirmButton branch sends that action without setting its card lists. Both branches first
 * resume a paused game, then stop while ready is set or auto-play is on.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;
import app.game.GameState;
import game.action.DiscardAction;
import app.battle.Player;
import app.util.IntArrayList;

/**
 * 弃牌面板
 * 
 */
public final class AutoPlayPanel extends ModalDialog {

	private Widget icon;

	private final SlotContainer trayA;

	private final SlotContainer trayB;

	private ToggleOption confirmButton;

	private ToggleOption cancelButton;

	Tooltip selectedSlot;

	public AutoPlayPanel(Container parent, Rect area) {
		super(parent, area);

		Bitmap bitmap = BitmapCache.getBitmap(R.drawable.guanxing);
		if (bitmap != null) {
			super.setSize(bitmap.getWidth(), bitmap.getHeight());
		}

		// When the background bitmap is loaded the panel takes its size; otherwise the size is
		// left as the superclass set it. Either way the panel is then shifted left by half of
		// spriteS.cols.
		super.moveTo(x - (ItemSprites.spriteS.cols >> 1), y);

		icon = new ImageWidget(null, R.drawable.guanxing);
		icon.setEnabled(false);

		icon.moveTo(x, y);
		this.addChild(icon);

		trayA = new SlotContainer(this);
		this.addChild(trayA);

		trayB = new SlotContainer(this);
		this.addChild(trayB);

		confirmButton = new ToggleOption(parent, ItemSprites.spriteT);
		this.addChild(confirmButton);

		confirmButton.moveTo(BattleActionPanel.secondaryOffsets[0],
				BattleActionPanel.secondaryOffsets[1]);

		cancelButton = new ToggleOption(parent, ItemSprites.spriteS);
		this.addChild(cancelButton);

		cancelButton.moveTo(BattleActionPanel.primaryOffsets[0],
				BattleActionPanel.primaryOffsets[1]);
	}

	public void fillTrays(int[] cards) {
		// The selection is dropped because the slots it points to are removed just below.
		selectedSlot = null;

		trayA.clear();
		trayB.clear();

		for (int i = 0; i < cards.length; i++) {
			Tooltip slot = new Tooltip(null, cards[i]);
			slot.flashEnabled = true;

			// Slots sit 60 px apart from x+10, so slot 2 lands at x+130, and the slot at index 4
			// is nudged one more pixel right. More than five cards simply give trayA one slot per
			// card.
			int posY = y + 56, posX = x + 10 + (60 * i);
			if (i == 4) {
				posX++;
			}

			slot.moveTo(posX, posY);
			trayA.addChild(slot);
		}

		// Padding with kind -1 slots keeps trayA at five slots when fewer cards arrive. Kind -1 is
		// what the submit step skips.
		for (int i = cards.length; i < 5; i++) {
			Tooltip slot = new Tooltip(null, -1);
			slot.flashEnabled = true;
			slot.filled = false;
			slot.showEmpty = false;

			int posY = y + 56, posX = x + 10 + (60 * i);
			if (i == 4) {
				posX++;
			}

			slot.moveTo(posX, posY);
			trayA.addChild(slot);
		}

		for (int i = 0; i < 5; i++) {
			Tooltip slot = new Tooltip(null, -1);
			slot.flashEnabled = true;
			slot.filled = false;
			slot.showEmpty = false;

			int posY = y + 156, posX = x + 10 + (60 * i);
			if (i == 4) {
				posX++;
			}

			slot.moveTo(posX, posY);
			trayB.addChild(slot);
		}
	}

	@Override
	protected void onChildInserted(Widget newChild, int createIndex) {
		super.onChildInserted(newChild, createIndex);

		if (newChild == cancelButton) {

			if (GameState.paused) {
				GameState.resumeGame();
			}

			if(GameState.ready){
				return;
			}
			
			// 若开启托管，不允许提交
			if (GameState.session.autoPlay) {
				GameState.popupAd.show("请先取消托管", false);
				return;
			}

			IntArrayList tmp = new IntArrayList(10);

			int len = trayA.getChildCount();
			for (int i = 0; i < len; i++) {
				Tooltip slot = (Tooltip) trayA.getChild(i);
				if (slot.kind < 0) {
					continue;
				}

				tmp.add(slot.kind);
			}

			// tmp is cleared so that trayB's kinds are not appended after trayA's.
			int[] cardsA = tmp.toArray();
			tmp.clear();

			len = trayB.getChildCount();
			for (int i = 0; i < len; i++) {
				Tooltip slot = (Tooltip) trayB.getChild(i);
				if (slot.kind < 0) {
					continue;
				}

				tmp.add(slot.kind);
			}

			int[] cardsB = tmp.toArray();

			Player owner = GameState.session;
			// The front of the event queue must be a DiscardAction, or this cast throws
			// ClassCastException.
			DiscardAction action = (DiscardAction) owner.eventQueue.peekCard();

			action.first = cardsA;
			action.second = cardsB;

			owner.sendData(142, action);

			this.hide();

		} else if (newChild == confirmButton) {
			
			if (GameState.paused) {
				GameState.resumeGame();
			}

			if(GameState.ready){
				return;
			}
			
			// 若开启托管，不允许提交
			if (GameState.session.autoPlay) {
				GameState.popupAd.show("请先取消托管", false);
				return;
			}

			Player owner = GameState.session;
			DiscardAction action = (DiscardAction) owner.eventQueue.peekCard();

			owner.sendData(142, action);

			super.hide();
		}
	}
}
