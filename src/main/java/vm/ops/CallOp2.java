package vm.ops;

import app.frame.StateMessage;
import app.game.room.Base;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;

/**
 * Single-byte op that applies an amount from the slot {@code actor} to the slot {@code typeId}.
 */
public final class CallOp2 extends StateMessage
{
    public CallOp2(byte kind)
    {
        super(kind);
    }



    /**
     * Continue the op queued under {@code opcode2}.
     */
    public static void dispatchTail(MethodRewriter session, int opcode2)
    {
        // Only 15 and 29 are continued; for any other opcode the queue stays as the pop left it.
        switch (opcode2)
        {
            case 15 ->
            { // BranchPeephole
                BranchPeephole op = (BranchPeephole) session.actionQueue.current();
                op.continueAfterResponse(session);
            }
            case 29 ->
            { // IterRule
                IterRule op = (IterRule) session.actionQueue.current();
                op.nextIter(session);
            }
        }
    }

    // ── State machine ───────────────────────────────────────────────────

    /**
     * Offer the follow-up matching the slot's flags. Returns true when a follow-up
     * was sent and this op must wait for it.
     */
    private boolean tryBranch(MethodRewriter session, Side renderer)
    {
        // The first matching flag decides; 54 offers the exchange to the slot passed in, not to
        // actor.
        if (renderer.hasFlagMatching(32, false))
        {
            session.sendTileOffer(subType2, number, BattleAi.calcLevelCost(number, session.mode));
            return true;
        }
        else if (renderer.hasFlagMatching(54, false)){
            session.sendReturnOp(renderer.kind);
            return true;
        }
        else if (renderer.hasFlagMatching(26, false))
        {
            if (!session.slots[typeId].isDisabled)
            {
                session.sendDispatchOp(subType2, typeId);
                return true;
            }
        }
        else if (renderer.hasFlagMatching(28, false))
        {
            if (!session.slots[typeId].isDisabled)
            {
                session.sendSlotPair(subType2, typeId);
                return true;
            }
        }
        else if (renderer.hasFlagMatching(64, false))
        {
            return session.sendStackOp(subType2, number);
        }

        return false;
    }

    public final void toggle(MethodRewriter session)
    {
        BattleUnit target = session.slots[subType2];
        // With flag 31 in mode 2, count is stored; in mode 1 it is marked in the bit reader
        // instead.
        if (mode == 2 && target.hasFlagMatching(31, false))
        {
            new StoreRule(subType2, count).applyStore(session);

        }
        else if (mode == 1)
        {
            session.bitReader.mark(count);
        }
        Side holder = session.slots[session.defaultSlot];
        if (Base.canLinkWith(holder, target, count, session.mode))
        {
            // Queued under 180 only when canAct allows; StackOp continues opcode 180 through
            // fallThrough.
            session.actionQueue.push(180, this);
            session.dealToSeat(subType2);
        }
        else
        {
            advanceIndex(session);
        }
    }

    public final void advanceIndex(MethodRewriter session)
    {
        if (status == 1)
        {
            // Status 1 first tries a paired request; when none is sent, the amount is applied at
            // once.
            if (!session.sendCallRule(subType2, typeId, 2, (byte) 3, (byte) 2, null))
                recordTarget(session);
        }
        else recordTarget(session);
    }

    /**
     * Compute the amount from the mode and the actor's card, apply it, then report a
     * knockout or try the flag follow-ups.
     */
    public final void recordTarget(MethodRewriter session)
    {
        Side activator = session.slots[subType2];
        if (session.mode == 2)
        {
            // Mode 2 gives 100 for card type 3 and 200 otherwise; other modes give 1 or 2. A
            // missing card counts as not type 3.
            number = activator.slotE != null && activator.slotE.shieldType == 3 ? 100 : 200;
        }
        else
        {
            number = activator.slotE != null && activator.slotE.shieldType == 3 ? 1 : 2;
        }

        // The result of consumeCount is kept in amount, because fallThrough decides on it.
        number = activator.consumeCount(number, (byte) 3, false);
        activator.isHidden = activator.isMarked;

        if (!session.tryActivateSlot(activator))
        {
            if (activator.depth <= 0)
            {
                session.sendActionPair(subType2, typeId);
            }
            else if (!tryBranch(session, activator)){
                fallThrough(session);
            }
        }

    }

    /**
     * Retry hook: without a move left on the given slot, try the flag follow-ups first;
     * fall through when none was sent.
     */
    public final void retryBranch(Side target, MethodRewriter session)
    {
        // With a move left no follow-up is tried. Unlike InvokeOp2, the given slot is the one
        // whose flags are tested.
        if (target.isDisabled || !tryBranch(session, target))
            fallThrough(session);
    }

    /** Send the follow-up request when one is due, otherwise drop this op and continue the next. */
    public final void fallThrough(MethodRewriter session)
    {
        // The follow-up needs status 1 and an amount above 0.
        if (status == 1 && (number > 0))
        {
            if (!session.sendFusedJump(typeId, subType2, null, (byte) 3, number, (byte) 4))
            {
                // This op is dropped before the continuation, so nextOpcode reports the op that
                // was beneath it.
                session.actionQueue.pop();
                dispatchTail(session, session.actionQueue.nextOpcode());
            }
        }
        else
        {
            session.actionQueue.pop();
            dispatchTail(session, session.actionQueue.nextOpcode());
        }
    }


}
