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
        room.actionQueue.popToState(38);
        // Items still marked 0 in bytesB go to bitReader; items marked 1 were already given to a
        // slot.
        for (int i = 0; i < bytesB.length; i++) {
            if (bytesB[i] == 0)
                room.bitReader.add(list[i]);
        }
        room.handleTurnState();
    }

    /** Apply one item at a time. */
    public void applyArrayLoop(MethodRewriter room) {
        Side target = room.slots[first];
        // At sequence third - 1, the first unmarked item is marked and given to the current slot,
        // and the loop ends; if every item is marked, this returns without popping 38.
        if (sequence == third - 1) {
            for (int i = 0; i < bytesB.length; i++) {
                if (bytesB[i] == 0) {
                    bytesB[i] = 1;
                    target.onIndexChanged(list[i]);
                    emitArrayLoad(room);
                    return;
                }
            }
            return;
        }
        // Interactive slots are prompted; others wait on choice type 38.
        if (target.isLocked)
            room.sendSlotUpdate();
        else
            target.setState(38, this);
    }

    /** Advance to the next item. */
    public void nextArrayLoop(MethodRewriter room) {
        // second is a one-based position in bytesA; on interception this returns before the item
        // is handled.
        if (second < third) {
            second++;
            first = bytesA[second - 1];
            if (room.tryIntercept(kind, first, (byte) 7, new int[]{value}))
                return;
            if (sequence == third - 1) {
                for (int i = 0; i < bytesB.length; i++) {
                    if (bytesB[i] == 0) {
                        bytesB[i] = 1;
                        int idx = list[i];
                        room.slots[first].onIndexChanged(idx);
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
