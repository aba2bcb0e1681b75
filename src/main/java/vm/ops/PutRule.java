package vm.ops;

import app.frame.TimedQuadRecord;
import app.game.room.MethodRewriter;

public final class PutRule extends TimedQuadRecord {
    public PutRule(byte slot, byte idx) {
        super(slot, idx);
    }

    /** Hands the pending {@link BranchPeephole} back to its branch check. */
    public void applyPut(MethodRewriter room) {
        room.bitReader.add(value2);
        // extra 1 sets state 6 on the pending event before its branch check runs.
        if (value3 == 1) {
            ((BranchPeephole) room.actionQueue.peekCard()).state = 6;
        }
        // The top entry must be an BranchPeephole; nothing is popped here.
        BranchPeephole ev = (BranchPeephole) room.actionQueue.peekCard();
        ev.tryAlternateBranch(room, room.slots[ev.tag], room.slots[ev.code]);
    }
}
