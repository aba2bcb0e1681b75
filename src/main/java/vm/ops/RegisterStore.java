/*
 * Broadcasts the packet and applies listB as index flags to the slot named by flagA. It then emits
 * 195 and ends the action with true.
 */
package vm.ops;

import app.frame.DualListPacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * Store the payload in the target slot.
 */
public final class RegisterStore extends DualListPacket {

    public RegisterStore(byte targetSlot, int payload) {
        super(targetSlot, payload);
    }

    public final void execute(MethodRewriter context, Packet payloadPkt) {
        MessageThread.broadcastData(payloadPkt);
        Side target = context.slots[flagA];
        context.applyIndexFlags(target, listB);
        context.actionQueue.emit(195);
        context.endAction(true);
    }
}
