package vm.ops;

import app.frame.ArrayBlockMessage;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.net.Packet;

/**
 * Two-byte signal (opcode 248) that continues the op paused beneath it.
 */
public final class StackOp extends ArrayBlockMessage
{
    public StackOp(byte v1, byte v2)
    {
        super(v1, v2);
    }

    /**
     * Continue the pending op at the head of the action queue, chosen by its opcode.
     */
    public static void toggle(MethodRewriter session)
    {
        // Nothing is popped here; each continuation reads the op with current() and closes it
        // itself if it needs to.
        switch (session.actionQueue.nextOpcode())
        {
            case 15 ->
                ((BranchPeephole) session.actionQueue.peekCard()).stageFollowUp(session); // BranchPeephole
            case 29 ->
                ((IterRule) session.actionQueue.current()).nextIter(session);   //IterRule
            case 32 ->
                ((CallChain) session.actionQueue.peekCard()).nextTarget(session); // CallChain
            case 42 ->
            { //IncrementOp
                IncrementOp op = (IncrementOp) session.actionQueue.current();
                // Only IncrementOp gets its state changed here, to 1. LoadOp.execute sets 2 for a
                // recorded pick.
                op.mode = 1;
                op.queueFollowUp(session);
            }
            case 46 ->
                ((InvokeOp2) session.actionQueue.current()).fallThrough(session); // InvokeOp2
            case 86 ->
                ((CondJumpOp) session.actionQueue.current()).emitFallback(session); // CondJumpOp
            case 114 ->
            {
                // The ValueOp continuation is static, so the queued op is read but not passed on.
                session.actionQueue.current();
                ValueOp.dispatchNext(session);
            }
            case 145 ->
                ((StoreOp) session.actionQueue.current()).emitJump(session); // StoreOp
            case 151 ->
                ((FusedJump) session.actionQueue.current()).dispatchNext(session); // FusedJump
            case 177 ->
                ((ReturnRule) session.actionQueue.current()).emitReturn(session); // ReturnRule
            case 180 ->
                ((CallOp2) session.actionQueue.current()).fallThrough(session); // CallOp2
            case 212 ->
                ((GotoChain) session.actionQueue.current()).nextCandidate(session); // 乱武, as the client's DyingAction goes on
            case 235 ->
                ((CallRule) session.actionQueue.current()).emitCall(session);   //CallRule
            case 246 ->
                ((ValueJump) session.actionQueue.current()).emitExit(session); //ValueJump
            default ->
            {
                // No paused op to continue.
            }
        }
    }

    public static void attempt(MethodRewriter session, Packet message)
    {
        MessageThread.broadcastData(message);
        // Opcode 248 has to be closed first, so nextOpcode sees the op paused beneath it.
        session.actionQueue.expect(248);
        toggle(session);
    }
}
