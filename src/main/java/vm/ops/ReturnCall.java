/*
 * Only behaviour is the static finishCall. It emits 259 before broadcasting, then reads two ints
 * from the context and sends them as an int list.
 */
package vm.ops;

import app.frame.ListPacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.net.Packet;

/**
 * Applies two indices read from the context.
 */
public final class ReturnCall extends ListPacket {

    public ReturnCall(byte flag) {
        super(flag);
    }

    public static void finishCall(MethodRewriter context, Packet payloadPkt) {
        context.actionQueue.emit(259);
        MessageThread.broadcastData(payloadPkt);
        context.sendIntList(context.readInts(2));
    }
}
