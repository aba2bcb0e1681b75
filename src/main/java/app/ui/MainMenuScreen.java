/*
 * A full-screen pause menu. It lays out three image buttons in a centred row, with a fourth button
 * above the middle one. Widgets passed to onChildAdded are routed to actions: close the menu, open
 * another screen, or ask for exit confirmation. The exit confirmation comes back through onEvent.
 * Opening the menu pauses the game, and in mode 2 closing it may resume play.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import com.rentenix.manager.DialogListener;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;

/**
 * The mode field is set by the constructor. Mode 1 makes a confirmed exit go home instead of to
 * battle. Mode 2 lets onEnd resume the game.
 */
public final class MainMenuScreen extends DialogWidget implements DialogListener
{
    private Widget exitButton;
    int mode;
    private Widget rulesButton;
    private Widget settingsButton;
    private Widget startButton;
    
    public MainMenuScreen(final int mode) {
        super(false);
        // Zero durations make the menu appear and vanish without a transition.
        this.setDurations(0, 0);
        this.mode = mode;
        final int gameWidth = GameView.getDesignWidth();
        final int gameHeight = GameView.getDesignHeight();
        this.setSize(gameWidth, gameHeight);
        this.startButton = new ImageWidget(this, 2130837628);
        // Shift binds looser than subtraction, so this is (width - 3 buttons) / 4. That gives four
        // equal gaps around three buttons of the start button's width. Example: width 480 and
        // buttons 100 wide give a gap of 45, so the buttons sit at x = 45, 190 and 335.
        final int gap = gameWidth - this.startButton.width * 3 >> 2;
        this.startButton.moveTo(gap, gameHeight - this.startButton.height >> 1);
        this.addChild(this.startButton);
        (this.rulesButton = new ImageWidget(this, 2130837925)).moveTo(this.startButton.right + gap, this.startButton.y);
        this.addChild(this.rulesButton);
        (this.exitButton = new ImageWidget(this, 2130837847)).moveTo(gap + this.rulesButton.right, this.startButton.y);
        this.addChild(this.exitButton);
        (this.settingsButton = new ImageWidget(this, 2130837923)).moveTo(this.rulesButton.x, this.rulesButton.y - 32 - this.rulesButton.height);
        this.addChild(this.settingsButton);
    }

    @Override
    public final void onEvent(final int dialogId, final int button) {
        // Only dialog id 1 (the exit confirmation shown below) with button 1 acts; any other reply
        // is ignored.
        if (dialogId == 1 && button == 1) {
            if (this.mode == 1) {
                GameState.session.goHome();
            }
            else {
                GameState.session.goBattle();
            }
        }
    }
    
    @Override
    protected final void onChildAdded(final Widget focus, final int index) {
        super.onChildAdded(focus, index);
        if (focus == this.startButton) {
            this.detachFromParent();
        }
        else if (focus == this.rulesButton) {
            new OptionsScreen().detach();
        }
        else if (focus == this.exitButton) {
            // This menu is passed as the listener with dialog id 1, so the answer arrives in
            // onEvent.
            MessageDialog.getInstance().show(this, 1, "\u9000\u51fa\u6e38\u620f?");
        }
        else if (focus == this.settingsButton) {
            new CardCollectionScreen().detach();
        }
    }
    
    @Override
    protected final void onStart() {
        super.onStart();
        GameState.pauseGame();
    }
    
    @Override
    protected final void drawSelf(final Canvas canvas, final Paint paint) {
    }
    
    @Override
    protected final void onEnd() {
        super.onEnd();
        // Resuming needs mode 2, a non-null popupAd and a hidden turnPanel; otherwise the game
        // stays paused.
        if (this.mode == 2) {
            if (GameState.popupAd != null && !GameState.popupAd.turnPanel.visible) {
                GameState.resumeGame();
            }
        }
    }
}
