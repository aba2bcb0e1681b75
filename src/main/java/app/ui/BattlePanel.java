/*
 * Modal panel for using tactic cards. refreshHand and onPick fill two CardRows: handRow holds
 * non-persistent cards with a count, and fieldRow holds persistent cards. Tapping a tile in either
 * row makes it selectedCard and shows its name and description in dimOverlay. The use button
 * checks the current event phase and the player state, then playCard spends the selected card,
 * raises a bonus counter on the session state, updates or removes its tile and may add a tag to
 * messageList. show and hide pause and resume the game, and reset clears both rows and all tags.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Rect;
import app.battle.Player;
import app.game.GameState;
import app.slots.Inventory;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import game.action.DyingAction;
import game.action.SkillEffect;
import game.card.BaseCard2;
import game.card.TacticCard;

/**
 * 奇策卡使用面板
 */
public final class BattlePanel extends ModalDialog implements CardPickListener {
    
    /**
     * Despite its name, this holds the disabled background image drawn at the panel's top-left
     * corner.
     */
    protected Widget endTurnButton;
    protected Widget helpButton;
    protected ToggleOption cancelButton;
    protected ToggleOption useButton;
    protected CardRow handRow;
    protected CardRow fieldRow;
    protected TitledLabel dimOverlay;
    /**
     * Tile currently chosen in either row. HandRow and FieldRow set and clear it, and playCard
     * clears it after a use; null means nothing is chosen, which the use button refuses.
     */
    protected CardItem selectedCard;
    /**
     * Disabled container that only receives MessageTag labels from playCard; reset empties it.
     */
    protected WidgetContainer messageList;
    
    public BattlePanel(Container parent, Rect bounds) {
        super(parent, bounds);
        // Sizes the panel to the background art when the bitmap is loaded; otherwise the bounds
        // passed in are kept.
        Bitmap artwork = BitmapCache.getBitmap(R.drawable.qicekabeijing);
        if (artwork != null) {
            super.setSize(artwork.getWidth(), artwork.getHeight());
        }
        // Shifts the panel left by half the width of ItemSprites.spriteS and down 11. Every child
        // below is placed from the resulting x and y, so this move must come first.
        super.moveTo(x - (ItemSprites.spriteS.cols >> 1), y + 11);
        this.endTurnButton = new ImageWidget(null, R.drawable.qicekabeijing);
        this.endTurnButton.setEnabled(false);
        this.endTurnButton.moveTo(x, y);
        this.addChild(endTurnButton);
        ImageWidget buttonFrame = new ImageWidget(null, R.drawable.qicelogo);
        buttonFrame.setEnabled(false);
        buttonFrame.moveTo(x + 5, y - 25);
        this.addChild(buttonFrame);
        this.helpButton = new ImageWidget(null, R.drawable.shangchenganniu);
        this.helpButton.moveTo(right - this.helpButton.width - 7, y + 20);
        this.addChild(helpButton);
        int designWidth = GameView.getDesignWidth();
        // initialize cancel button
        this.cancelButton = new ToggleOption(parent, ItemSprites.spriteT);
        this.addChild(cancelButton);
        // The cancel and use buttons sit at fixed offsets taken from BattleActionPanel, not
        // relative to this panel.
        this.cancelButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);
        // initialize use button
        this.useButton = new ToggleOption(parent, ItemSprites.spriteS);
        this.addChild(useButton);
        this.useButton.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);
        this.handRow = new HandRow(this, parent);
        this.handRow.moveTo(x + 3, y + 79);
        this.handRow.resetMargins();
        this.addChild(handRow);
        this.fieldRow = new FieldRow(this, parent);
        this.fieldRow.moveTo(x + 3, y + 157);
        this.fieldRow.resetMargins();
        this.addChild(fieldRow);
        // The width leaves room for the use button plus 10, so useButton must be created before
        // this line.
        this.dimOverlay = new DimOverlay(this, designWidth - useButton.width - 10, parent);
        this.addChild(dimOverlay);
        this.messageList = new WidgetContainer(null);
        this.messageList.setEnabled(false);
        this.addChild(messageList);
    }
    
    /**
     * Spends the selected tactic card, so callers must have set selectedCard. Its kind picks the
     * card whose discard and bonus are applied, while idx and card drive the tile updates and the
     * tag.
     */
    protected final void playCard(int idx, TacticCard card) {
        Player session = GameState.session;
        int cardIdx = selectedCard.kind;
        TacticCard card2 = (TacticCard)GameState.generals[cardIdx];
        // Persistent cards stay owned; other cards are removed from the deck state.
        if (!card2.persistent) {
            GameState.deckState.discard(cardIdx);
        }
        GameState.hintEnabled = true;
        // Reports the use with the player's kind and the card index.
        session.sendData(177, new SkillEffect(session.kind, cardIdx));
        // Card ids come in pairs that raise the same counter; for example, both 1 and 7 add one to
        // attackBonus. Ids outside 0 to 15 change nothing.
        switch (card2.cardId) {
        case 0:
        case 6:
            session.state.healthBonus++;
            break;
        case 1:
        case 7:
            session.state.attackBonus++;
            break;
        case 2:
        case 8:
            session.state.defenseBonus++;
            break;
        case 3:
        case 9:
            session.state.luckBonus++;
            break;
        case 4:
        case 10:
            session.state.evadeBonus++;
            break;
        case 5:
        case 11:
            session.state.accuracyBonus++;
            break;
        case 12:
        case 13:
            session.state.critBonus++;
            break;
        case 14:
            session.state.magicBonus++;
            break;
        case 15:
            session.state.resistBonus++;
            break;
        default:
            break;
        }
        
        // When the player's state is no longer below the limit for this card, the first paired
        // tile found from the end of each row is disabled. While it is still below the limit, only
        // a persistent card's own tile is disabled.
        if (!GameState.session.state.isBelowLimit(card)) {
            int i = handRow.getChildCount() - 1;
            while (i >= 0) {
                CardItem view = (CardItem)handRow.getChild(i);
                BaseCard2 tmp = GameState.generals[view.kind];
                if (card.isPairedWith((TacticCard)tmp)) {
                    view.setEnabled(false);
                    break;
                }
                i--;
            }
            i = fieldRow.getChildCount() - 1;
            while (i >= 0) {
                CardItem view = (CardItem)fieldRow.getChild(i);
                BaseCard2 tmp = GameState.generals[view.kind];
                if (card.isPairedWith((TacticCard)tmp)) {
                    view.setEnabled(false);
                    break;
                }
                i--;
            }
        }
        else if (card.persistent) {
            selectedCard.setEnabled(false);
        }
        
        // Non-persistent tiles show the remaining count, so 2 gives the text 2张. At zero the tile
        // is removed from its row through onTake.
        int cardCount = GameState.deckState.counts[idx];
        if (cardCount > 0) {
            if (!card.persistent) {
                selectedCard.setText(cardCount + "张");
            }
        }
        else if (card.persistent) {
            fieldRow.onTake(idx);
        }
        else {
            handRow.onTake(idx);
        }
        // Clears the selection and hides the description, so the next use needs a fresh tap.
        selectedCard.flashing = false;
        selectedCard = null;
        dimOverlay.setVisible(false);
        String tag = null;
        // Only these ids produce a tag; every other id leaves tag null and adds nothing.
        switch (card.cardId) {
        case 1:
        case 7:
            tag = "流马";
            break;
        case 2:
        case 8:
            tag = "禁术";
            break;
        case 4:
        case 10:
            tag = "狂暴";
            break;
        case 5:
        case 11:
            tag = "脱兔";
            break;
        case 14:
            tag = "心眼";
            break;
        default:
            break;
        }
        if (tag != null) {
            MessageTag view = new MessageTag(tag);
            int count = messageList.getChildCount();
            int tempx = x + 62 + (view.width + 8) * (count % 4);
            int tempy = y + 26;
            view.moveTo(tempx, tempy + (count / 4 * 24));
            messageList.addChild(view);
        }
    }
    
    /**
     * Adds a tile for each tactic card (kind 1) with a positive count. Persistent cards go to
     * fieldRow without text and others go to handRow with their count. Tiles already in the rows
     * are not removed here.
     */
    public final void refreshHand(Inventory inventory) {
        int[] counts = inventory.counts;
        int i = 0;
        while (i < counts.length) {
            if (counts[i] > 0) {
                BaseCard2 card = GameState.generals[i];
                if (card.kind == 1) {
                    CardItem view = new CardItem(null, i);
                    if (((TacticCard)card).persistent) {
                        fieldRow.addChild(view);
                    }
                    else {
                        handRow.addChild(view);
                        view.setText(counts[i] + "张");
                    }
                }
            }
            i++;
        }
    }
    
    @Override
    protected final void onChildInserted(Widget child, int index) {
        super.onChildInserted(child, index);
        if (child == useButton) {
            if (selectedCard == null) {
                GameView.getInstance().showMessage("请选择要使用的奇策卡");
                return;
            }
            int tv = selectedCard.kind;
            TacticCard card = (TacticCard)GameState.generals[tv];
            // The event phase at the head of the session queue is compared against fixed values
            // for each card id.
            int phase = GameState.session.eventQueue.peekState();
            boolean ready = false;
            switch (card.cardId) {
            case 3:
            case 9:
                if (phase == 4 && GameState.session.inTurn) {
                    if (GameState.session.countCards(true) > 0) {
                        ready = true;
                    }
                    else {
                        GameView.getInstance().showMessage("您没有牌不能使用【三思】");
                    }
                }
                else {
                    GameView.getInstance().showMessage("您的出牌阶段才能使用该奇策卡");
                }
                break;
            case 12:
            case 13:
                // The short-circuit && means the cast only runs when the phase is 12. The dying
                // action's kind must equal the player's own kind.
                if (phase == 12 && ((DyingAction)GameState.session.eventQueue.peekCard()).kind == GameState.session.kind) {
                    ready = true;
                }
                if (!ready) {
                    GameView.getInstance().showMessage("玩家濒死求救时您才能使用该奇策卡");
                }
                break;
            default:
                if (phase == 4 && GameState.session.inTurn) {
                    ready = true;
                }
                else {
                    GameView.getInstance().showMessage("您的出牌阶段才能使用该奇策卡");
                }
                break;
            }
            // Card 14 is usable regardless of phase, auto-play or disabled state, even if a phase
            // message was already shown above.
            if (card.cardId == 14) {
                ready = true;
            }
            else if (GameState.session.autoPlay) {
                GameView.getInstance().showMessage("请先取消托管");
                ready = false;
            }
            else if (GameState.session.isDisabled) {
                GameView.getInstance().showMessage("抱歉!您已阵亡");
                ready = false;
            }
            if (ready) {
                // Card 15 is not spent here; the panel closes and the buff panel opens instead.
                if (card.cardId == 15) {
                    hide();
                    GameState.popupAd.buffPanel.show();
                }
                else {
                    playCard(tv, card);
                }
            }
        }
        else if (child == cancelButton) {
            hide();
        }
        else if (child == helpButton) {
            // Registers this panel as the listener, so picks made in the shop come back through
            // onPick.
            ShopScreen2 tmp = new ShopScreen2();
            tmp.setListener((CardPickListener)this);
            tmp.detach();
        }
    }
    
    @Override
    public final void onPick(int kind) {
        BaseCard2 card = GameState.generals[kind];
        if (card.kind == 1) {
            TacticCard tcard = (TacticCard)card;
            if (tcard.persistent) {
                boolean exists = false;
                int i = fieldRow.getChildCount() - 1;
                while (i >= 0) {
                    CardItem child = (CardItem)fieldRow.getChild(i);
                    if (child.kind == kind) {
                        exists = true;
                        break;
                    }
                    i--;
                }
                if (!exists) {
                    CardItem child = new CardItem(null, kind);
                    child.setEnabled(GameState.session.state.isBelowLimit(tcard));
                    fieldRow.addChild(child);
                }
            }
            else {
                boolean exists = false;
                int i = handRow.getChildCount() - 1;
                while (i >= 0) {
                    CardItem child = (CardItem)handRow.getChild(i);
                    if (child.kind == kind) {
                        child.setText(GameState.deckState.counts[kind] + "张");
                        exists = true;
                        break;
                    }
                    i--;
                }
                if (!exists) {
                    CardItem child = new CardItem(null, kind);
                    child.setEnabled(GameState.session.state.isBelowLimit(tcard));
                    child.setText(GameState.deckState.counts[kind] + "张");
                    handRow.addChild(child);
                }
            }
        }
    }
    
    /**
     * Hides the description, resets both rows and drops all tags.
     */
    public final void reset() {
        dimOverlay.setVisible(false);
        handRow.onBegin();
        fieldRow.onBegin();
        messageList.clear();
    }
    
    @Override
    public final void show() {
        // The game is paused for as long as the panel is visible, so every show must be matched by
        // a hide, which resumes it.
        setVisible(true);
        GameState.pauseGame();
    }
    
    @Override
    public final void hide() {
        setVisible(false);
        GameState.resumeGame();
    }
    
}
