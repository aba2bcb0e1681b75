/*
 * Resolves a three-value record against the action on top of the room's queue. value0 names the
 * slot that must match, and value1 the slot that may be advanced. value2 is added to the bitReader
 * and removed as a flag from value0's slot. With a type-4 top, the match is against the current
 * slot; with a type-12 top, it is against the InvokeOp's first field, and that InvokeOp is then
 * updated and resumed. Every mismatch or other top type goes to MessageThread.sendTo.
 */
package vm.ops;

import app.frame.ThreeByteRecord;
import app.game.room.Base;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

public final class BranchRule extends ThreeByteRecord {
    public BranchRule(byte kind, byte flag, int value) {
        super(kind, flag, value);
    }

    public BranchRule(byte[] data, int off) {
        super(data, off);
    }

    /**
     * Resolves this record against the action on top of the queue; any other
     * action or a mismatching slot is handed to {@link MessageThread#sendTo}.
     */
    public void applyBranch(MethodRewriter room, Packet data) {
        Side other = room.slots[value0];
        Side target = room.slots[value1];
        switch (room.actionQueue.topType()) {
            case 4 -> {
                if (value0 == room.currentSlot.kind) {
                    MessageThread.broadcastData(data);
                    room.bitReader.add(value2);
                    other.removeFlag(value2);
                    // advance is called only while depth is below scriptOffset. Mode 2 steps by
                    // 100, and any other mode by 1.
                    if (target.depth < target.scriptOffset) {
                        if (room.mode == 2)
                            target.advance(100);
                        else
                            target.advance(1);
                    }
                    room.handleTurnState();
                } else {
                    MessageThread.sendTo(room, value0);
                }
            }
            case 12 -> {
                InvokeOp call = (InvokeOp) room.actionQueue.peek();
                if (value0 == call.first) {
                    MessageThread.broadcastData(data);
                    room.bitReader.add(value2);
                    other.removeFlag(value2);
                    if (target.depth < target.scriptOffset) {
                        if (room.mode == 2)
                            target.advance(100);
                        else
                            target.advance(1);
                    }
                    // A second advance can follow when Base.canSwapWith holds and depth is still
                    // below scriptOffset, so the target may gain two steps in one call.
                    if (Base.canSwapWith(other, target, room.mode) && target.depth < target.scriptOffset) {
                        if (room.mode == 2)
                            target.advance(100);
                        else
                            target.advance(1);
                    }
                    room.annotator.record(this);
                    // step is 1-based. Step 3 writes data[2] = 2 and sets status to 2.
                    call.data[call.step - 1] = 2;
                    call.status = (byte) (call.step - 1);
                    // The InvokeOp resumes on one of two paths, chosen by whether the target's
                    // depth is still above zero after the advances.
                    if (target.depth > 0)
                        call.onTargetStanding(room);
                    else
                        call.onTargetDown(room);
                } else {
                    MessageThread.sendTo(room, value0);
                }
            }
            default -> MessageThread.sendTo(room, value0);
        }
    }
}
