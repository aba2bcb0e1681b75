/*
 * Resumes a pending handler by popping the queue's top entry and calling the method that matches
 * its type. A type not listed leaves the queue unchanged.
 */
package vm.ops;

import app.frame.FlagIntRecord;
import app.game.room.MethodRewriter;

public final class OpcodeDispatch extends FlagIntRecord {

    public OpcodeDispatch(byte flag) {
        super(flag);
    }

    /** Dispatch pending helpers based on head of the action queue. */
    public static void dispatch(MethodRewriter room) {
        switch (room.actionQueue.topType()) {
            // Each popped entry is cast to the class its type code holds.
            case 180 -> ((CallOp2) room.actionQueue.pop(180)).advanceIndex(room);
            case 133 -> ((IfMergeRef) room.actionQueue.pop(133)).fallbackMerge(room);
            // For 137, the type read after the pop, which belongs to the entry now on top, is
            // passed to the handler.
            case 137 -> ((ValueBranch) room.actionQueue.pop(137)).dispatchOpcode(
                    room, room.actionQueue.topType());
            case 41 -> ((ArrayOp) room.actionQueue.pop(41)).recordTarget(room);
            case 42 -> {
                IncrementOp op = (IncrementOp) room.actionQueue.pop(42);
                if (op.mode == 1) {
                    op.advanceStage(room);
                } else {
                    op.advanceStage(room);
                }
            }
            case 114 -> ((ValueOp) room.actionQueue.pop(114)).emitStore(room);
            case 143 -> ((StoreJump2) room.actionQueue.pop(143)).emitReturn(room);
        }
    }
}
