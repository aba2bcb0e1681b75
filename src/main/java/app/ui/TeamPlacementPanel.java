/*
 * Runs the step where the player chooses a general. showSelection rebuilds the dialog with seat
 * markers, an empty unit list, a hidden info panel and both buttons disabled. placeTeam then fills
 * the list with candidates from GameState.tactics and enables confirm. UnitListView highlights the
 * clicked candidate and shows its details in unitInfo. Confirm sends command 19 with the player's
 * kind and the chosen general. showSelection clears unitList, so it has to run before placeTeam,
 * not after.
 */
package app.ui;

import android.graphics.Rect;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

import app.battle.Player;
import game.card.General;
import app.game.GameState;
import app.net.Packet;

/**
 * 选将面板
 */
public final class TeamPlacementPanel extends ModalDialog {

    /**
     * Children are only created here. showSelection adds them, after clearing, each time it runs.
     */
    public TeamPlacementPanel(Container parent, Rect bounds) {
        super(parent, bounds);
        unitList = new UnitListView(this);
        unitInfo = new DialogPanel();
        leftButton = new ToggleOption(parent, ItemSprites.cancelButtonSprite);
        leftButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);
        rightButton = new ToggleOption(parent, ItemSprites.confirmButtonSprite);
        rightButton.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);
    }

    WidgetContainer unitList;

    /** 选中武将的信息 */
    DialogPanel unitInfo;

    ToggleOption leftButton;

    /** 确定按钮 */
    ToggleOption rightButton;
    
    /**
     * Three ids give one row. Any other length is laid out as three on top and two below, reading
     * ids[0] to ids[4], so it needs at least five entries. Each candidate starts at full hp taken
     * from its General's maxHp.
     */
    public final void placeTeam(byte[] ids) {
        rightButton.setEnabled(true);
        if (ids.length == 3)
        {
            // Example with a 480×320 design size: j = (320 - 47) >> 1 = 136 and k = (480 - 283) >>
            // 1 = 98, so the units sit at x 98, 199 and 300.
            int i = GameView.getDesignWidth();
            int j = GameView.getDesignHeight() - 47 >> 1;
            int k = i - 243 - 40 >> 1;
            for (int l = 0; l < ids.length; l++)
            {
                int unitIndex = ids[l];
                General card = GameState.tactics[unitIndex];
                BattleUnit unit = new BattleUnit(unitIndex, card.maxHp, card.maxHp);
                unitList.addChild(unit);
                unit.moveTo(k, j);
                k += 101;
            }

        }
        else
        {
            int i = GameView.getDesignWidth();
            // With 480×320: the first row has j = (320 - 114) >> 1 = 103, at x 98, 199 and 300.
            // The second row has j = 170 and k = (480 - 182) >> 1 = 149, at x 149 and 250.
            int j = GameView.getDesignHeight() - 94 - 20 >> 1;
            int k = i - 243 - 40 >> 1;
            for (int l = 0; l < 3; l++)
            {
                int unitIndex = ids[l];
                General card = GameState.tactics[unitIndex];
                BattleUnit unit = new BattleUnit(unitIndex, card.maxHp, card.maxHp);
                unitList.addChild(unit);
                unit.moveTo(k, j);
                k += 101;
            }

            j += 67;
            k = i - 162 - 20 >> 1;
            for (int i1 = 3; i1 < 5; i1++)
            {
                int unitIndex = ids[i1];
                General card = GameState.tactics[unitIndex];
                BattleUnit unit = new BattleUnit(unitIndex, card.maxHp, card.maxHp);
                unitList.addChild(unit);
                unit.moveTo(k, j);
                k += 101;
            }

        }
    }

    @Override
	public final void onChildInserted(Widget w, int index) {
        super.onChildInserted(w, index);
        if (GameState.paused) {
            GameState.resumeGame();
        }
        
        // Auto-play blocks every button here, and only rightButton has a branch.
        if (GameState.session.autoPlay) {
            GameState.popupAd.showMessage("请先取消托管", false);
        } else if (w == rightButton) {
            int i = 0;
            // Scans from the last unit and stops at the first highlighted one; only that one unit
            // is sent.
            for (int j = unitList.getChildCount() - 1; j >= 0; j--)
            {
                BattleUnit unit = (BattleUnit) unitList.getChild(j);
                if (unit.highlighted)
                {
                    i = 1;
                    rightButton.setEnabled(false);
                    unitInfo.setVisible(false);
                    Player player = GameState.session;
                    byte generalId = unit.data.generalId;
                    player.selectingGeneral = false;
                    MessageToast.getInstance().showFor("等待其他玩家选择武将", -1L);
                    // 命令 19: 本方编号 + 所选武将
                    Packet packet = new Packet(10, player.channel, 5);
                    // Writes two bytes at packet.offset, which advances after each: the player's
                    // kind, then the general id. packet.data then goes out as command 19.
                    packet.data[packet.offset++] = player.kind;
                    packet.data[packet.offset++] = generalId;
                    player.sendPacket((byte) 19, packet.data);
                    break;
                }
            }

            // With no highlighted unit, the player is asked to choose a general and nothing is
            // sent.
            if (i == 0) {
                GameState.popupAd.showMessage("请选择武将", false);
            }
        }
    }

    public final void showSelection(int index) {
        clear();
        // A negative index skips the markers. With heroIndex 0, only a role icon (frame 0) marks
        // units[index]. Otherwise a seat mark goes on units[index] and a role icon with frame
        // heroIndex goes on statusPanel.
        if (index >= 0) {
            if (GameState.session.heroIndex == 0) {
                SelectableSlot slot1 = GameState.popupAd.units[index];
                IndexedSprite seat = new IndexedSprite(null, ItemSprites.roleIcons);
                seat.setIndex(0);
                int x = slot1.contentX;
                int y = slot1.contentY;
                seat.moveTo(x, y);
                seat.setEnabled(false);
                addChild(seat);
            } else {
                SelectableSlot slot1 = GameState.popupAd.units[index];
                IndexedSprite seat = new IndexedSprite(null, ItemSprites.seatMarkIcons);
                seat.setIndex(0);
                seat.moveTo(slot1.contentX, slot1.contentY);
                seat.setEnabled(false);
                addChild(seat);

                SelectableSlot slot2 = GameState.popupAd.statusPanel;
                
                IndexedSprite slot3 = new IndexedSprite(null, ItemSprites.roleIcons);
                slot3.setIndex(GameState.session.heroIndex);
                slot3.moveTo(slot2.contentX, slot2.contentY);
                slot3.setEnabled(false);
                addChild(slot3);
            }
        }

        unitList.clear();
        addChild(unitList);
        unitInfo.setVisible(false);
        int i = GameView.getDesignWidth();
        // unitInfo is narrowed to leave room for the confirm button plus 10 pixels.
        unitInfo.setWidth(i - rightButton.width - 10);
        addChild(unitInfo);
        leftButton.setEnabled(false);
        addChild(leftButton);
        rightButton.setEnabled(false);
        addChild(rightButton);
    }
    
}
