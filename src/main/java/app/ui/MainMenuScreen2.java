/*
 * Lets the player choose a player count from 2 to 8 and pick content packs before starting a local
 * game. After construction, pageCount changes only through onOffsetChanged, and the label shows
 * it. The step buttons move the slider, and OptionPanel holds the pack checkboxes above the
 * dialog. Confirm locks the dialog, configures GameState.gameTimer with the pack flags, starts its
 * thread with this dialog as listener, and saves the settings. onTick then seats the local player
 * and computer players. Cancel detaches the dialog and unlocks owner.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Widget;

import app.battle.Player;
import app.game.room.TickListener;
import app.game.GameState;

public final class MainMenuScreen2 extends DialogWidget
    implements TickListener, OffsetListener {

    /** 人数 */
    protected int pageCount;

    /** 选项板 */
    protected OptionPanel optionPanel;

    /** 人数显示 */
    protected TextWidget pageLabel;

    /** 人数选择器 */
    protected Slider pageSelector;
    
    /** 减少按钮 */
    protected ImageWidget decrementButton;
    
    /** 增加按钮 */
    protected ImageWidget incrementButton;

    /** 确定按钮 */
    protected ToggleOption leftSlot;

    /** 取消按钮 */
    protected ToggleOption rightSlot;

    /** The mode picker that opened this dialog; cancel gives control back to it. */
    ModeSelectScreen owner;

    /**
     * Size comes from the background bitmap. If that bitmap is not available, the size stays as
     * the superclass set it.
     */
    public MainMenuScreen2() {
        super(true);
        super.setDurations(0, 0);
        
        Bitmap bitmap = BitmapCache.getBitmap(R.drawable.xuanrenshukuang);
        if (bitmap != null) {
            super.setSize(bitmap.getWidth(), bitmap.getHeight());
        }
        
        optionPanel = new OptionPanel(this);
        addChild(optionPanel);
        // Moves the dialog down by half the option panel's height. The panel is placed later so
        // that its bottom meets the dialog's top edge at posY.
        setPosition(posX, posY + (optionPanel.height >> 1));
        pageCount = GameState.settings.playerNums;
        TextWidget titleLabel = new TextWidget(this, "您希望进行几人游戏?",
            -1, -1, TextStyle.forSize(14));
        // Centres horizontally; subtraction binds before >>, so this is (width - label width) / 2.
        // With width 300 and a label 120 wide, x = posX + 90.
        titleLabel.moveTo(posX + (width - titleLabel.width >> 1), posY + 17);
        titleLabel.setEnabled(false);
        addChild(titleLabel);
        
        pageLabel = new TextWidget(this,
            String.valueOf(pageCount), -1, -1, TextStyle.forSize(12));
        pageLabel.moveTo(posX + (width - pageLabel.width >> 1), posY + 45);
        pageLabel.setEnabled(false);
        addChild(pageLabel);
        
        pageSelector = new Slider(this, R.drawable.huadongcao);
        pageSelector.setListener(-1, this);
        // The range 2 to 8 matches the bounds that the step buttons check in onChildAdded.
        pageSelector.setRange(2, 8);
        pageSelector.moveTo(posX + (width - pageSelector.width >> 1), posY + 67);
        pageSelector.setValue(pageCount);
        addChild(pageSelector);
        
        decrementButton = new DecrementButton(this, this);
        decrementButton.moveTo(posX + 18, posY + 68);
        addChild(decrementButton);
        
        incrementButton = new IncrementButton(this, this);
        incrementButton.moveTo(right - incrementButton.width - 18, posY + 68);
        addChild(incrementButton);
        
        leftSlot = new ToggleOption(this, ItemSprites.confirmButtonSprite);
        // Splits the leftover width into three equal gaps around the two buttons. Width 300 and
        // buttons 80 wide give space 46, so confirm starts at posX + 46 and cancel ends 46 pixels
        // before right.
        int space = (width - (leftSlot.width << 1)) / 3;
        addChild(leftSlot);
        leftSlot.moveTo(posX + space, bottom - leftSlot.height - 25);
        rightSlot = new ToggleOption(this, ItemSprites.cancelButtonSprite);
        addChild(rightSlot);
        rightSlot.moveTo(right - rightSlot.width - space, bottom - rightSlot.height - 25);
        
        optionPanel.moveTo(posX + (width - optionPanel.width >> 1), posY - optionPanel.height);
        // Passing false loads the saved pack choices instead of clearing them.
        optionPanel.applyDefaults(false);
    }

    /**
     * Slider callback. The index argument is not used; the count and label both follow the new
     * value.
     */
    @Override
    public final void onOffsetChanged(int index, int value) {
        pageCount = value;
        pageLabel.setText(String.valueOf(value));
    }

    @Override
    protected final void onChildAdded(Widget w, int index) {
        super.onChildAdded(w, index);
        if (w == leftSlot) {
            super.setLocked(true, true);
            GameState.featureEnabled = true;
            // Index 1 of these flags is the expansion checkbox, per OptionPanel.getEnabledFlags.
            // The same array goes to the timer and decides the tag sent below.
            boolean[] settings = optionPanel.getEnabledFlags();
            
            GameState.gameTimer.resetRoom(0);
            GameState.gameTimer.setSeatFlags(settings);
            // This dialog is passed as the TickListener; onTick below is where the players are
            // seated.
            GameState.gameTimer.startThread(this);
            // The saved count and flags become the starting values the next time this dialog is
            // built.
            optionPanel.saveSettings(pageCount);
            // The calls below pass, as text under the keys shown: the player count, then a tag
            // chosen by the expansion flag, then mode 0.
            com.umeng.a.a_2.a(GameActivity.getInstance(), "oneModel", String.valueOf(pageCount));
            if (settings[1]) {
            	com.umeng.a.a_2.a(GameActivity.getInstance(), "oneModel", "use_expackage");
            } else {
            	com.umeng.a.a_2.a(GameActivity.getInstance(), "oneModel", "not_use_expackage");
            }
            com.umeng.a.a_2.a(GameActivity.getInstance(), "gameModel", String.valueOf(0));
        } else if (w == rightSlot) {
            showOptions();
        } else if (w == decrementButton) {
            // The bounds repeat the slider's range. The new value goes to the slider, not straight
            // into pageCount.
            if (pageCount > 2) {
                pageSelector.setValue(pageCount - 1);
            }
        } else if ((w == incrementButton) && (pageCount < 8)) {
            pageSelector.setValue(pageCount + 1);
        }
    }
    
    @Override
    protected final void drawSelf(Canvas c, Paint p) {
        Bitmap bitmap = BitmapCache.getBitmap(R.drawable.xuanrenshukuang);
        if (bitmap != null) {
	        c.drawBitmap(bitmap, posX, posY, p);
        }
    }

    /** 本方入局后，其余座位由电脑玩家填满。 */
    @Override
    public final void onTick() {
        // Example: a pageCount of 5 creates four computer players after the local one enters. The
        // default action is sent only after all seats are filled.
        GameState.session.enterGame(-1);
        for (int i = 1; i < pageCount; i++) {
            new Player(false).startComputerGame(-1);
		}
        GameState.session.sendDefaultAction(false);
    }

    /**
     * Cancel: closes this dialog and unlocks the mode picker below, which locked itself and
     * disabled its buttons when it opened this one.
     */
    private final void showOptions() {
        detachFromParent();
        // owner may be null, in which case only the detach happens. Otherwise each of its children
        // is re-enabled, from last to first.
        if (owner != null) {
            owner.setLocked(false, false);
            for (int i = owner.getChildCount() - 1; i >= 0; i--) {
                owner.getChild(i).setEnabled(true);
            }
        }
    }

    /**
     * Returns the locked field, so the dialog counts as modal only while it is locked, as it is
     * after confirm.
     */
    @Override
    public final boolean isModal() {
        return locked;
    }
    
}
