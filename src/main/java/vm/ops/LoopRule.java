package vm.ops;

import app.frame.ArrayPayloadRecord;
import app.game.room.MethodRewriter;
import app.game.room.Side;

public final class LoopRule extends ArrayPayloadRecord {
    public LoopRule(byte mode, int idx, byte[] list) {
        super(mode, idx, list);
    }

    public LoopRule(byte[] data, int off) {
        super(data, off);
    }

    public static void finishLoop(MethodRewriter room) {
        room.actionQueue.popToState(35);
        room.handleTurnState();
    }

    public void advanceLoop(MethodRewriter room) {
        // present is one-based, so payload[present - 1] is the current entry; once present reaches
        // length the loop just finishes.
        if (present < length) {
            present++;
            head = payload[present - 1];
            // On interception this returns without finishing, so entry 35 stays queued.
            if (room.tryIntercept(kind, head, (byte) 6, new int[]{value}))
                return;
            int cost = room.mode == 2 ? 100 : 1;
            // Every slot from the current entry to the end advances by cost, e.g. present 2 and
            // length 4 cover entries 2, 3 and 4.
            for (int i = present; i <= length; i++) {
                Side side = room.slots[payload[i - 1]];
                if (side.depth < side.scriptOffset)
                    side.advance(cost);
            }
        }
        finishLoop(room);
    }
}
