package vm.ops;

import app.frame.LayoutPacket;
import app.game.GameState;
import app.game.room.MethodRewriter;
import app.game.room.Side;

/**
 * Seat kind plays card width against seat mode (state 145): mode shows a hand card (offset,
 * state 146), then kind may discard a card of the same suit (span, state 147) to deal one point
 * of fire damage. align 3 marks a cancelled play.
 */
public final class StoreOp extends LayoutPacket {

    public StoreOp(byte kind, byte target, int card) {
        super(kind, target, card, (byte) 0);
    }

    public StoreOp(byte[] data, int offset) {
        super(data, offset);
    }

    /** The play stands: the target is asked for a card to show. */
    public final void emitCheck(MethodRewriter room) {
        Side target = room.slots[mode];
        if (target.linkSet.size <= 0) {
            emitJump(room);
            return;
        }
        room.actionQueue.pushStateCard(146, this);
        if (target.isLocked) {
            room.handleDrawTile();
        } else {
            target.setState(146, this);
        }
    }

    /** State 146 is already popped: the target showed card; the player may now answer it. */
    public final void emitCheckValue(MethodRewriter room, int card) {
        this.offset = card;
        room.actionQueue.pushStateCard(147, this);
        Side actor = room.slots[kind];
        if (actor.isLocked) {
            room.handleSkip();
        } else {
            actor.setState(147, this);
        }
    }

    /**
     * State 147 is already popped. A held card of the shown card's suit is discarded and the
     * target takes the damage; 255 (no card) or any other card ends the play.
     */
    public final void emitConstOp(MethodRewriter room, int card) {
        Side actor = room.slots[kind];
        Side target = room.slots[mode];
        if (card >= 0 && card < GameState.cards.length && this.offset >= 0
                && GameState.cards[card].suit == GameState.cards[this.offset].suit
                && actor.removeFlag(card)) {
            this.span = card;
            room.bitReader.markReleased(card);
            this.total = target.consumeCount((room.mode == 2 ? 100 : 1) * (target.slotE != null && target.slotE.shieldType == 2 ? 2 : 1), (byte) 2, false);
            room.annotator.record(this);
            if (!room.tryActivateSlot(target)) {
                if (target.depth <= 0) {
                    room.sendActionPair(target.kind, actor.kind);
                } else {
                    emitJump(room);
                }
            }
            return;
        }
        emitJump(room);
    }

    /**
     * Ends the play and goes back to the turn; fire dealt first passes to the seats chained with
     * the target, as the client's FireAttack.finishAttack does (FusedJump comes back here, the
     * target no longer chained).
     */
    public final void emitJump(MethodRewriter room) {
        if (this.total > 0 && room.sendFusedJump(kind, mode, new int[] { width }, (byte) 2, this.total, (byte) 2)) {
            return;
        }
        room.actionQueue.popToState(145);
        room.handleTurnState();
    }

    /** Resumes after an interruption of the damage step. */
    public final void emitCompareOp(MethodRewriter room) {
        emitJump(room);
    }
}
