/*
 * Handles a flag-removal request aimed at one slot and decides, by the opcode at the head of the
 * action queue, whether to apply it here or forward it. Under a pending NextTurn (4) it applies
 * only when the target is the current slot. Under a pending InvokeOp (12) it applies only when the
 * target is both that op's first and its kind. In every other case the op is sent to the target
 * slot.
 */
package vm.ops;

import app.frame.ShortValueMessage;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * Target slot + flag value.
 */
public final class CompareOp extends ShortValueMessage
{
    public CompareOp(byte kind, int count)
    {
        super(kind, count);
    }

    public CompareOp(byte[] raw, int offset)
    {
        super(raw, offset);
    }

    /**
     * Remove the flag {@code value} from the target slot when the pending op belongs to it;
     * otherwise send the op to that slot.
     */
    public final void attempt(MethodRewriter session, Packet message)
    {
        Side side = session.slots[typeId]; // the target slot
        switch (session.actionQueue.nextOpcode())
        {
            case 4 ->
            { // NextTurn
                // Only the slot whose turn it is may remove its own flag here; a request for any
                // other slot is forwarded.
                if (typeId == session.currentSlot.kind)
                {
                    MessageThread.broadcastData(message);
                    session.bitReader.mark(value);
                    side.removeFlag(value);
                    side.state.armed = true;
                    session.handleTurnState();
                }
                else
                {
                    MessageThread.sendTo(session, typeId);
                }
            }
            case 12 ->
            { // InvokeOp
                InvokeOp op = (InvokeOp) session.actionQueue.current();
                if (typeId == op.first && typeId == op.kind)
                {
                    MessageThread.broadcastData(message);
                    session.bitReader.mark(value);
                    side.removeFlag(value);
                    if (side.depth < side.scriptOffset) // heal
                    {
                        if (session.mode == 2) side.advance(100);
                        else side.advance(1);
                    }
                    // Writes 4 into the InvokeOp's per-step data at the current step and stores
                    // that step index in status, e.g. step 3 gives data[2] = 4 and status 2.
                    op.data[op.step - 1] = 4;
                    op.status = (byte) (op.step - 1);
                    // With depth left the invoke loop continues; at zero or below, a locked slot
                    // is acknowledged and any other slot is handed the op under 12.
                    if (side.depth > 0) op.emitLoop(session);
                    else
                    {
                        if (side.isLocked) session.sendAcknowledge();
                        else side.setState(12, op);
                    }
                }
                else MessageThread.sendTo(session, typeId);
            }
            default -> MessageThread.sendTo(session, typeId);
        }
    }
}
