/*
 * A modal panel that shows cards in three rows (head, left, right) over a background image, with a
 * title sprite, a play button, an action button and an optional rules box below. Callers fill the
 * rows with addCards or addCardToSlot, routed by each card's extra field, then call setInfo to set
 * the rules text, title frame and mode and show the panel. Selection lives in the rows' children:
 * each is a Tooltip whose flashing flag marks it selected and whose kind is the value read back.
 * The play button, and any row insertion in mode 1, lead to onPlayClicked; the action button calls
 * a session method chosen by the current event type.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.game.GameState;
import app.util.IntArrayList;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;
import game.card.CardInfo;

public final class HandPanel extends ModalDialog {
	private Widget background;
	private CardRow headSlot;
	private CardRow leftSlot;
	private ToggleOption playButton;
	private CardRow rightSlot;
	private IndexedSprite titleLabel;
	protected int mode;
	protected final IntArrayList selection;
	private ToggleOption actionButton;
	private RuleListPanel infoBox;

	public HandPanel(Container container, Rect anchorRect) {
		super(container, anchorRect);
		Bitmap backgroundImage = com.rentenix.manager.BitmapCache
				.getBitmap(2130837910);
		if (backgroundImage != null) {
			super.setSize(backgroundImage.getWidth(),
					backgroundImage.getHeight());
		}
		// The panel moves left by half the play sprite's column width first, because every child
		// below is placed from the updated x and y.
		super.moveTo(x - (ItemSprites.playSprite.cols >> 1), y);
		// Background, title and info box are created disabled; the rows and both buttons stay
		// enabled.
		background = new ImageWidget(null, 2130837910);
		background.setEnabled(false);
		background.moveTo(x, y);
		addChild(background);
		headSlot = new HeadSlot(this, container);
		headSlot.resetMargins();
		headSlot.moveTo(x + 10, y + 58);
		addChild(headSlot);
		leftSlot = new LeftSlot(this);
		leftSlot.resetMargins();
		leftSlot.moveTo(x + 10, y + 156);
		addChild(leftSlot);
		rightSlot = new RightSlot(this, container);
		rightSlot.resetMargins();
		rightSlot.moveTo(x + 161, y + 156);
		addChild(rightSlot);
		// Both buttons use fixed offsets shared with BattleActionPanel, not positions relative to
		// this panel.
		actionButton = new ToggleOption(container, ItemSprites.buttonSprite);
		addChild(actionButton);
		actionButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);
		playButton = new ToggleOption(container, ItemSprites.playSprite);
		addChild(playButton);
		playButton.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);
		titleLabel = new IndexedSprite(null, ItemSprites.titleSprite);
		titleLabel.setEnabled(false);
		titleLabel.moveTo(x + (width - titleLabel.width >> 1), y + 10);
		addChild(titleLabel);
		infoBox = new RuleListPanel();
		infoBox.setEnabled(false);
		addChild(infoBox);
		// One list reused by getSelectedIds, which clears it at the start of each call.
		selection = new IntArrayList();
	}

	public final void addCardToSlot(CardInfo paramCardInfo) {
		// extra 1 goes to the left row, 2 to the right row, 3 to the head row; any other value is
		// ignored.
		switch (paramCardInfo.extra) {
		case 1:
			this.leftSlot.addItem(paramCardInfo);
			break;
		case 2:
			this.rightSlot.addItem(paramCardInfo);
			break;
		case 3:
			this.headSlot.addItem(paramCardInfo);
			break;
		default:
			break;
		}
	}

	public final void setInfo(String rules, boolean isTargetingActive,
			int mode, int titleIndex) {
		// A null rules string hides the box; otherwise it is filled, centred under the panel and
		// shown.
		if (rules != null) {
			this.infoBox.showRules(rules);
			int i10 = GameView.getDesignHeight();
			int i11 = this.x + (this.width - this.infoBox.width >> 1);
			int i12 = this.bottom + 2;
			// The box sits 2 pixels below the panel unless that passes the design height; e.g.
			// height 480, bottom 400, box 100 gives 502 > 480, so y becomes 480 - 100 - 2 = 378.
			if (i12 + this.infoBox.height > i10) {
				i12 = i10 - this.infoBox.height - 2;
			}
			this.infoBox.moveTo(i11, i12);
			this.infoBox.setVisible(true);
		} else {
			this.infoBox.setVisible(false);
		}
		this.titleLabel.setIndex(titleIndex);
		// The action button follows the caller's flag, while the play button is re-enabled on
		// every call.
		this.actionButton.setEnabled(isTargetingActive);
		this.playButton.setEnabled(true);
		// mode is stored before show so the rows' insertion callbacks and onPlayClicked see it;
		// mode 1 requires a selected card before dispatching.
		this.mode = mode;
		super.show();
	}

	public final void addCards(CardInfo[] cards) {
		for (int i = 0; i < cards.length; i++) {
			addCardToSlot(cards[i]);
		}
	}

	@Override
	public final void onChildInserted(Widget widget, int index) {
		super.onChildInserted(widget, index);
		// The play button takes the same path as a row insertion in mode 1.
		if (widget == playButton) {
			onPlayClicked();
		} else if (widget == actionButton) {
			// A paused game is resumed first; nothing else happens while GameState.ready is true,
			// and auto-play blocks the action with a prompt to cancel it.
			if (GameState.paused)
				GameState.resumeGame();
			if (!GameState.ready) {
				if (GameState.session.autoPlay) {
					GameState.popupAd.show("请先取消托管", false);
				} else {
					// Each listed event type calls its session method with false and an empty
					// argument (-1 or null); any other type just hides the popup status list.
					switch (GameState.session.eventQueue.currentType()) {

                    case 280:
                        GameState.session.startSkillTargeting(false, -1);
                        break;
                    case 62:
                        GameState.session.chooseSingleCard(false, -1);
                        break;
                    case 63:
                        GameState.session.chooseCardPair(false, null);
                        break;
                    case 57:
                        GameState.session.discardCardPair(false, null);
                        break;
                    case 55:
                        GameState.session.chooseBuffCard(false, -1);
                        break;
                    case 77:
                        GameState.session.discardCards(false, null);
                        break;
                    case 93:
                        GameState.session.useDisplace(false, -1);
                        break;
                    case 98:
                        GameState.session.selectMarriageCards(false, null);
                        break;
                    case 107:
                        GameState.session.chooseSkillTarget(false, -1);
                        break;
                    case 111:
                        GameState.session.useStrategy(false, -1);
                        break;
                    case 115:
                        GameState.session.chooseTwoCardsForAction(false, null);
                        break;
                    case 126:
                        GameState.session.useEquipment(false, -1);
                        break;
                    case 129:
                        GameState.session.selectInitiator(false, -1);
                        break;
                    case 147:
                        GameState.session.chooseSwapCard(false, -1);
                        break;
                    case 152:
                        GameState.session.useBenevolence(false, null);
                        break;
                    case 153:
                        GameState.session.chooseSurpriseTarget(false, -1);
                        break;
                    case 155:
                        GameState.session.chooseBeautyTarget(false, -1);
                        break;
                    case 157:
                        GameState.session.chooseHealTarget(false, -1);
                        break;
                    case 160:
                        GameState.session.chooseSpecialTarget(false, -1);
                        break;
                    case 161:
                        GameState.session.chooseDiscardTarget(false, -1);
                        break;
                    case 162:
                        GameState.session.chooseRecoverTarget(false, -1);
                        break;
                    case 189:
                        GameState.session.chooseNightRaidTarget(false, -1);
                        break;
                    case 204:
                        GameState.session.chooseGambleTarget(false, -1);
                        break;
                    case 222:
                        GameState.session.chooseChainTarget(false, -1);
                        break;
                    case 226:
                        GameState.session.discardCard(false, -1);
                        break;
                    case 233:
                        GameState.session.chooseSpellTarget(false, -1);
                        break;
                    case 237:
                        GameState.session.chooseTrickTarget(false, -1);
                        break;
                    case 242:
                        GameState.session.startPinning(false, -1);
                        break;
                    case 279:
                        GameState.session.startFireAttack(false, -1);
                        break;
                    case 278:
                        GameState.session.usePairSwap(false, null);
                        break;

                    default:
                        GameState.popupAd.statusList.hide();
                        break;
					}
				}
			}
		}
	}

	/**
	 * Only row contents are reset; mode, title frame and the selection list keep their values.
	 */
	public final void clearCards() {
		this.headSlot.reset();
		this.leftSlot.reset();
		this.rightSlot.reset();
	}

	/**
	 * Scans head, then left, then right and returns the kind of the first flashing child, or -1
	 * when none is flashing. Every row child is cast to Tooltip, so rows must hold only Tooltip
	 * widgets.
	 */
	public final int getSelectedId() {
		int count = this.headSlot.getChildCount();

		Tooltip paramTooltip;
		for (int i = 0; i < count;) {
			paramTooltip = (Tooltip) headSlot.getChild(i);
			if (paramTooltip.flashing) {
				return paramTooltip.kind;
			}
			i++;
		}
		count = this.leftSlot.getChildCount();

		for (int i = 0; i < count;) {
			paramTooltip = (Tooltip) leftSlot.getChild(i);
			if (paramTooltip.flashing) {
				return paramTooltip.kind;
			}
			i++;
		}
		count = this.rightSlot.getChildCount();

		for (int i = 0; i < count;) {
			paramTooltip = (Tooltip) rightSlot.getChild(i);
			if (paramTooltip.flashing) {
				return paramTooltip.kind;
			}
			i++;
		}

		return -1;
	}

	/**
	 * Collects every flashing child's kind in head, left, right order into the shared list and
	 * returns it as an array.
	 */
	public final int[] getSelectedIds() {
		this.selection.clear();

		int count = this.headSlot.getChildCount();

		Tooltip paramTooltip;
		for (int i = 0; i < count;) {
			paramTooltip = (Tooltip) headSlot.getChild(i);
			if (paramTooltip.flashing) {
				selection.add(paramTooltip.kind);
			}
			i++;
		}
		count = this.leftSlot.getChildCount();

		for (int i = 0; i < count;) {
			paramTooltip = (Tooltip) leftSlot.getChild(i);
			if (paramTooltip.flashing) {
				selection.add(paramTooltip.kind);
			}
			i++;
		}
		count = this.rightSlot.getChildCount();

		for (int i = 0; i < count;) {
			paramTooltip = (Tooltip) rightSlot.getChild(i);
			if (paramTooltip.flashing) {
				selection.add(paramTooltip.kind);
			}
			i++;
		}

		return this.selection.toArray();
	}

	/**
	 * Clears the flashing flag that both selection getters test, on every child of all three rows.
	 */
	public final void deselectAll() {
		int count = this.headSlot.getChildCount();

		for (int i = 0; i < count; i++) {
			((Tooltip) headSlot.getChild(i)).flashing = false;
		}
		count = this.leftSlot.getChildCount();

		for (int i = 0; i < count; i++) {
			((Tooltip) leftSlot.getChild(i)).flashing = false;
		}
		count = this.rightSlot.getChildCount();

		for (int i = 0; i < count; i++) {
			((Tooltip) rightSlot.getChild(i)).flashing = false;
		}
	}

	public final void onPlayClicked() {
		if (GameState.paused)
			GameState.resumeGame();
		if (!GameState.ready)
			if (GameState.session.autoPlay) {
				GameState.popupAd.show("请先取消托管", false);
			} else {
				// In mode 1 a flashing card is needed (getSelectedId >= 0), else the user is asked
				// to choose cards; any other mode dispatches at once.
				if ((this.mode != 1) || (getSelectedId() >= 0)) {
					GameState.session.dispatchMessage();
				} else {
					GameState.popupAd.show("请选择牌", false);
				}
			}
	}
}
