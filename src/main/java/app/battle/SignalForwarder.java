package app.battle;

import app.game.GameState;
import app.ui.MatchResultScreen;

import com.rentenix.manager.GameView;
import com.rentenix.manager.InputListener;

final class SignalForwarder implements InputListener {
    final Player owner;
    private final boolean enabled;

    SignalForwarder(Player owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void onInput(int key, int value) {
        // Only key 101 acts. The view is popped back to popupAd first, and then the result screen
        // is added to it.
        if (key == 101) {
            GameView.getInstance().popToScreen(GameState.popupAd);
            MatchResultScreen result = new MatchResultScreen(3, -1, GameState.players, this.enabled);
            GameState.popupAd.addChild(result);
        }
    }
}
