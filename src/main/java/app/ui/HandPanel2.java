/*
 * Modal hand panel that lays out card tooltips in a two-row grid inside an inner container and
 * treats the enabled, flashing card as the selection. HandTouchHandler toggles that flashing flag
 * and calls onConfirm, so the lock and the auto-play check in onConfirm gate every confirmation.
 * showHand attaches or detaches the shared menu, action and command panels of GameState.popupAd.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.util.IntArrayList;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.WidgetContainer;
import com.rentenix.manager.Widget;
import app.battle.BattleActions;
import app.game.GameState;

public final class HandPanel2 extends ModalDialog {

	private Widget				background;
	private final WidgetContainer handContainer;

	boolean						locked;

	protected final IntArrayList selectedIds;

	public HandPanel2(Container p, Rect clipRect) {
		super(p, clipRect);

		Bitmap base = BitmapCache.getBitmap(2130837892);
		if (base != null) {
			super.setSize(base.getWidth(), base.getHeight());
		}

		// Runs after setSize, so x and y are the origin of the sized panel; the panel then sits 24
		// px higher, and the background below is placed at that moved origin.
		super.moveTo(x, y - 24);

		background = new ImageWidget(null, 2130837892);
		background.setEnabled(false);
		background.moveTo(x, y);
		addChild(background);

		handContainer = new HandTouchHandler(this, p);
		addChild(handContainer);

		selectedIds = new IntArrayList();
	}

	public final void addCards(int[] ids) {
		for (int i = 0, index = 0; i < ids.length; index++, i++) {
			Tooltip t = new Tooltip(null, ids[i]);
			// Four cards per row, 60 px apart: the first four sit at y+37 and every later card at
			// y+121; for example, index 5 goes to column 1, at x+71, y+121.
			int yoffset = index < 4 ? y + 37 : y + 121;
			t.moveTo(x + 11 + (index % 4) * 60, yoffset);
			handContainer.addChild(t);
		}
	}

	public final void showHand(boolean show) {
		if (show) {
			GameState.popupAd.actionPanel.setAutoPlay(true);
			GameState.popupAd.actionPanel.updateButtons(true, false, true);
			addChild(GameState.popupAd.menuPanel);
			addChild(GameState.popupAd.actionPanel);
			addChild(GameState.popupAd.commandPanel);
		} else {
			removeChild(GameState.popupAd.menuPanel);
			removeChild(GameState.popupAd.actionPanel);
			removeChild(GameState.popupAd.commandPanel);
		}
	}

	/**
	 * Returns the position of the first card whose kind matches id, or {0, 0} when no card
	 * matches.
	 */
	public final int[] findPosition(int id) {
		int[] pos = new int[2];
		int count = handContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			Tooltip c = (Tooltip) handContainer.getChild(i);
			if (c.kind == id) {
				pos[0] = c.x;
				pos[1] = c.y;
				break;
			}

		}

		return pos;
	}

	public final void clearHand() {
		handContainer.clear();
		locked = false;

		showHand(false);
	}

	/**
	 * Only the first matching card is changed; disabling it also removes it from
	 * findSelectedCard's results.
	 */
	public final void setCardGeneral(int played, int id) {
		int count = handContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			Tooltip c = (Tooltip) handContainer.getChild(i);
			if (c.kind == id) {
				c.setEnabled(false);
				c.flashing = false;
				c.setText(BattleActions.getPlayerAt(played).script.name);
				break;
			}
		}
	}

	public final void setInputLocked(boolean b) {
		this.locked = b;
	}

	/**
	 * Returns the kind of the first card that is both enabled and flashing, or -1 when nothing is
	 * selected.
	 */
	public final int findSelectedCard() {
		int count = handContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			Tooltip t = (Tooltip) handContainer.getChild(i);
			if (!t.enabled) {
				continue;
			}

			if (t.flashing) {
				return t.kind;
			}
		}

		return -1;
	}

	/**
	 * The order matters: a paused game is resumed before the checks, and then the ready flag,
	 * auto-play or the lock can each end the call before a selection is confirmed.
	 */
	public final void onConfirm() {

		if (GameState.paused)
			GameState.resumeGame();

		if (GameState.ready)
			return;

		// 托管
		if (GameState.session.autoPlay) {
			GameState.popupAd.showBanner("请先取消托管", false);
			return;
		}

		if (locked) {
			return;
		}

		if (findSelectedCard() >= 0) {
			GameState.session.confirmSelection();
		} else {
			GameState.popupAd.showBanner("请选择牌", false);
		}
	}

}
