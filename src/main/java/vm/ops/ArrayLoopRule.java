/*
 * Runs a pass over the slots listed in payload1 for queued entry 38, handing out the items in
 * payload0. payload2 holds one flag per item: 0 while the item is still open and 1 once it has
 * been given out. nextArrayLoop steps value3 through payload1. At each slot it yields to a load
 * dispatch, hands the first open item straight over when value0 equals value4 - 1, or passes the
 * slot to applyArrayLoop. emitArrayLoad ends the pass.
 */
package vm.ops;

import app.frame.ChannelRecord;
import app.game.room.MethodRewriter;
import app.game.room.Side;

public final class ArrayLoopRule extends ChannelRecord {
    public ArrayLoopRule(byte opcode, int cardId, byte[] list) {
        super(opcode, cardId, list);
    }

    public ArrayLoopRule(byte[] data, int off) {
        super(data, off);
    }

    /** Emit a turn action after all array items resolved. */
    private void emitArrayLoad(MethodRewriter room) {
        // Entry 38 is popped first. Every item whose payload2 flag is still 0 then goes back to
        // the bitReader; with payload2 {1, 0}, only payload0[1] is returned.
        room.actionQueue.pop(38);
        for (int i = 0; i < payload2.length; i++) {
            if (payload2[i] == 0)
                room.bitReader.add(payload0[i]);
        }
        room.handleTurnState();
    }

    /** Apply one item at a time. */
    public void applyArrayLoop(MethodRewriter room) {
        Side target = room.slots[value2];
        // When value0 equals value4 - 1, the first open item goes straight to the target without a
        // prompt and the pass ends. If no item is open, nothing further happens.
        if (value0 == value4 - 1) {
            for (int i = 0; i < payload2.length; i++) {
                if (payload2[i] == 0) {
                    payload2[i] = 1;
                    target.onIndexChanged(payload0[i]);
                    emitArrayLoad(room);
                    return;
                }
            }
            return;
        }
        // A locked slot is settled by sendSlotUpdate, while an unlocked one is put into state 38
        // with this record.
        if (target.isLocked)
            room.sendSlotUpdate();
        else
            target.setState(38, this);
    }

    /** Advance to the next item. */
    public void nextArrayLoop(MethodRewriter room) {
        // value3 is 1-based. With value4 = 3 and value3 = 1, it becomes 2 and the next slot is
        // payload1[1]. Once value3 reaches value4, the pass ends through emitArrayLoad.
        if (value3 < value4) {
            value3++;
            value2 = payload1[value3 - 1];
            // If the room's load dispatch takes over, the pass pauses here.
            if (room.sendLoadDispatch(value1, value2, (byte) 7, new int[]{value5}))
                return;
            if (value0 == value4 - 1) {
                for (int i = 0; i < payload2.length; i++) {
                    if (payload2[i] == 0) {
                        payload2[i] = 1;
                        int idx = payload0[i];
                        room.slots[value2].onIndexChanged(idx);
                        emitArrayLoad(room);
                        return;
                    }
                }
                return;
            }
            applyArrayLoop(room);
            return;
        }
        emitArrayLoad(room);
    }
}
