/*
 * Modal screen for handing out cards to players: cards sit in a SelectionList, eligible player
 * slots sit in a CardAssignList, and a card marked in the first takes the slot next chosen in the
 * second. loadCards fills both lists, and draw links each assigned card to its slot with a line.
 * The cancelButton path submits each card's target, which is its slot or the session's own kind
 * when unassigned. The okButton path submits with no assignments. Neither path submits while
 * GameState.ready is set or after the session has committed.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import app.game.GameState;
import app.slots.BattleUnit;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;

public final class CardPickScreen extends ModalDialog {
	public CardPickScreen(Container parent, Rect bounds) {
		super(parent, bounds);

		// 读取作面位图
		Bitmap bm = BitmapCache.getBitmap(R.drawable.yijimianban);
		// If the bitmap is unavailable, the screen keeps the size set by the superclass
		// constructor.
		if (bm != null) {
			// 设面大小
			super.setSize(bm.getWidth(), bm.getHeight());
		}

		// 创建确定按钮
		okButton = new ToggleOption(parent, ItemSprites.spriteT);
		okButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);

		// 创建取消按钮
		cancelButton = new ToggleOption(parent, ItemSprites.spriteS);
		cancelButton.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);

		// 设置控件位置
		super.moveTo(x, okButton.bottom - height);

		// 创建角色列表
		assignList = new CardAssignList(this);
		addChild(assignList);

		// 背景图片
		clearButton = new ImageWidget(null, R.drawable.yijimianban);
		clearButton.setEnabled(false);
		// Same spot as the screen itself, whose bottom edge was just aligned with the ok button's
		// bottom.
		clearButton.moveTo(x, okButton.bottom - height);
		addChild(clearButton);

		// 创建卡列表
		selectList = new SelectionList(this);
		addChild(selectList);

		// 创建帮助文本标签
		tipLabel = new RuleListPanel();
		addChild(tipLabel);
		tipLabel.setAutoHide(false);
		tipLabel.showRules(
				"点击牌和对应的角色头像后可以把牌给指定角色,确定后没有选中的牌都将给自己,点取消后所有牌给自己");
		tipLabel.layout();
		// Centres the tip horizontally on the design width and places it 10 pixels above the
		// screen's top edge.
		tipLabel.moveTo((GameView.getDesignWidth() - tipLabel.width) >> 1, y
				- tipLabel.height - 10);
		tipLabel.setVisible(true);

		// 添加按钮
		addChild(okButton);
		addChild(cancelButton);
	}

	// for draw line
	@Override
	public final void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);

		// Runs after super.draw so the lines sit over the cards; a card with slotIndex below 0
		// gets no line.
		for (int i = selectList.getChildCount() - 1; i >= 0; --i) {
			final PickCard card = (PickCard) selectList.getChild(i);
			if (card.slotIndex >= 0) {
				paint.setColor(0xffffba00);
				canvas.drawLine(card.lineStartX, card.lineStartY, card.lineEndX,
						card.lineEndY, paint);
			}
		}
	}

	public final void loadCards(final int[] cards) {
		// Both lists are emptied first, so a second call replaces the cards and slots rather than
		// adding to them.
		selectList.clear();
		assignList.clear();

		int y;
		for (int i = 0; i < cards.length; ++i) {
			final PickCard card = new PickCard(this, cards[i]);
			card.flashEnabled = true;

			// 设置卡片位置
			if (i < 6) {
				y = super.y + 37;
			} else {
				y = super.y + 113 + 2;
			}
			// Six cards per row, 55 pixels apart: i = 7 gives i % 6 = 1, so x + 59 at y + 115;
			// indexes from 12 on reuse the second row's positions.
			card.moveTo(x + 4 + (i % 6) * 55, y);

			// 加入列表
			selectList.addChild(card);
		}

		for (int i = 0; i < GameState.popupAd.units.length; ++i) {
			final SelectableSlot slot = GameState.popupAd.units[i];
			final BattleUnit unit = slot.player;
			// Only slots with a present, not disabled player are offered; their own input stays
			// off while they are in this list, and hide turns it back on.
			if (unit != null && !unit.isDisabled) {
				slot.inputEnabled = false;
				assignList.addChild(slot);
			}
		}
	}

	@Override
	protected final void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);
		if (child == cancelButton) {
			// 恢复战斗运行
			if (GameState.paused) {
				GameState.resumeGame();
			}

			// 如果当前不能操作
			if (GameState.ready) {
				// Returning here leaves the screen open with nothing submitted.
				return;
			}

			// 如果已经提交
			if (GameState.session.committed) {
				GameState.popupAd.showMessage("", false);
				return;
			}

			// 读取给牌的信息
			final int[] cardtypes = new int[selectList.getChildCount()];
			final byte[] targetSlots = new byte[cardtypes.length];
			for (int i = selectList.getChildCount() - 1; i >= 0; --i) {
				PickCard card = (PickCard) selectList.getChild(i);
				cardtypes[i] = card.kind;
				// slotIndex is narrowed to a byte to fit the target array.
				if (card.slotIndex < 0) {
					// 给自己
					targetSlots[i] = GameState.session.kind;
				} else {
					// 给对应牌位
					targetSlots[i] = (byte) card.slotIndex;
				}
			}

			// 提交给牌信息
			GameState.session.submitCards(true, cardtypes, targetSlots);

			// 隐藏输入界面
			hide();
		} else if (child == okButton) {
			// 恢复战斗运行
			if (GameState.paused) {
				GameState.resumeGame();
			}

			// 如果当前不能操作
			if (GameState.ready) {
				return;
			}

			// 如果已经提交
			if (GameState.session.committed) {
				GameState.popupAd.showMessage("", false);
				return;
			}

			// 提交: 所有牌给自己
			GameState.session.submitCards(false, null, null);

			// 隐藏输入界面
			super.hide();
		}
	}

	/**
	 * Returns a new empty array when some listed card has kind id and null otherwise, so callers
	 * can only test the result against null.
	 */
	public final int[] containsCardIds(final int id) {
		for (int i = selectList.getChildCount() - 1; i >= 0; --i) {
			final PickCard card = (PickCard) selectList.getChild(i);
			if (card.kind == id) {
				return new int[] {};
			}
		}
		return null;
	}

	SelectionList selectList;
	private CardAssignList assignList;

	private RuleListPanel tipLabel;

	private ToggleOption okButton;
	private ToggleOption cancelButton;

	private Widget clearButton;

	@Override
	public final void hide() {
		super.hide();
		// Clears selection and restores input on every slot in popupAd.units, including ones that
		// were not placed in assignList.
		final SelectableSlot[] slots = GameState.popupAd.units;
		for (int i = 0; i < slots.length; ++i) {
			slots[i].selected = false;
			slots[i].inputEnabled = true;
		}
	}
}
