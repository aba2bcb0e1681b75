package vm.ops;

import app.frame.PaddedMessage;
import app.game.room.Base;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleUnit;

/**
 * Slot index + int32; resolves a picked tile for the slot {@code kind}.
 */
public final class ArrayOp extends PaddedMessage
{
    public ArrayOp(byte kind, int index)
    {
        super(kind, index);
    }

    /**
     * Read the picked tile, record whether it is available (1) or not (2), broadcast the
     * pick as opcode 89, then let a responding slot move or advance directly.
     */
    public final void toggle(MethodRewriter session)
    {
        BattleUnit target = session.slots[typeId];

        // The tile is read from the session at this point; the constructor does not supply it.
        index4 = session.readInt();

        // padding records availability, 1 for available and 2 for not; advanceIndex branches on
        // it.
        if (Base.isNotOfType(index4, target))
            padding = 1;
        else padding = 2;
        // A slot with flag 31 forces mode 2, which sends advanceIndex down the store path.
        if (target.hasFlagMatching(31, false))
            mode = 2;
        // Broadcast only after padding and mode are set, so the packet carries both.
        MessageThread.broadcastData(new Packet(89, session.baseOffset, toBytes()));
        byte responder = Base.findTargetIndex(typeId, -1, 0, session.slots);
        // A negative result means no slot responds, so the pick is resolved at once.
        if (responder >= 0)
        {
            session.broadcastMove(responder, typeId, index4, (byte) 0, (byte) -1);
        }
        else
        {
            advanceIndex(session);
        }
    }




    public final void advanceIndex(MethodRewriter session)
    {
        switch (padding)
        {
            case 1 ->
            {
                Side renderer = session.slots[typeId];
                if (mode == 2 && renderer.hasFlagMatching(31, false))
                {
                    StoreRule stick = new StoreRule(typeId, index4);
                    stick.applyStore(session);
                }
                else if (mode == 1)
                {
                    session.bitReader.mark(index4);    //update the bit mask so they wont be selected again
                }
                // Only an available tile clears the flagged state.
                renderer.state.isActive = false;

            }
            case 2 ->
            {
                BattleUnit renderer = session.slots[typeId];
                if (mode == 2 && renderer.hasFlagMatching(31, false))
                {
                    StoreRule stick = new StoreRule(typeId, index4);
                    stick.applyStore(session);
                }
                else if (mode == 1)
                {
                    session.bitReader.mark(index4);    //update the bit mask so they wont be selected again
                }

            }
        }

        Side lead = session.slots[typeId];
        Side partner = session.slots[session.defaultSlot];
        if (this.padding != 3 && Base.canLinkWith(partner, lead, index4, session.mode))
        {
            // The entry pushed under 41 is the one recordTarget closes with expect(41).
            session.actionQueue.push(41, this);
            session.dealToSeat(typeId);
        }
        else
        {
            recordTarget(session);
        }
    }


    public final void recordTarget(MethodRewriter session)
    {
        session.actionQueue.expect(41);

        session.bitReader.mark(value);
        Side s = session.slots[typeId];
        // The pending card and its index (-1) are cleared before the turn resets.
        s.slotA = null;
        s.slotAIndex = -1;

        session.endAction(false);
    }

}
