/*
 * Runs the modal target picker for the local player's pending choice. Callers load candidate slots
 * with resetUnit and open the menu with showMessage, which sets the mode and which buttons work.
 * BattleUnitSelector flips the overlay flag of each clicked slot. Confirm gathers the flagged
 * slots into a BattleUnit array, while cancel sends null; both go to the Player reply method
 * chosen by the state at the head of the session's event queue, with true for confirm and false
 * for cancel. hide empties the list and resets every slot in GameState.popupAd.units, so each
 * opening starts with no picks.
 */
package app.ui;

import android.graphics.Rect;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

import app.slots.BattleUnit;
import app.battle.Player;
import app.game.GameState;

import java.util.ArrayList;

/**
 * 战斗菜单
 */
public final class BattleMenu extends ModalDialog {

    /**
     * The slot list is added first, then the two buttons. Each button takes its x from index 0 and
     * its y from index 1 of BattleActionPanel's static offset arrays.
     */
    public BattleMenu(Container c, Rect r) {
        super(c, r);
    	unitList = new BattleUnitSelector(this, c);
    	addChild(unitList);
    	selectedUnits = new ArrayList();
    	cancelButton = new ToggleOption(c, ItemSprites.cancelButtonSprite);
        addChild(cancelButton);
        cancelButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);
        confirmButton = new ToggleOption(c, ItemSprites.confirmButtonSprite);
        addChild(confirmButton);
        confirmButton.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);
    }

    /**
     * Receives the candidate slots from resetUnit. confirmSelection reads each child's showOverlay
     * flag, and clearSelection empties the list when the menu is hidden.
     */
    private final WidgetContainer unitList;
    
    /**
     * Scratch list reused by confirmSelection in multi-pick mode. It is cleared before each scan
     * so picks from an earlier confirm are not carried over.
     */
    private final ArrayList selectedUnits;
    
    /** 取消按钮 */
    private ToggleOption cancelButton;

    /** 确定按钮 */
    private ToggleOption confirmButton;

   /** 操作模式 */
    int mode;
    
    /**
     * Finds the slot that shows the given unit and adds it to the candidate list. The local
     * session maps to statusPanel; any other unit maps to the first CardView in popupAd.panels
     * whose player is that same object. When nothing matches, the list is left unchanged. Input on
     * the added slot stays off until clearSelection sets it back to true.
     */
    public final void resetUnit(BattleUnit unit) {
        SelectableSlot slot = null;
        if (unit != GameState.session) {
        	CardView views[] = GameState.popupAd.panels;
            for (int i = 0; i < views.length; i++)
                if (unit == views[i].player)
                {
                    slot = views[i];
                    break;
                }

        } else
        {
            slot = GameState.popupAd.statusPanel;
        }
        if (slot != null) {
            slot.inputEnabled = false;
            unitList.addChild(slot);
        }
    }

    /**
     * The mode argument is read later by confirmSelection and BattleUnitSelector: 1 means one pick
     * confirms at once, and any other value collects every flagged slot. Cancel is always enabled;
     * confirm is enabled only when showConfirm is true.
     */
    public final void showMessage(String message, boolean showConfirm, int mode) {
        GameState.popupAd.showMessage(message, true);
        cancelButton.setEnabled(true);
        confirmButton.setEnabled(showConfirm);
        this.mode = mode;
        show();
    }
    
    /**
     * Handles clicks on the two buttons. Confirm goes straight to confirmSelection. Cancel runs
     * the same guards and then calls the reply method for the current state with false and no
     * units.
     */
    @Override
    public final void onChildInserted(Widget w, int index) {
        super.onChildInserted(w, index);
        if (w == confirmButton) {
            confirmSelection();
        } else if (w == cancelButton)
        {
            // A paused game is resumed before the click is handled, and the checks below still
            // run.
            if (GameState.paused) {
                GameState.resumeGame();
            }
            
            // Once GameState.ready is set, the click is ignored.
            if (GameState.ready) {
                return;
            }
            
            // While auto-play is on, the player is only told to turn it off first, and no reply is
            // sent.
            if (GameState.session.autoPlay)
                GameState.popupAd.showMessage("请先取消托管", false);
            else {
                Player player = GameState.session;
                // Each case mirrors one in confirmSelection, so keep the two switches in step. A
                // state present in only one switch falls to its default there, which just hides
                // the menu.
                switch (player.eventQueue.peekState()) {
                    case 13:
                        player.chooseAttackTargets(false, null);
                        break;
                    case 19:
                        player.chooseDismantleTarget(false, (BattleUnit[]) null);
                        break;
                    case 24:
                        player.chooseStealTarget(false, (BattleUnit[]) null);
                        break;
                    case 39:
                        player.useContentment(false, (BattleUnit[]) null);
                        break;
                    case 44:
                        player.replyToEvent44(false, (BattleUnit[]) null);
                        break;
                    case 49:
                        player.chooseBorrowTarget(false, (BattleUnit[]) null);
                        break;
                    case 65:
                        player.selectMultiTargets(false, null);
                        break;
                    case 70:
                        player.replyToEvent70(false, null);
                        break;
                    case 85:
                        player.replyToEvent85(false, null);
                        break;
                    case 94:
                        player.replyToEvent94(false, null);
                        break;
                    case 99:
                        player.replyToEvent99(false, null);
                        break;
                    case 119:
                        player.replyToEvent119(false, (BattleUnit[]) null);
                        break;
                    case 130:
                        player.replyToEvent130(false, null);
                        break;
                    case 142:
                        player.replyToEvent142(false, (BattleUnit[]) null);
                        break;
                    case 144:
                        player.replyToEvent144(false, null);
                        break;
                    case 149:
                        player.replyToEvent149(false, null);
                        break;
                    case 154:
                        player.replyToEvent154(false, null);
                        break;
                    case 156:
                        player.chooseSingleRecipient(false, null);
                        break;
                    case 158:
                        player.useQingnang(false, null);
                        break;
                    case 167:
                        player.replyToEvent167(false, null);
                        break;
                    case 183:
                        player.replyToEvent183(false, null);
                        break;
                    case 190:
                        player.replyToEvent190(false, null);
                        break;
                    case 197:
                        player.replyToEvent197(false, null);
                        break;
                    case 205:
                        player.replyToEvent205(false, null);
                        break;
                    case 220:
                        player.replyToEvent220(false, null);
                        break;
                    case 234:
                        player.replyToEvent234(false, null);
                        break;
                    case 243:
                        player.replyToEvent243(false, null);
                        break;
                    case 249:
                        player.replyToEvent249(false, null);
                        break;
                    case 253:
                        player.replyToEvent253(false, null);
                        break;
                    case 255:
                        player.replyToEvent255(false, null);
                        break;
                    // A state with no case only closes the shared menu.
                    default:
                        GameState.popupAd.detailPanel.hide();
                        break;
                }
            }
        }
    }
    
    /**
     * This is static and reads GameState.popupAd.detailPanel rather than this. Callers without a
     * menu reference can confirm, and it always acts on that shared menu.
     */
    public static void confirmSelection() {
        // Same guard order as the cancel path: resume if paused, return if ready, refuse under
        // auto-play.
        if (GameState.paused) {
            GameState.resumeGame();
        }
        
        if (GameState.ready) {
            return;
        }
        
        if (GameState.session.autoPlay)
            GameState.popupAd.showMessage("请先取消托管", false);
        else {
        	Player player = GameState.session;
        	BattleMenu menu = GameState.popupAd.detailPanel;
            // Stays null when nothing is flagged, so in both modes reply methods get null rather
            // than an empty array.
            BattleUnit subject[] = null;
            
            // Single-pick mode: only the first flagged slot in child order is used, which gives a
            // one-element array.
            if (menu.mode == 1)
            {
                int count = menu.unitList.getChildCount();
                for (int i = 0; i < count; i++)
                {
                    // The cast expects every child of unitList to be a SelectableSlot. The list is
                    // private, and resetUnit is the only code here that adds to it.
                    SelectableSlot slot = (SelectableSlot) menu.unitList.getChild(i);
                    if (slot.showOverlay)
                    {
                        subject = new BattleUnit[] {
                            slot.player
                        };
                        break;
                    }
                }

            } else {
                // Multi-pick mode collects every flagged slot in child order. Example: three slots
                // with the overlay on at positions 0 and 2 give subject = {slot0.player,
                // slot2.player}, length 2.
                menu.selectedUnits.clear();
                int count = menu.unitList.getChildCount();
                for (int j = 0; j < count; j++)
                {
                    SelectableSlot slot = (SelectableSlot) menu.unitList.getChild(j);
                    if (slot.showOverlay) {
                        menu.selectedUnits.add(slot.player);
                    }
                }

                int k = menu.selectedUnits.size();
                if (k > 0)
                {
                    subject = new BattleUnit[k];
                    for (int i = 0; i < subject.length; i++)
                        subject[i] = (BattleUnit) menu.selectedUnits.get(i);

                }
            }
            // The head state of the event queue picks which reply receives the selection; confirm
            // always passes true.
            switch (player.eventQueue.peekState()) {
                case 13:
                    player.chooseAttackTargets(true, subject);
                    break;
                case 19:
                	player.chooseDismantleTarget(true, subject);
                    break;
                case 24:
                	player.chooseStealTarget(true, subject);
                    break;
                case 39:
                	player.useContentment(true, subject);
                    break;
                case 44:
                    player.replyToEvent44(true, subject);
                    break;
                case 49:
                	player.chooseBorrowTarget(true, subject);
                    break;
                case 65:
                    player.selectMultiTargets(true, subject);
                    break;
                case 70:
                    player.replyToEvent70(true, subject);
                    break;
                case 85:
                    player.replyToEvent85(true, subject);
                    break;
                case 94:
                    player.replyToEvent94(true, subject);
                    break;
                case 99:
                    player.replyToEvent99(true, subject);
                    break;
                case 119:
                    player.replyToEvent119(true, subject);
                    break;
                case 130:
                    player.replyToEvent130(true, subject);
                    break;
                case 142:
                    player.replyToEvent142(true, subject);
                    break;
                case 144:
                    player.replyToEvent144(true, subject);
                    break;
                case 149:
                    player.replyToEvent149(true, subject);
                    break;
                case 154:
                    player.replyToEvent154(true, subject);
                    break;
                case 156:
                    player.chooseSingleRecipient(true, subject);
                    break;
                case 158:
                	player.useQingnang(true, subject);
                    break;
                case 167:
                    player.replyToEvent167(true, subject);
                    break;
                case 183:
                    player.replyToEvent183(true, subject);
                    break;
                case 190:
                    player.replyToEvent190(true, subject);
                    break;
                case 197:
                    player.replyToEvent197(true, subject);
                    break;
                case 205:
                    player.replyToEvent205(true, subject);
                    break;
                case 220:
                    player.replyToEvent220(true, subject);
                    break;
                case 234:
                    player.replyToEvent234(true, subject);
                    break;
                case 243:
                    player.replyToEvent243(true, subject);
                    break;
                case 249:
                    player.replyToEvent249(true, subject);
                    break;
                case 253:
                    player.replyToEvent253(true, subject);
                    break;
                case 255:
                    player.replyToEvent255(true, subject);
                    break;
                default:
                    GameState.popupAd.detailPanel.hide();
                    break;
            }
        }
    }

    /**
     * Because clearing happens here after super.hide, every path that hides this menu drops the
     * candidate slots and resets the overlays. That includes the default branches of both
     * switches.
     */
    @Override
    public final void hide() {
        super.hide();
        clearSelection();
    }

    /**
     * Empties the candidate list, then resets every slot in popupAd.units to overlay off and input
     * on, not just the slots that were added.
     */
    public final void clearSelection() {
        unitList.clear();
        SelectableSlot ads[] = GameState.popupAd.units;
        for (int i = 0; i < ads.length; i++)
        {
            SelectableSlot ad = ads[i];
            ad.showOverlay = false;
            ad.inputEnabled = true;
        }

    }

}
