/*
 * A shop bar that lays out a free button, a coin button and an extra icon evenly over a background
 * image, and reacts to each child. For the free button it checks the deck for a qualifying card,
 * for the coin button it checks mana, and for the extra icon it disables the icon and tells the
 * session to wait for other players.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

import app.game.GameState;
import app.slots.Inventory;
import app.battle.Player;

////////////////////////////////////////////////////////////////////////////////////////////////////
//极限卡购买
////////////////////////////////////////////////////////////////////////////////////////////////////
public final class ItemShopPanel extends WidgetContainer {
	//面板
	public ImageWidget panel = new ImageWidget(null, R.drawable.bg_north);
	//按钮
	public ToggleOption freeButton, coinButton;
	public ImageWidget extraIcon;
	
	//创建ItemShopPanel
	public ItemShopPanel(final Container parent) {
		super(parent);
		
		// The background is disabled, and its size becomes the bar's size.
		panel.setEnabled(false);
		addChild(panel);
		
		width = panel.width;
		height = panel.height;
		
		freeButton = new ToggleOption(null, ItemSprites.freeButtonSheet);
		addChild(freeButton);
		
		coinButton = new ToggleOption(null, ItemSprites.coinButtonSheet);
		addChild(coinButton);
		
		extraIcon = new ImageWidget(null, R.drawable.still_more);
		addChild(extraIcon);
	}
	
	@Override
	public final void moveTo(final int x, final int y) {
		super.moveTo(x, y);
		panel.moveTo(x, y);
		
		// Splits the free space into four equal gaps around three slots, each as wide as
		// freeButton; for example width 300 and button width 60 give (300-180)>>2 = 30.
		final int gap = (width - (freeButton.width * 3)) >> 2;
		// Subtraction binds tighter than the shift, so this is (height - buttonHeight)/2 + y,
		// which centres the buttons vertically.
		final int buttonY = (height - freeButton.height >> 1) + y;
		
		freeButton.moveTo(x + gap, buttonY);
		coinButton.moveTo(freeButton.right + gap, buttonY);
		// The extra icon sits one pixel lower than the buttons.
		extraIcon.moveTo(coinButton.right + gap, buttonY + 1);
	}
	
	//重载过的子控件插入默认处理方法
	@Override
	protected final void onChildInserted(final Widget child, final int index) {
		super.onChildInserted(child, index);
		if (child == extraIcon) {
			// Disabling the icon first means later events for it are not handled while the request
			// is pending.
			extraIcon.setEnabled(false);
			//发送请求
			GameState.session.waitForOtherPlayers();
		} else if (child == freeButton) {
			Inventory deckState = GameState.deckState;
			int i;
			// Walks the generals from last to first and stops at the first one whose kind is 0 and
			// whose deck count is positive; deckState.counts must be at least as long as generals.
			for (i = GameState.generals.length - 1; i >= 0; --i) {
				if (GameState.generals[i].kind == 0) {
					if (deckState.counts[i] > 0) {
						break;
					}
				}
			}
			
			// The index stays at -1 only when no such card was found, and then the message says
			// the player has no limit card.
			if (i >= 0) {
				GameState.popupAd.rewardPanel.show();
			} else {
				GameView.getInstance().showMessage("您没有极限卡,不能使用该功能");
			}
		} else {
			// Any child other than extraIcon and freeButton lands here. It sends command 228 with
			// the session's kind only when mana is above zero; otherwise it shows a message that
			// at least one coin is needed.
			if (GameState.session.node.mana > 0) {
				final Player session = GameState.session;
				session.sendCommand(228, session.kind);
			} else {
				GameView.getInstance().showMessage("您需要1个以上金币才能使用该功能");
			}
		}
	}
}
