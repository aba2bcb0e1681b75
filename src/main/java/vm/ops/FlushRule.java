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

    /** Gives {@link #value} to the slot or takes it from the shared reader. */
    public void applyFlush(MethodRewriter room, boolean fromCurrent) {
        // Entry 138 is popped first; fromCurrent gives value to the kind slot, otherwise it is
        // taken from bitReader, and turn state is handled either way.
        room.actionQueue.pop(138);
        Side actor = room.slots[value0];
        if (fromCurrent)
            actor.onIndexChanged(value1);
        else
            room.bitReader.cancelRelease(value1);
        room.handleTurnState();
    }
}
