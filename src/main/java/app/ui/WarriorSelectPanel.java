/*
 * Sizes itself to the fanjian bitmap and shows it as a non-clickable background at the dialog
 * origin. It lays out seatIcons frames 0 to 3 in a row as four choice slots. A click on a slot
 * passes the guards (resume if paused, ignore once ready, refuse under auto-play), hides
 * popupAd.buffPanel and passes the slot index, 0 to 3, to Player.sendCommand.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;

import app.battle.Player;
import app.game.GameState;

/**
 * 四选一的选择面板。
 * 玩家点击四个槽位中的一个，发送 112 命令。
 */
public final class WarriorSelectPanel extends ModalDialog {

    /** 槽位 (4个) */
    private IndexedSprite[] warriorSlots;

    private Widget confirmButton;

    public WarriorSelectPanel(Container parent, Rect bounds) {
        super(parent, bounds);
        
        Bitmap confirmBitmap = BitmapCache.getBitmap(R.drawable.fanjian);
        if (confirmBitmap != null) {
            super.setSize(confirmBitmap.getWidth(), confirmBitmap.getHeight());
        }
        
        confirmButton = new ImageWidget(null, R.drawable.fanjian);
        confirmButton.setEnabled(false);
        confirmButton.moveTo(x, y);
        addChild(confirmButton);

        // Selection slots — four choices
        warriorSlots = new IndexedSprite[4];
        int slotWidth = ItemSprites.seatIcons.cols;
        int startY = y + 40;
        // Splits the width left after four slots into five equal gaps. Width 300 and slots 50 wide
        // give a gap of 20, so the slots start at x + 20, 90, 160 and 230.
        int startX = x + ((width - (slotWidth << 2)) / 5);
        for (int i = 0; i < 4; i++) {
            IndexedSprite slot = new IndexedSprite(null, ItemSprites.seatIcons);
            slot.setIndex(i);
            slot.moveTo(startX, startY);
            startX += slotWidth + ((width - (slotWidth << 2)) / 5);
            addChild(slot);
            warriorSlots[i] = slot;
        }
    }

	@Override
    protected final void onChildInserted(Widget child, int sender) {
        super.onChildInserted(child, sender);

        // 槽位点击 → 发送命令 112
        for (byte i = 0; i < 4; i++)
        {
            if (child == warriorSlots[i])
            {
                if (GameState.paused) {
                    GameState.resumeGame();
                }
                
                // Once GameState.ready is set, a click on a slot does nothing more than end the
                // loop.
                if (!GameState.ready)
                {
                    if (GameState.session.autoPlay) {
                        GameState.popupAd.showMessage("请先取消托管", false);
                    } else {
                        Player player = GameState.session;
                        GameState.popupAd.buffPanel.hide();
                        player.sendCommand(112, i);
                    }
                }
                // Stops at the first matching slot, whether or not the command was sent.
                break;
            }
        }
    }
}
