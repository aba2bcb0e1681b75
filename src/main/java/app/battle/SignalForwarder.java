package app.battle;

import app.game.GameState;
import app.ui.MatchResultScreen;

import com.rentenix.manager.GameView;
import com.rentenix.manager.DialogListener;

final class SignalForwarder implements DialogListener {
    final Player owner;
    private final boolean enabled;

    SignalForwarder(Player owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void onEvent(int key, int value) {
        // Only key 101 acts. The view is popped back to popupAd first, and then the result screen
        // replaces it.
        if (key == 101) {
            GameView.getInstance().popToScreen(GameState.popupAd);
            MatchResultScreen result = new MatchResultScreen(3, -1, GameState.players, this.enabled);
            GameState.popupAd.attachTo(result);
        }
    }
}
