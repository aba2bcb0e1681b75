/*
 * Runs a store step in three stages. executeStore reads a value into total, grades it into bonus,
 * broadcasts 145, and either prompts another slot with rank 6 or calls emitStore. emitStore
 * applies the store according to tier and bonus. It then either pushes itself under 143 and deals
 * to the seat, or finishes through emitReturn. emitReturn emits 143, records base, clears the
 * player's held slot and ends the action with false.
 */
package vm.ops;

import app.frame.ScorePacket;
import app.game.room.Base;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleUnit;

public final class StoreJump2 extends ScorePacket {

    public StoreJump2(byte slot, int index) {
        super(slot, index);
    }

    public final void executeStore(MethodRewriter context) {
        BattleUnit holdingPlayer = context.slots[kind];
        this.total = context.readInt();

        if (Base.isNotMoving(this.total, holdingPlayer)) {
            this.bonus = 1;
        } else {
            this.bonus = 2;
        }
        // tier only changes to 2 here; if flag 31 does not match, it keeps the value it already
        // had.
        if (holdingPlayer.hasFlagMatching(31, false)) {
            this.tier = 2;
        }

        MessageThread.broadcastData(new Packet(145, context.baseOffset, this.toBytes()));

        byte slotIdx = Base.findTargetIndex(kind, -1, 6, context.slots);

        if (slotIdx >= 0) {
            context.broadcastMove(slotIdx, kind, this.total, (byte) 6, (byte) -1);
        } else {
            emitStore(context);
        }
    }

    public final void emitStore(MethodRewriter context) {
        // bonus 1 and 2 apply the same tier rule, and only bonus 1 also clears isPaused. bonus 3,
        // set by LoadDispatch case 143, skips both.
        switch (this.bonus) {
        case 1: {
            Side player1 = context.slots[kind];
            // tier 2 stores only if flag 31 still matches at this point; tier 1 just records
            // total.
            if (this.tier == 2 && player1.hasFlagMatching(31, false)) {
                (new StoreRule(kind, this.total)).applyStore(context);
            } else if (this.tier == 1) {
                context.bitReader.record(this.total);
            }
            player1.state.isPaused = false;
            break;
        }
        case 2: {
            BattleUnit player1 = context.slots[kind];
            if (this.tier == 2 && player1.hasFlagMatching(31, false)) {
                (new StoreRule(kind, this.total)).applyStore(context);
            } else if (this.tier == 1) {
                context.bitReader.record(this.total);
            }
            break;
        }
        default:
            break;
        }

        Side holdingPlayer = context.slots[kind];
        Side leader = context.slots[context.defaultSlot];

        // bonus 3 never links. Otherwise canLinkWith against the default slot decides between
        // queueing this under 143 with a deal, and finishing.
        if (this.bonus != 3 && Base.canLinkWith(leader, holdingPlayer, this.total, context.mode)) {
            context.actionQueue.push(143, this);
            context.dealToSeat(kind);
        } else {
            emitReturn(context);
        }
    }

    public final void emitReturn(MethodRewriter context) {
        context.actionQueue.emit(143);
        context.bitReader.record(base);

        Side player1 = context.slots[kind];
        // slotAIndex -1 pairs with the cleared slotG to mark that nothing is held.
        player1.slotG = null;
        player1.slotAIndex = -1;
        context.endAction(false);
    }
}
