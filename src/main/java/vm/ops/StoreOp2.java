package vm.ops;

import app.frame.SizePacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleUnit;

/**
 * Store request (opcode 52): the slot {@code kind} takes over the linked index held by
 * the slot {@code left}.
 */
public final class StoreOp2 extends SizePacket
{
    // ── Constructors ────────────────────────────────────────────────────

    public StoreOp2(byte kind, int left)
    {
        super(kind, left);
    }

    /** Deserialise from raw bytes. */
    public StoreOp2(byte[] raw, int offset)
    {
        super(raw, offset);
    }

    // ── Request protocol ────────────────────────────────────────────────

    /** Hand the request to the slot {@code left}, or send the discard when it is waiting. */
    public final void toggle(MethodRewriter session)
    {
        // left is the partner slot that has to answer.
        Side renderer = session.slots[left];
        if (renderer.isLocked)
        {
            session.sendDiscard();
        }
        else
        {
            renderer.setState(52, this);
        }
    }

    /**
     * Broadcast, move the partner's linked index to the lead slot, clear the partner's
     * link and slot, then advance.
     */
    public final void attempt(MethodRewriter session, Packet message)
    {
        MessageThread.broadcastData(message);
        Side lead = session.slots[kind];
        Side partner = session.slots[left];
        // linkedIndex must be read before it is reset to -1 below; otherwise the lead would
        // receive -1.
        lead.onIndexChanged(partner.slotFIndex);
        partner.slotF = null;
        partner.slotFIndex = -1;
        session.sendAssignRole(left);
        advanceIndex(session);
    }

    /** Close opcode 51, then advance the turn if the slot still has a move. */
    public final void advanceIndex(MethodRewriter session)
    {
        // Opcode 51 must be at the head; with a move left, the NextTurn entry (4) is closed too
        // before the turn advances.
        session.actionQueue.expect(51);
        Side renderer = session.slots[kind];
        if (renderer.isDisabled)
        {
            session.actionQueue.expect(4);
            // The cast requires the slot to be a BattleUnit.
            session.advanceTurn((BattleUnit) renderer);
        }
        else
        {
            session.handleTurnState();
        }
    }
}
