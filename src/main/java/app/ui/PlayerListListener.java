/*
 * Container for the player list's Tooltip entries; each inserted entry hides the battle screen's
 * target panel and sends command 263, with the entry's kind as a byte, through the local session.
 */
package app.ui;

import app.battle.Player;
import app.game.GameState;
import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class PlayerListListener extends WidgetContainer {
	final PlayerListPanel owner;
	
	PlayerListListener(PlayerListPanel owner, Container parent) {
		super(parent);
		this.owner = owner;
	}
	
	@Override
	public final void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);
		final Tooltip menuItem = (Tooltip)child;
		final Player player = GameState.session;
		final int kind = menuItem.kind;
		GameState.popupAd.targetPanel.hide();
		player.sendCommand(263, (byte)kind);
	}
}
