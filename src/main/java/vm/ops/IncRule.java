/*
 * Each applied packet is rebroadcast, value1 is raised by one, and the room rechecks calls for the
 * slot in value0.
 */
package vm.ops;

import app.frame.FlaggedRecord2;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.net.Packet;

public final class IncRule extends FlaggedRecord2 {
    public IncRule(byte kind) {
        super(kind);
    }

    public void applyInc(MethodRewriter room, Packet packet) {
        MessageThread.broadcastData(packet);
        value1++;
        room.checkCalls(room.slots[value0]);
    }
}
