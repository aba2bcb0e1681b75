package vm.ops;

import app.frame.StatusMessage;
import app.game.room.Base;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleAi;
import app.slots.BattleUnit;

/**
 * Invoke request (opcode 46) between the slots {@code kind} and {@code opponent},
 * aimed at {@code slot}.
 */
public final class InvokeOp2 extends StatusMessage
{
    public InvokeOp2(byte kind, byte slot, byte mode, int index, byte level)
    {
        super(kind, slot, mode, index, level);
    }

    /** Deserialise from raw bytes. */
    public InvokeOp2(byte[] raw, int offset)
    {
        super(raw, offset);
    }

    // ── Chain prediction ────────────────────────────────────────────────

    /**
     * Offer the follow-up matching the targeted unit's flags. Returns true when a
     * follow-up request was sent and this op must wait for it.
     */
    private boolean tryFold(MethodRewriter session)
    {
        // holderSlot is the other member of the pair: opponent when the target is kind itself,
        // kind otherwise.
        byte holderSlot = (slot == typeId) ? mode7 : typeId;
        BattleUnit renderer = session.slots[slot];
        // Flags are tested in this fixed order and only the first match decides. A later flag is
        // never tried, even when the first match sends nothing.
        if (renderer.hasFlagMatching(24, false))
        {
            // When an entry with opcode 131 sits directly behind this op, no follow-up is sent.
            if (session.actionQueue.stateAt(1) == 131) return false;
            if (trailer == 1)
            {
                session.sendRequestList(slot, new int[]{index2});
                return true;
            }
        }
        else if (renderer.hasFlagMatching(32, false))
        {
            // The offer's cost comes from counter and the mode.
            int count = BattleAi.calcLevelCost(number, session.mode);
            session.sendTileOffer(slot, number, count);
            return true;
        }
        else if (renderer.hasFlagMatching(54, false))
        {
            session.sendReturnOp(slot);
            return true;
        }
        else if (renderer.hasFlagMatching(26, false))
        {
            if (!session.slots[holderSlot].isDisabled)
            {
                session.sendDispatchOp(slot, holderSlot);
                return true;
            }
        }
        else if (renderer.hasFlagMatching(28, false))
        {
            if (!session.slots[holderSlot].isDisabled)
            {
                session.sendSlotPair(slot, holderSlot);
                return true;
            }
        }
        else if (renderer.hasFlagMatching(64, false))
        {
            // Whether this op waits depends on whether sendWithCount actually sent something.
            return session.sendStackOp(mode7, number);
        }
        return false;
    }


    // ── Request protocol ────────────────────────────────────────────────

    /** Hand the request to the targeted slot, or send the confirmation when it is waiting. */
    public final void toggle(MethodRewriter session)
    {
        Side renderer = session.slots[slot];
        if (renderer.isLocked)
            session.sendConfirm();
        else
            renderer.setState(46, this);
    }

    public final void attempt(MethodRewriter session, Packet message)
    {
        MessageThread.broadcastData(message);
        reserved = 1;
        ttl = 1800;
        byte holderSlot = (slot == typeId) ? mode7 : typeId;
        // When no paired request goes out, the amount is applied at once.
        if (!session.sendCallRule(slot, holderSlot, 1, (byte) 1, trailer, new int[]{index2}))
            advanceIndex(session);
    }

    /**
     * Start the invoke: queue it under opcode 46, consume {@code targetIndex} from the
     * sender and reset the target's attempts. An {@code echoed} op skips the build command,
     * the mark, the broadcast and the partial request.
     */
    public final void enterLoop(MethodRewriter session, Packet message, boolean echoed)
    {
        // Stored so that the final check reads this.echoed.
        this.flag = echoed;

        if (!echoed)
        {
            session.sendBuildCommand(typeId);
            session.bitReader.mark(index2);
        }
        // Pushed before any request goes out, so replies find opcode 46 at the head.
        session.actionQueue.push(46, this);
        Side renderer = session.slots[typeId];
        renderer.removeFlag(index2);

        Side target = session.slots[slot];
        // Resetting attempts restarts recordTarget's limit of two tries for this invoke.
        target.state.attempts = 0;
        target.state.locked = false;
        session.annotator.record(this);

        // The target's flag 65 is checked before the sender's, so when both have it only the
        // target's offer is sent. The count is 2 when the other slot has a target link, and 1
        // otherwise.
        if (target.hasFlagMatching(65, false))
        {
            boolean pk = renderer.hasTargetLink();
            int count = pk ? 2 : 1;
            session.sendMeldOffer(target.kind, (byte) 2, count);
        }
        else if (renderer.hasFlagMatching(65, false))
        {
            boolean pk = target.hasTargetLink();
            int count = pk ? 2 : 1;
            session.sendMeldOffer(renderer.kind, (byte) 2, count);
        }

        if (!echoed)
        {
            MessageThread.broadcastData(message);
        }

        // An echoed op never sends the partial request and asks the target directly.
        if (this.flag
            || !session.sendLoadDispatch(typeId, mode7, (byte) 0, new int[]{index2}))
            toggle(session);
    }

    /**
     * Retry hook: without a move left on the given slot, try the flag follow-ups first;
     * fall through when none was sent.
     */
    public final void retryBranch(Side hostileSlot, MethodRewriter session)
    {
        // When the slot has a move left, no follow-up is tried.
        if (!hostileSlot.isDisabled && tryFold(session))
            return;
        fallThrough(session);
    }

    public final void applyWith(MethodRewriter session, byte hoverTile)
    {
        Side renderer = session.slots[slot];
        renderer.state.pending = true;
        // This increment is the count that recordTarget compares against 2.
        renderer.state.attempts++;
        // Without flag 71, or with hoverTile other than 3, control goes straight to recordTarget.
        // A meld request that is sent ends the call here.
        if (!renderer.hasFlagMatching(71, false))
        {
        }
        else if ((hoverTile == 3))
        {
            byte holderSlot = (this.typeId == slot) ? mode7 : typeId;
            boolean result = session.sendSwitchJump(slot, holderSlot, (byte) 1);
            if (result) return;
        }
        recordTarget(session);
    }

    /**
     * Compute the amount for the targeted slot from the mode, its card and the other
     * slot's state, then apply it: report a knockout when health is used up, otherwise
     * try the flag follow-ups.
     */
    public final void advanceIndex(MethodRewriter session)
    {
        byte holderSlot = typeId;
        if (slot == typeId)
            holderSlot = mode7;
        Side target = session.slots[slot];
        Side source = session.slots[holderSlot];
        if (session.mode == 2)
        {
            // In mode 2, attack 350 against defense 200 gives 150, and a bonus adds 100 for 250.
            // Card type 3 caps the result at 100. A negative result becomes 0.
            int amount = source.groupId - target.rank;
            // At most one +100 applies: flag 30 counts only when variant is 1, and the state bonus
            // counts only when that first test fails.
            if (level == 1 && source.hasFlagMatching(30, false))
                amount += 100;
            else if (source.state.evadeBonus > 0)
                amount += 100;
            if (target.slotE != null && target.slotE.shieldType == 3 && amount > 100)
                amount = 100;
            number = amount < 0 ? 0 : amount;
        }
        else
        {
            // Outside mode 2 the amount is 2 with either bonus and 1 without; card type 3 always
            // gives 1. A missing card counts as not type 3.
            int amount = level == 1 && source.hasFlagMatching(30, false) ? 1 + 1
                    : source.state.evadeBonus > 0 ? 1 + 1 : 1;
            number = target.slotE != null && target.slotE.shieldType == 3 ? 1 : amount;
        }
        // counter is replaced by whatever consumeCount returns.
        number = target.consumeCount(number, (byte) 1, false);
        // With carryOver, the remaining health is added to counter and health drops to 0, so the
        // knockout branch follows unless tryActivateSlot takes over.
        if (session.liveness.deathDuel && target.depth > 0)
        {
            number += target.depth;
            target.depth = 0;
        }
        // When tryActivateSlot returns true, this path ends here.
        if (!session.tryActivateSlot(target))
        {
            if (target.depth <= 0)
                session.sendActionPair(slot, holderSlot);
            else if (!tryFold(session))
                fallThrough(session);
        }
    }

    /**
     * Ask the targeted slot again while the path is clear and it has tried fewer than
     * two times; otherwise switch to the other slot of the pair.
     */
    public final void recordTarget(MethodRewriter session)
    {
        Side renderer = session.slots[slot];

        boolean safe = Base.isMutualBlock(typeId, mode7, slot, session.slots);
        // An unclear path or two or more tries moves the request to the other seat; that seat
        // starts with attempts 0 and unlocked.
        if (!safe || renderer.state.attempts >= 2)
        {
            // When slot is opponent the request goes to kind; in every other case it goes to
            // opponent.
            slot = (this.slot == mode7) ? this.typeId : mode7; // other seat
            Side renderer2 = session.slots[slot];
            renderer2.state.attempts = 0;
            renderer2.state.locked = false;
            if (renderer2.isLocked)
                session.sendConfirm();
            else renderer2.setState(46, this);

        }
        else
        {
            renderer.state.locked = false;
            if (renderer.isLocked)
                session.sendConfirm();
            else renderer.setState(46, this);
        }
    }

    public final void fallThrough(MethodRewriter session)
    {
        // Closes 46. A 131 entry beneath it is read and closed too; otherwise a kind slot with a
        // move left also closes NextTurn (4) before the turn advances.
        session.actionQueue.expect(46);
        switch (session.actionQueue.nextOpcode())
        {
            case 131 ->
            {
                session.actionQueue.current();
                session.actionQueue.expect(131);
                session.handleTurnState();
            }
            default ->
            {
                Side holder = session.slots[typeId];
                if (holder.isDisabled)
                {
                    session.actionQueue.expect(4);
                    session.advanceTurn((BattleUnit) holder);
                }
                else
                {
                    session.handleTurnState();
                }
            }
        }
    }


}
