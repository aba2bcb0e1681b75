/*
 * Full-screen picker for choosing one general. Four tab buttons fill a CardGridLayout with
 * unlocked generals whose kingdom is 0 to 3, and the grid keeps the chosen card in selectedCard.
 * Confirming writes the choice into the session's CardInfo, saves it through GameDbHelper,
 * refreshes the MainMenu parent and removes this screen. Whether the second button is back or
 * cancel depends on whether the session's slot was negative when the screen was built.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Canvas;
import android.graphics.Paint;
import app.net.card.CardInfo;
import app.game.GameState;
import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import game.card.General;

public final class DeckBuildScreen extends WidgetContainer {
	public DeckBuildScreen(Container parent) {
		super(parent);

		// 设置面板位置
		ImageWidget panel = new ImageWidget(null,
				R.drawable.pic_back);
		panel.setEnabled(false);
		panel.moveTo(5, 5);
		addChild(panel);

		ImageWidget panel2 = new ImageWidget(null,
				R.drawable.pic_but);
		panel2.setEnabled(false);
		panel2.moveTo(110, 5);
		addChild(panel2);

		// 创建tab按钮
		tabAll = new TabButton(null, ItemSprites.spriteAi);
		// Gap that splits the panel's leftover height evenly around four tabs: a 300-high panel
		// with 60-high tabs gives (300 - 240) / 5 = 12, so the tabs start 12, 84, 156 and 228
		// pixels down, with 12 left below.
		int y = (panel.height - (tabAll.height << 2)) / 5;
		tabAll.moveTo(panel.x + ((panel.width - tabAll.width) >> 1), panel.y
				+ y);
		addChild(tabAll);

		tabTwo = new TabButton(null, ItemSprites.spriteAj);
		tabTwo.moveTo(tabAll.x, tabAll.bottom + y);
		addChild(tabTwo);

		tabThree = new TabButton(null, ItemSprites.spriteAk);
		tabThree.moveTo(tabAll.x, tabTwo.bottom + y);
		addChild(tabThree);

		tabFour = new TabButton(null, ItemSprites.spriteAl);
		tabFour.moveTo(tabAll.x, tabThree.bottom + y);
		addChild(tabFour);

		// 创建确定取消按钮
		confirmButton = new ToggleOption(null, ItemSprites.spriteS);
		confirmButton.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);
		addChild(confirmButton);

		// Only one of backButton and cancelButton is created; the other stays null and so never
		// matches a child below.
		if (GameState.session.node.slot < 0) {
			// 创建返回按钮
			backButton = new ImageWidget(null,
					R.drawable.fanhui);
			backButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);
			addChild(backButton);
		} else {
			cancelButton = new ToggleOption(null, ItemSprites.spriteT);
			cancelButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);
			addChild(cancelButton);
		}

		// 创建卡列表
		cardGrid = new CardGridLayout(this);
		addChild(cardGrid);

		// 选中第一个面板
		selectTab(tabAll, 0);
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		// Dims the whole design area first so the screen covers whatever lies behind it.
		GameView.drawDimRect(canvas, 0, 0, GameView.getDesignWidth(),
				GameView.getDesignHeight());
		super.draw(canvas, paint);
	}

	@Override
	protected final void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);
		if (child == confirmButton) {
			// Nothing is saved without a chosen card.
			if (selectedCard == null) {
				GameView.getInstance().showMessage("");
				return;
			}

			// The general's id becomes the stored slot and is also used below as an index into
			// GameState.tactics.
			final byte slot = selectedCard.cardData.generalId;
			// The choice is written into the session's own CardInfo object; the cast further down
			// requires this screen's parent to be a MainMenu.
			final CardInfo info = GameState.session.node;
			info.slot = slot;
			// A non-negative id stores the general's maxHp times 100 in scaleX and 100 in scaleY;
			// a negative one zeroes all three values.
			if (info.slot >= 0) {
				info.scaleX = GameState.tactics[slot].maxHp * 100;
				info.scaleY = 100f;
				info.rotation = 0f;
			} else {
				info.scaleX = 0f;
				info.scaleY = 0f;
				info.rotation = 0f;
			}

			// 保存卡组信息,并显示卡组信息
			GameDbHelper.getInstance().saveGameStatus(info);
			((MainMenu) this.getParent()).refreshAll();

			this.parent.removeChild(this);
		} else if (child == cancelButton) {
			// 返回主菜单
			this.parent.removeChild(this);
		} else if (child == backButton) {
			// 返回上一级
			this.getParent().detachFromParent();
		} else if (child == tabAll) {
			// Passing the tab that is already selected does nothing, so the grid is not rebuilt.
			if (selectedTab != child) {
				selectTab(tabAll, 0);
			}
		} else if (child == tabTwo) {
			if (selectedTab != child) {
				selectTab(tabTwo, 1);
			}
		} else if (child == tabThree) {
			if (selectedTab != child) {
				selectTab(tabThree, 2);
			}
		} else if (child == tabFour) {
			if (selectedTab != child) {
				selectTab(tabFour, 3);
			}
		}
	}

	/**
	 * Resets the tab highlight and the selection before rebuilding the grid, so selectedCard never
	 * points at a removed item.
	 */
	private final void selectTab(TabButton tab, int cardType) {
		// 取消以前的选中
		if (selectedTab != null) {
			selectedTab.setChecked(false);
		}

		// 设置当前选中
		selectedTab = tab;
		selectedTab.setChecked(true);

		// 无焦点
		if (selectedCard != null) {
			selectedCard.selected5 = false;
		}
		selectedCard = null;

		// 刷新卡列表
		cardGrid.clear();
		// Each case lists, in tactics order, the generals whose kingdom equals cardType and whose
		// id is unlocked; ones found in GameState.ranking are shown disabled, which also makes
		// CardItem2 draw its extra icon.
		switch (cardType) {
		case 0:
			for (int i = 0; i < GameState.tactics.length; ++i) {
				final General g = GameState.tactics[i];
				if (g.kingdom == 0
						&& GameState.skillState.unlocked[g.generalId]) {
					CardItem2 item = new CardItem2(g);
					cardGrid.addChild(item);
					if (GameState.ranking.contains(g)) {
						item.setEnabled(false);
					}
				}
			}
			break;
		case 1:
			for (int i = 0; i < GameState.tactics.length; ++i) {
				final General g = GameState.tactics[i];
				if (g.kingdom == 1
						&& GameState.skillState.unlocked[g.generalId]) {
					CardItem2 item = new CardItem2(g);
					cardGrid.addChild(item);
					if (GameState.ranking.contains(g)) {
						item.setEnabled(false);
					}
				}
			}
			break;
		case 2:
			for (int i = 0; i < GameState.tactics.length; ++i) {
				final General g = GameState.tactics[i];
				if (g.kingdom == 2
						&& GameState.skillState.unlocked[g.generalId]) {
					CardItem2 item = new CardItem2(g);
					cardGrid.addChild(item);
					if (GameState.ranking.contains(g)) {
						item.setEnabled(false);
					}
				}
			}
			break;
		case 3:
			for (int i = 0; i < GameState.tactics.length; ++i) {
				final General g = GameState.tactics[i];
				if (g.kingdom == 3
						&& GameState.skillState.unlocked[g.generalId]) {
					CardItem2 item = new CardItem2(g);
					cardGrid.addChild(item);
					if (GameState.ranking.contains(g)) {
						item.setEnabled(false);
					}
				}
			}
			break;
		}
	}

	@Override
	public final boolean onTouch(int x, int y, int action) {
		// Children get the touch first, but true is returned whatever they did with it.
		super.onTouch(x, y, action);
		return true;
	}

	TabButton tabAll;
	TabButton tabTwo;
	TabButton tabThree;
	TabButton tabFour;

	ToggleOption confirmButton;
	ToggleOption cancelButton;
	Widget backButton;

	TabButton selectedTab;
	/**
	 * Set by CardGridLayout and cleared by selectTab; null means no card is chosen.
	 */
	CardItem2 selectedCard;

	CardGridLayout cardGrid;
}
