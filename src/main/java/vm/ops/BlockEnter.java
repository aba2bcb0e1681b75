package vm.ops;

import app.frame.PairBytePacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * Resumes the queued branch action, waiting for the player first if needed.
 */
public final class BlockEnter extends PairBytePacket {

    public BlockEnter(byte playerIndex, byte flag) {
        super(playerIndex, flag);
    }

    public static void beginBlock(MethodRewriter context, Packet payloadPkt) {
        MessageThread.broadcastData(payloadPkt);
        // The queued argument must be a BranchPeephole. Phase 3 is set before emitAfterCall runs.
        BranchPeephole arg = (BranchPeephole) context.actionQueue.peekArg();
        arg.state = 3;
        arg.stageFollowUp(context);
    }

    public static void applyBlock(MethodRewriter context, Packet payloadPkt, BranchPeephole arg) {
        arg.start(context, payloadPkt, true, true);
    }

    public final void execute(MethodRewriter context) {
        Side player1 = context.slots[kind]; // the attacker is asked (argument is its target), as the client's BladeKillEffect asks it
        // A waiting player continues at once with packet 162. Otherwise this op is stored on the
        // player under state 165.
        if (player1.isLocked) {
            BlockEnter.beginBlock(context, new Packet(162, context.baseOffset, 3));
        } else {
            player1.setState(165, this);
        }
    }
}
