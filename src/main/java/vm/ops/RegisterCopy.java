/*
 * Settles a two-seat card comparison. prepareLoop queues a StoreJump under 202 and drops this
 * slot's card from the kind seat. It then either ends at once, defers to handleKongSelect, or
 * leaves the state seat waiting on 202. copyRegister takes the linked card from the state seat,
 * sends the offer by rank, broadcasts 203 and ends the action.
 */
package vm.ops;

import app.frame.StatusPacket;
import app.game.GameState;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import game.card.Card;

/**
 * Compares the card at this slot with the linked one and sends the offer to the seat holding the higher rank.
 */
public final class RegisterCopy extends StatusPacket {

    public RegisterCopy(byte playerIndex) {
        super(playerIndex);
    }

    /**
     * Emits 251 where copyRegister emits 252; both end the action with true.
     */
    public static void finishStore(MethodRewriter context, Packet payloadPkt) {
        MessageThread.broadcastData(payloadPkt);
        context.actionQueue.emit(251);
        context.endAction(true);
    }

    public final void copyRegister(MethodRewriter context, StoreJump linkedOp) {
        Side player1 = context.slots[kind], player2 = context.slots[state];
        Card cardA = GameState.cards[slot], cardB = GameState.cards[linkedOp.offset];

        player2.removeFlag(linkedOp.offset);
        context.bitReader.record(linkedOp.offset);
        // Only a strictly higher rank sends the offer to player1, so a tie goes to player2's kind.
        if (cardA.rank > cardB.rank) {
            context.sendMeldOffer(player1.kind, (byte) 3, 2);
        } else {
            context.sendMeldOffer(player2.kind, (byte) 3, 2);
        }

        MessageThread.broadcastData(new Packet(203, context.baseOffset, linkedOp.toBytes()));
        context.actionQueue.emit(252);
        context.endAction(true);
    }

    public final void prepareLoop(MethodRewriter context, Packet payloadPkt, boolean broadcastPkt) {
        if (broadcastPkt) {
            MessageThread.broadcastData(payloadPkt);
        }
        context.actionQueue.setState(252); // 251 becomes 252: copyRegister reads this under 202
        StoreJump arg = new StoreJump(kind, state);
        context.actionQueue.push(202, arg);
        Side player2 = context.slots[state];
        player2.state.pending = false;
        context.slots[kind].removeFlag(slot);
        context.bitReader.record(slot);

        // With an empty linkSet there is nothing to link, so 202 and 252 are emitted and the
        // action ends without prompting anyone.
        if (player2.linkSet.size <= 0) {
            context.actionQueue.emit(202);
            context.actionQueue.emit(252);
            context.endAction(true);
        } else {
            if (player2.isLocked) {
                context.handleKongSelect();
            } else {
                player2.setState(202, arg);
            }
        }
    }
}
