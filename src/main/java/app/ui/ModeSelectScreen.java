/*
 * A mode-choice dialog drawn over a background bitmap, with an option panel of checkboxes placed
 * just above it. Three buttons hand off to a further screen or lock the dialog and start a game.
 * For a game, they reset the room, pass the panel's flags and save them, then start the room
 * thread with this dialog as its TickListener. onTick later builds computer players according to
 * GameState.gameMode. Once locked, the dialog reports itself modal.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.battle.Player;
import app.game.GameState;
import app.game.room.TickListener;
import app.net.card.CardInfo;
import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;

public final class ModeSelectScreen extends DialogWidget implements TickListener
{
    private OptionPanel modePanel;
    private Widget startButton;
    private Widget tutorialButton;
    private Widget duelButton;
    private Widget backButton;
    
    /**
     * 构造函数
     */
    public ModeSelectScreen() {
        super(true);
        this.setDurations(0, 0);
        final Bitmap bmp = BitmapCache.getBitmap(2130837911);
        if (bmp != null) {
            // If the background bitmap is not loaded, the dialog keeps its default size and the
            // button layout below uses that size.
            this.setSize(bmp.getWidth(), bmp.getHeight());
        }
        this.modePanel = new OptionPanel(this);
        this.addChild(this.modePanel);
        // The dialog is shifted down by half the panel height so that the panel, which is placed
        // above it, and the dialog together stay centred.
        this.setPosition(this.posX, this.posY + (this.modePanel.height >> 1));
        (this.startButton = new ImageWidget(this, 2130837694)).moveTo(this.posX + (this.width - this.startButton.width >> 1), this.posY + 15);
        this.addChild(this.startButton);
        // The gap gives three equal spaces around two buttons. Example: width 300 and buttons 90
        // wide give a gap of 40, so the buttons sit at x = 40 and 170.
        final int gap = (this.width - (this.tutorialButton = new ImageWidget(this, 2130837510)).width * 2) / 3;
        this.tutorialButton.moveTo(this.posX + gap, this.startButton.bottom + 10);
        this.addChild(this.tutorialButton);
        (this.duelButton = new ImageWidget(this, 2130837569)).moveTo(gap + this.tutorialButton.right, this.tutorialButton.y);
        this.addChild(this.duelButton);
        (this.backButton = new ToggleOption(this, ItemSprites.spriteT)).moveTo(this.posX + (this.width - this.backButton.width >> 1), this.tutorialButton.bottom + 10);
        this.addChild(this.backButton);
        // The panel's bottom edge touches the dialog's top edge.
        this.modePanel.moveTo(this.posX + (this.width - this.modePanel.width >> 1), this.posY - this.modePanel.height);
        this.modePanel.applyDefaults(false);
    }
    
    @Override
    protected final void onChildAdded(final Widget focus, final int index) {
        super.onChildAdded(focus, index);
        if (focus == this.tutorialButton) {
            // Locking here makes isModal true for as long as the next screen is open.
            this.setLocked(true, true);
            final MainMenuScreen2 parent = new MainMenuScreen2();
            parent.owner = this;
            final OptionPanel optionPanel = parent.optionPanel;
            final OptionPanel modePanel = this.modePanel;
            // All five checkbox states are copied so the next screen starts with the same choices
            // the player made here.
            optionPanel.expansionOption.checked = modePanel.expansionOption.checked;
            optionPanel.extraOption.checked = modePanel.extraOption.checked;
            optionPanel.specialPackOption.checked = modePanel.specialPackOption.checked;
            optionPanel.tiangangPackOption.checked = modePanel.tiangangPackOption.checked;
            optionPanel.dishaPackOption.checked = modePanel.dishaPackOption.checked;
            parent.detach();
        }
        else if (focus == this.duelButton) {
            // Duel mode is refused while the session node's mana is zero or below; the dialog
            // stays unlocked.
            if (GameState.session.node.mana <= 0) {
                GameView.getInstance().showMessage("您需要有1个以上金币才能挑战对决模式");
            }else {
                this.setLocked(true, true);
                GameState.featureEnabled = true;
                GameState.gameTimer.resetRoom(1);
                // The flags go to the room, then saveSettings stores the boxes (with the saved
                // player count) so the panel opens with them next time.
                GameState.gameTimer.setSeatFlags(this.modePanel.getEnabledFlags());
                this.modePanel.saveSettings(GameState.settings.playerNums);
                GameState.gameTimer.startThread(this);
            }
        }
        else if (focus == this.startButton) {
            // Same sequence as duel mode with room type 3, but with no mana check.
            this.setLocked(true, true);
            GameState.featureEnabled = true;
            GameState.gameTimer.resetRoom(3);
            GameState.gameTimer.setSeatFlags(this.modePanel.getEnabledFlags());
            this.modePanel.saveSettings(GameState.settings.playerNums);
            GameState.gameTimer.startThread(this);
        }
        else if (focus == this.backButton) {
            this.detachFromParent();
        }
    }
    
    @Override
    protected final void onStart() {
        super.onStart();
        // The cost hint is shown for 3000 ms only while downLoadAppNums is below 3.
        if (GameState.settings.downLoadAppNums < 3) {
            GameView.getInstance().showMessageFor("对决模式需要消耗1个金币,其他模式不需要消耗金币", 3000L);
        }
    }
    
    @Override
    protected final void drawSelf(final Canvas canvas, final Paint paint) {
        // The bitmap is fetched again on every frame; if it is missing, nothing is drawn and the
        // children still draw.
        final Bitmap bitmap = BitmapCache.getBitmap(2130837911);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, this.posX, this.posY, paint);
        }
    }
    
    @Override
    public final void onTick() {
        // Only modes 1 and 3 build a game; any other value does nothing.
        switch (GameState.gameMode) {
            case 1: {
                GameState.session.setHero(-1);
                // Mode 1 creates a single computer player; mode 3 below creates three.
                new Player(false).startComputerGame(-1);
                GameState.session.setLoading(false);
                // Passes the event key and the mode number to com.umeng.a.a_2.a.
                com.umeng.a.a_2.a(GameActivity.getInstance(), "gameModel", String.valueOf(1));
                // Under the same downLoadAppNums < 3 condition as the hint in onStart, the node's
                // energy is set to -1, stored through GameDbHelper, and a cost message is shown.
                if(GameState.settings.downLoadAppNums < 3){
                	
                	CardInfo cardInfo = GameState.session.node;
                	cardInfo.energy = -1;
                	GameDbHelper.getInstance().saveGameStatus(cardInfo);

                	GameView.getInstance().showMessage("消耗1个金币");
                }
                break;
            }
            default:
                break;
            case 3: {
                GameState.session.setHero(-1);
                for (int loop = 0; loop < 3; ++loop) {
                    new Player(false).startComputerGame(-1);
                }
                GameState.session.setLoading(false);
                com.umeng.a.a_2.a(GameActivity.getInstance(), "gameModel", String.valueOf(3));
                break;
            }
        }
    }
    
    @Override
    public final boolean isModal() {
        // Modal only after a button has locked the dialog, so touches are held while a game starts
        // or the tutorial screen is open.
        return this.locked;
    }
}
