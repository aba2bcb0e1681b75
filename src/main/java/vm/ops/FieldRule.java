package vm.ops;

import app.frame.SimpleCodeRecord;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.net.Packet;

public final class FieldRule extends SimpleCodeRecord {
    public FieldRule(byte slot, byte idx) {
        super(slot, idx);
    }

    public static void applyField(MethodRewriter room, Packet packet) {
        MessageThread.broadcastData(packet);
        // Entry 261 is popped after the broadcast; the entry beneath must be an BranchPeephole.
        room.actionQueue.pop(261);
        ((BranchPeephole) room.actionQueue.peekCard()).continueAfterResponse(room);
    }
}
