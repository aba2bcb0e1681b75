/*
 * Steps through the slots in payload for queued entry 35, with value3 counting 1-based up to
 * value4. finishLoop pops that entry and hands back to the turn state.
 */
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
        room.actionQueue.pop(35);
        room.handleTurnState();
    }

    public void advanceLoop(MethodRewriter room) {
        if (value3 < value4) {
            value3++;
            value2 = payload[value3 - 1];
            // If the load dispatch takes over, the loop pauses and finishLoop is not reached.
            if (room.sendLoadDispatch(value0, value2, (byte) 6, new int[]{value1}))
                return;
            int cost = room.mode == 2 ? 100 : 1;
            // Otherwise every remaining slot, from the current one to the end, is advanced at once
            // if it is below its scriptOffset (by 100 in mode 2, else by 1), and the loop ends.
            for (int i = value3; i <= value4; i++) {
                Side side = room.slots[payload[i - 1]];
                if (side.depth < side.scriptOffset)
                    side.advance(cost);
            }
        }
        finishLoop(room);
    }
}
