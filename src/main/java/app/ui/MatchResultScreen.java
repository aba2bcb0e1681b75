/*
 * A full-screen result table built in the constructor: one text row per BattleUnit, 19 pixels
 * apart from y 104, with cells centred on five fixed column positions. The first argument picks
 * which columns appear, GameState.featureEnabled picks the buttons, and a level-up adds a locking
 * overlay, an effect and a toast whose outcome comes back through onAction. Button handling sits
 * in onChildAdded, which disables all children before acting; both exits detach the screen and
 * turn background music on. isModal takes the same exit as the menu or OK button and returns true.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import app.slots.BattleUnit;
import app.util.SoundPlayer;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.ActionListener;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Toast2;
import com.rentenix.manager.Widget;

public final class MatchResultScreen extends Container implements ActionListener {
    private static final TextStyle font = TextStyle.forSize(14);
    private final Widget continueButton;
    private final Widget menuButton;
    private final Widget okButton;
    private FillRect overlay3;

    public MatchResultScreen(int i, int i2, BattleUnit[] battleUnitArr, boolean levelUp) {
        super(true, false);
        int designWidth = GameView.getDesignWidth();
        int designHeight = GameView.getDesignHeight();
        // All three buttons are created up front; clearChildren then empties the container, and
        // only the pair or the single button for the current setting is added at the end.
        this.continueButton = new ImageWidget(this, 2130837558);
        // Continue and menu sit either side of a 20-pixel gap at the centre; e.g. design width 800
        // puts continue's right edge at 390 and menu's left edge at 410, while OK is centred
        // alone.
        this.continueButton.moveTo(((designWidth - 20) >> 1) - this.continueButton.width, 253);
        this.menuButton = new ImageWidget(this, 2130837845);
        this.menuButton.moveTo((designWidth + 20) >> 1, 253);
        this.okButton = new ImageWidget(this, 2130837627);
        this.okButton.moveTo((designWidth - this.okButton.width) >> 1, 253);
        clearChildren();
        // Centre x of the five columns: unit name, script name, role name, move cost, result text.
        int[] iArr = {115, 206, 265, 327, 391};
        int i3 = 104;
        for (int i4 = 0; i4 < battleUnitArr.length; i4++) {
            BattleUnit battleUnit = battleUnitArr[i4];
            // The local session unit's row gets a different colour value from every other row.
            int i5 = battleUnit == GameState.session ? -8094 : -1;
            TextWidget textWidget = new TextWidget(this, battleUnit.node.name, -1, i5, font);
            // Each cell is centred on its column x and row y by subtracting half its width and
            // height.
            textWidget.moveTo(iArr[0] - (textWidget.width >> 1), i3 - (textWidget.height >> 1));
            textWidget.setEnabled(false);
            addChild(textWidget);
            // Script and role cells are skipped when the unit has no script or a negative
            // ownerIndex, which indexes GameState.roleNames.
            if (battleUnit.script != null) {
                TextWidget textWidget2 = new TextWidget(this, battleUnit.script.name, -1, i5, font);
                textWidget2.moveTo(iArr[1] - (textWidget2.width >> 1), i3 - (textWidget2.height >> 1));
                textWidget2.setEnabled(false);
                addChild(textWidget2);
            }
            if (battleUnit.ownerIndex >= 0) {
                TextWidget textWidget3 = new TextWidget(this, GameState.roleNames[battleUnit.ownerIndex], -1, i5, font);
                textWidget3.moveTo(iArr[2] - (textWidget3.width >> 1), i3 - (textWidget3.height >> 1));
                textWidget3.setEnabled(false);
                addChild(textWidget3);
            }
            // Mode 0 shows cost and a win or lose word from isSummoned for every unit; mode 1
            // shows them only for units whose kind equals i2; mode 3 shows cost and a draw word; 2
            // and any other value add no further cells.
            if (i == 0) {
                TextWidget textWidget4 = new TextWidget(this, String.valueOf(battleUnit.moveCost), -1, i5, font);
                textWidget4.moveTo(iArr[3] - (textWidget4.width >> 1), i3 - (textWidget4.height >> 1));
                textWidget4.setEnabled(false);
                addChild(textWidget4);
                TextWidget textWidget5 = new TextWidget(this, battleUnit.isSummoned ? "赢" : "输", -1, i5, font);
                textWidget5.moveTo(iArr[4] - (textWidget5.width >> 1), i3 - (textWidget5.height >> 1));
                textWidget5.setEnabled(false);
                addChild(textWidget5);
            } else if (i == 1) {
                if (battleUnit.kind == i2) {
                    TextWidget textWidget6 = new TextWidget(this, String.valueOf(battleUnit.moveCost), -1, i5, font);
                    textWidget6.moveTo(iArr[3] - (textWidget6.width >> 1), i3 - (textWidget6.height >> 1));
                    textWidget6.setEnabled(false);
                    addChild(textWidget6);
                }
                if (battleUnit.kind == i2) {
                    TextWidget textWidget7 = new TextWidget(this, battleUnit.isSummoned ? "赢" : "输", -1, i5, font);
                    textWidget7.moveTo(iArr[4] - (textWidget7.width >> 1), i3 - (textWidget7.height >> 1));
                    textWidget7.setEnabled(false);
                    addChild(textWidget7);
                }
            } else if (i == 2) {
            } else {
                if (i == 3) {
                    TextWidget textWidget8 = new TextWidget(this, String.valueOf(battleUnit.moveCost), -1, i5, font);
                    textWidget8.moveTo(iArr[3] - (textWidget8.width >> 1), i3 - (textWidget8.height >> 1));
                    textWidget8.setEnabled(false);
                    addChild(textWidget8);
                    TextWidget textWidget9 = new TextWidget(this, "平局", -1, i5, font);
                    textWidget9.moveTo(iArr[4] - (textWidget9.width >> 1), i3 - (textWidget9.height >> 1));
                    textWidget9.setEnabled(false);
                    addChild(textWidget9);
                }
            }
            // With this step the fifth unit's row is centred at y 104 + 4 * 19 = 180.
            i3 += 19;
        }
        if (GameState.featureEnabled) {
            addChild(this.continueButton);
            addChild(this.menuButton);
        } else {
            addChild(this.okButton);
        }
        // On level-up the screen is locked and covered by a full-size overlay, a centred effect
        // plays, and a toast names the new level. The overlay stays until onAction(2) unlocks the
        // screen and hides it.
        if (levelUp) {
            setLocked(true, false);
            this.overlay3 = new FillRect(this, designWidth, designHeight);
            this.overlay3.moveTo(0, 0);
            addChild(this.overlay3);
            EffectLayer effectLayer = new EffectLayer(this);
            addChild(effectLayer);
            effectLayer.addCenteredEffect();
            // The session node's count is shown as the new level.
            int level = GameState.session.node.count;
            // This screen is the toast's listener, so the toast's outcome comes back through
            // onAction.
            Toast2 toast2 = new Toast2(this, TextStyle.forSize(TextStyle.smallTextSize), this);
            toast2.setLayer(1);
            toast2.setText("您已升到第" + level + "级");
            toast2.moveTo((designWidth - toast2.width) >> 1, (designHeight >> 1) + 40);
            toast2.setVisible(true);
            addChild(toast2);
            // From level 10 upward the level is also passed as a string with the key levelUp and
            // the activity to a static call.
            if (level >= 10) {
                com.umeng.a.a_2.a(GameActivity.getInstance(), "levelUp", String.valueOf(level));
            }
        }
        // Mode 0 adds the current win streak (node.duration) and, when capacity is positive, the
        // draws still available today; mode 3 shows only the count; other modes show nothing.
        if (GameState.session.luckyDraws > 0) {
            if (GameState.gameMode == 0) {
                String str = "您目前为" + GameState.session.node.duration + "连胜,恭喜您获得" + GameState.session.luckyDraws + "支幸运签!";
                if (GameState.session.node.capacity > 0) {
                    str = String.valueOf(str) + "（本日还可获得" + GameState.session.node.capacity + "支幸运签）";
                }
                GameView.getInstance().showMessageFor(str, 4000L);
            } else if (GameState.gameMode == 3) {
                GameView.getInstance().showMessageFor("恭喜您获得" + GameState.session.luckyDraws + "支幸运签!", 4000L);
            }
        }
    }

    /**
     * Used when featureEnabled is set; unlike closeResult it also stops the shared game timer.
     */
    private final void returnToMenu() {
        detachFromParent();
        GameState.gameTimer.stopTimer();
        SoundPlayer.getInstance().setBgmEnabled(true);
    }

    private final void closeResult() {
        detachFromParent();
        SoundPlayer.getInstance().setBgmEnabled(true);
    }

    @Override
    public final void onAction(int i) {
        // Action 1 adds a second toast naming the title for the new level; the index is count - 1,
        // so level 1 reads rankTitles[0] and count must be at least 1.
        if (i == 1) {
            int designWidth = GameView.getDesignWidth();
            int designHeight = GameView.getDesignHeight();
            Toast2 toast2 = new Toast2(this, TextStyle.forSize(TextStyle.smallTextSize), this);
            toast2.setLayer(2);
            toast2.setText("您已获得\"" + GameState.rankTitles[GameState.session.node.count - 1] + "\"称号");
            toast2.moveTo((designWidth - toast2.width) >> 1, (designHeight >> 1) + 40);
            toast2.setVisible(true);
            addChild(toast2);
        } else if (i == 2) {
            setLocked(false, false);
            if (this.overlay3 != null) {
                this.overlay3.setVisible(false);
            }
        }
    }

    @Override
    protected final void onChildAdded(Widget widget, int i) {
        super.onChildAdded(widget, i);
        // Every child, the buttons included, is disabled before the pressed button is handled.
        for (int childCount = getChildCount() - 1; childCount >= 0; childCount--) {
            getChild(childCount).setEnabled(false);
        }
        // Continue sends the session's default action with false and turns music on but leaves
        // this screen attached.
        if (widget == this.continueButton) {
            GameState.session.sendDefaultAction(false);
            SoundPlayer.getInstance().setBgmEnabled(true);
        } else if (widget == this.menuButton) {
            returnToMenu();
        } else if (widget == this.okButton) {
            closeResult();
        }
    }

    @Override
    protected final void drawSelf(Canvas canvas, Paint paint) {
        Bitmap bitmap = BitmapCache.getBitmap(2130837928);
        // Nothing is drawn when getBitmap returns null.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        }
    }

    @Override
    public final boolean isModal() {
        if (GameState.featureEnabled) {
            returnToMenu();
        } else {
            closeResult();
        }
        return true;
    }
}
