package vm.ops;

import app.frame.ChoicePacket;
import app.game.room.MethodRewriter;

/**
 * Slot index + list of chosen indices.
 */
public final class LoadOp extends ChoicePacket
{
    public LoadOp(byte kind, int[] choices)
    {
        super(kind, choices);
    }

    /**
     * When {@code recording}, apply the picks to the slot and clear them from the bit reader;
     * then continue the pending op queued under {@code opcode}, marking it answered (2)
     * first when recording.
     */
    public final void execute(MethodRewriter session, int opcode, boolean recording)
    {
        // Only a recording call changes the slot or the bit reader; otherwise this only continues
        // the pending op.
        if (recording)
        {
            session.slots[kind].applyIndices(choices);
            session.bitReader.cancelReleaseAll(choices);
        }

        // opcode comes from the caller, not from the queue; it must match the op at the head, or
        // the cast throws ClassCastException.
        switch (opcode)
        {
            case 15 ->
            { // BranchPeephole
                BranchPeephole op = (BranchPeephole) session.actionQueue.current();
                if (recording)
                {
                    op.state = 2;
                    // A SwitchChain (66) directly behind the peephole is marked answered as well.
                    if (session.actionQueue.stateAt(1) == 66)
                        ((SwitchChain) session.actionQueue.cardAt(1)).version = 2;
                }
                op.stageFollowUp(session);
            }
            case 29 ->
            { // IterRule
                IterRule op = (IterRule) session.actionQueue.current();
                if (recording) op.value6 = 2;
                op.nextIter(session);
            }
            case 32 ->
            { // CallChain
                CallChain op = (CallChain) session.actionQueue.current();
                if (recording) op.version = 2;
                op.nextTarget(session);
            }
            case 42 ->
            { // IncrementOp
                IncrementOp op = (IncrementOp) session.actionQueue.current();
                if (recording) op.level = 2;
                op.queueFollowUp(session);
            }
            case 46 ->
            { // InvokeOp2
                InvokeOp2 op = (InvokeOp2) session.actionQueue.current();
                // InvokeOp2 keeps this mark in trailer; tryFold sends the request list only while
                // trailer is 1, so 2 stops it from being sent again.
                if (recording) op.trailer = 2;
                op.fallThrough(session);
            }
            case 145 ->
            { // StoreOp
                StoreOp op = (StoreOp) session.actionQueue.current();
                if (recording) op.scale = 2;
                op.emitJump(session);
            }
            case 151 ->
            { // FusedJump
                FusedJump op = (FusedJump) session.actionQueue.current();
                if (recording) op.state = 2;
                op.dispatchNext(session);
            }
            case 235 ->
            { // CallRule
                CallRule op = (CallRule) session.actionQueue.current();
                if (recording) op.value6 = 2;
                op.emitCall(session);
            }
            // For any other opcode the picks are still applied when recording, but no op is
            // continued.
            default ->
            {
            }
        }
    }
}
