/*
 * Runs a batched branch request across several target slots, one at a time, then resolves it
 * against the op paused beneath it on the action queue. attempt locks the sender, broadcasts the
 * message and queues this op under 72, then hands the request to the first target. Each answer
 * comes back through advance, which records it and moves start to the next key until span steps
 * are done, then calls dispatch. dispatch closes 72 and picks a path by the next opcode and by
 * version. Version 1 resumes the underlying op's own path; version 2 either marks that op answered
 * or builds a BranchPeephole evaluation from the lattice coordinates.
 */
package vm.ops;

import app.frame.RangePacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleAi;

/**
 * Batched branch request (opcode 72). The targets are walked one step at a time:
 * {@code keys[step - 1]} is the target index used for the current step.
 */
public final class BranchOp2 extends RangePacket
{
    // ── Constructors ────────────────────────────────────────────────────

    public BranchOp2(byte kind, byte mode, byte start, byte[] keys)
    {
        super(kind, mode, start, keys);
    }

    /** Deserialise from raw bytes. */
    public BranchOp2(byte[] raw, int offset)
    {
        super(raw, offset);
    }

    /** Hand the request to the current target, or send the response when it is waiting. */
    private void toggle(MethodRewriter session)
    {
        // start names the slot asked at this step; advance moves it to the next key before calling
        // here.
        Side renderer = session.slots[start];
        // A locked target gets the response sent directly instead of having this op handed to it
        // through setState(72, ...).
        if (renderer.isLocked)
            session.sendResponse();
        else renderer.setState(72, this);
    }

    // ── Request protocol ────────────────────────────────────────────────

    /**
     * Sender side: lock the sending slot, broadcast the request and queue this op
     * under opcode 72 before asking the first target.
     */
    public final void attempt(MethodRewriter session, Packet message)
    {
        // The sender is locked here, and only the version 2 paths for InvokeOp2 and the default
        // case unlock it again.
        session.slots[kind].state.locked = true;
        MessageThread.broadcastData(message);
        // Queued under 72 to match the expect(72) that opens dispatch.
        session.actionQueue.push(72, this);
        toggle(session);
    }

    // ── Each side runs its own rules ────────────────────────────────────

    /**
     * Resolve the batch against the op queued beneath it, branching on
     * {@code version} (1 or 2).
     */
    public final void dispatch(MethodRewriter session, int[] latticeCoords, boolean inBounds)
    {
        session.actionQueue.expect(72);
        // The opcode of the op beneath this one picks the continuation; any opcode without its own
        // case takes the default branch.
        switch (session.actionQueue.nextOpcode())
        {
            case 32 ->
            { // CallChain
                CallChain op = (CallChain) session.actionQueue.current();
                switch (version)
                {
                    case 2 ->
                    {
                        session.annotator.record(this);
                        // Mark this step consumed (branch=2) and advance the chain.
                        op.secondary[op.step - 1] = 2;
                        // pending stores the zero-based index of the step just consumed, e.g. step
                        // 2 gives pending 1.
                        op.pending = (byte) (op.step - 1);
                        op.nextTarget(session);
                    }
                    case 1 -> op.dispatch(session);
                }
            }
            case 46 ->
            { // InvokeOp2
                InvokeOp2 op = (InvokeOp2) session.actionQueue.current();
                switch (version)
                {
                    case 2 ->
                    {
                        // Releases the lock set on the sender in attempt before the invoke is
                        // applied with hover tile 0.
                        session.slots[kind].state.locked = false;
                        session.annotator.record(this);
                        op.applyWith(session, (byte) 0);
                    }
                    case 1 -> op.toggle(session);
                }
            }
            case 51 ->
            { // StoreOp2
                StoreOp2 op = (StoreOp2) session.actionQueue.current();
                switch (version)
                {
                    case 2 ->
                    {
                        session.annotator.record(this);
                        BranchPeephole eval = new BranchPeephole(
                                op.left, op.right, latticeCoords, (byte) 0,
                                BattleAi.getCardTypeCode(latticeCoords), false);
                        // The last argument is true when the coordinates were not in bounds; the
                        // call from advance passes null coordinates with inBounds false, so it is
                        // true there.
                        eval.start(session, null, true, !inBounds);
                    }
                    case 1 -> op.toggle(session);
                }
            }
            case 212 ->
            { // GotoChain
                GotoChain op = (GotoChain) session.actionQueue.current();
                switch (version)
                {
                    case 2 ->
                    {
                        session.annotator.record(this);
                        Side activator = session.slots[kind];
                        BranchPeephole eval = new BranchPeephole(
                                kind, this.mode6, latticeCoords, (byte) 0,
                                BattleAi.getCardTypeCode(latticeCoords), BattleAi.canMoveAgain(activator));
                        eval.start(session, null, true, !inBounds);
                    }
                    case 1 -> op.prepareEmit(session);
                }
            }
            case 165 ->
            { // BlockEnter
                switch (version)
                {
                    case 2 ->
                    {
                        // BlockEnter here, and BlockExit below, are popped off the queue on
                        // version 2, whereas the other cases read their op with current().
                        BlockEnter op = (BlockEnter) session.actionQueue.pop();
                        BranchPeephole eval = new BranchPeephole(
                                op.kind, op.argument, latticeCoords, (byte) 0,
                                BattleAi.getCardTypeCode(latticeCoords), false);
                        BlockEnter.applyBlock(session, null, eval);
                    }
                    case 1 -> ((BlockEnter) session.actionQueue.current()).execute(session);
                }
            }
            case 178 ->
            { // BlockExit
                switch (version)
                {
                    case 2 ->
                    {
                        Side activator = session.slots[kind];
                        BlockExit op = (BlockExit) session.actionQueue.pop();
                        BranchPeephole eval = new BranchPeephole(
                                op.kind, op.argument, latticeCoords, (byte) 0,
                                BattleAi.getCardTypeCode(latticeCoords),
                                BattleAi.canMoveAgain(activator));
                        BlockExit.applyBlockFlagged(session, null, eval);
                    }
                    case 1 -> ((BlockExit) session.actionQueue.current()).execute(session);
                }
            }
            default ->
            {
                switch (version)
                {
                    case 2 ->
                    {
                        Side activator = session.slots[kind];
                        // Unlike the cases above, the default path itself clears the sender's lock
                        // before evaluating, and it passes whether the sender can move again.
                        activator.state.locked = false;
                        BranchPeephole eval = new BranchPeephole(
                                kind, this.mode6, latticeCoords, (byte) 0,
                                BattleAi.getCardTypeCode(latticeCoords),
                                BattleAi.canMoveAgain(activator));
                        eval.start(session, null, true, !inBounds);
                    }
                    // When nothing recognised lies beneath, version 1 falls back to the session's
                    // turn-state handling.
                    case 1 -> session.handleTurnState();
                }
            }
        }
    }

    public final void advance(MethodRewriter session, Packet message)
    {
        MessageThread.broadcastData(message);
        // Mark the current step answered, then advance to the next target.
        values3[step - 1] = 1;
        stop = (byte) (step - 1);
        // span bounds the number of targets; e.g. with span 3 and step 1, answers move start to
        // keys[1] and then keys[2], and the third answer reaches dispatch.
        if (step < span)
        {
            ++step;
            // start must follow step so that toggle asks the new target instead of the one that
            // just answered.
            start = keys[step - 1];
            toggle(session);
        }
        else
        {
            // Null coordinates with inBounds false are passed, so any BranchPeephole built in
            // dispatch gets its negated bounds flag set to true.
            dispatch(session, null, false);
        }
    }
}
