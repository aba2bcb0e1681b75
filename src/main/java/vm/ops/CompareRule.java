package vm.ops;

import app.frame.TripleRecord;
import app.game.GameState;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import game.card.Card;

public final class CompareRule extends TripleRecord {
    public CompareRule(byte kind) {
        super(kind);
    }

    public CompareRule(byte[] data, int off) {
        super(data, off);
    }

    public void applyCompare(MethodRewriter room, StoreJump data) {
        Side other = room.slots[value0];
        Side target = room.slots[value1];
        // Both value and data.cardId must be valid indexes into GameState.cards.
        Card lhs = GameState.cards[value2];
        Card rhs = GameState.cards[data.offset];
        // Equal ranks count as not higher.
        if (lhs.rank > rhs.rank)
            other.state.isBurning = true;
        else
            other.state.isBurning = false;
        // compareCount rises on every compare, whatever the outcome.
        other.state.phase++;
        // The card leaves the flag slot and joins bitReader before packet 203 is broadcast and
        // entry 203 is popped.
        target.removeFlag(data.offset);
        room.bitReader.add(data.offset);
        MessageThread.broadcastData(new Packet(203, room.baseOffset, data.toBytes()));
        room.actionQueue.pop(203);
        room.handleTurnState();
    }

    /**
     * State 191: the seat answered the card handed over at the end of the turn (packet 189, or
     * the host's default). The answer is shown and the turn passes on.
     */
    public void emitCompare(MethodRewriter room, Packet packet) {
        MessageThread.broadcastData(packet);
        room.actionQueue.popToState(191);
        room.advanceTurn((app.slots.BattleUnit) room.currentSlot);
    }
}
