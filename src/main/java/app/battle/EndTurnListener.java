/*
 * On any dialog event, whatever its id, pops the view stack to level 1, casts that screen to
 * MainMenu and refreshes it.
 */
package app.battle;

import com.rentenix.manager.DialogListener;
import com.rentenix.manager.GameView;

import app.ui.MainMenu;

final class EndTurnListener implements DialogListener{
	final Player owner;
	EndTurnListener(Player player) {
		this.owner = player;
	}

	@Override
	public final void onEvent(final int eventId,final int param) {
		MainMenu menu=(MainMenu) GameView.getInstance().popToLevel(1);
		menu.refreshAll();
	}

}
