package vm.ops;

import app.frame.ListedRecord;
import app.game.room.MethodRewriter;
import app.game.room.Side;

public final class FlushRule extends ListedRecord {
    public FlushRule(byte kind, int value) {
        super(kind, value);
    }

    public FlushRule(byte[] data, int off) {
        super(data, off);
    }

    /** 无中生有: the drawn cards ({@link #payload}) go to the slot, or back on the deck when negated. */
    public void applyFlush(MethodRewriter room, boolean fromCurrent) {
        // Entry 138 is popped first; fromCurrent gives the cards to the kind slot, otherwise they
        // return to the top of the deck, and turn state is handled either way.
        room.actionQueue.pop(138);
        Side actor = room.slots[value0];
        if (fromCurrent)
            actor.applyIndices(payload);
        else
            room.bitReader.makeAvailable(payload);
        room.handleTurnState();
    }
}
