package vm.ops;

import app.frame.ByteAckPacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * Resumes the queued branch action, waiting for the player first if needed.
 */
public final class BlockExit extends ByteAckPacket {

    public BlockExit(byte playerIndex, byte flag) {
        super(playerIndex, flag);
    }

    public static void endBlock(MethodRewriter context, Packet payloadPkt) {
        MessageThread.broadcastData(payloadPkt);
        ((BranchPeephole) context.actionQueue.peekCard()).finish(context);
    }

    public static void applyBlockFlagged(MethodRewriter context, Packet payloadPkt, BranchPeephole arg) {
        // forced is set before activate is called.
        arg.active = true;
        arg.start(context, payloadPkt, true, true);
    }

    public final void execute(MethodRewriter context) {
        Side player1 = context.slots[kind]; // the attacker is asked (argument is its target), as the client's SlashEffect asks it
        // A waiting player continues at once with packet 176. Otherwise this op is stored on the
        // player under state 178.
        if (player1.isLocked) {
            BlockExit.endBlock(context, new Packet(176, context.baseOffset, 3));
        } else {
            player1.setState(178, this);
        }
    }
}
