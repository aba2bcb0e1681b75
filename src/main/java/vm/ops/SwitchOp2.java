package vm.ops;

import app.frame.PayloadMessage;
import app.game.room.MethodRewriter;
import app.game.room.Side;

/** Byte + int32 + byte, with a list of target slots. */
public final class SwitchOp2 extends PayloadMessage
{
    public SwitchOp2(byte v1, int vs, byte v2)
    {
        super(v1, vs, v2);
    }

    public SwitchOp2(byte[] data, int offset)
    {
        super(data, offset);
    }

    /**
     * Flip the toggled state of the current target, then move on.
     */
    public final void toggle(MethodRewriter session)
    {
        final Side renderer = session.slots[extraA];
        renderer.isMarked = !renderer.isMarked;
        advanceIndex(session);
    }


    /** Request the next target; after the last one mark {@code index} and close opcode 150. */
    public final void advanceIndex(MethodRewriter session)
    {
        // position counts from 1, so targets[position - 1] is the current target; after length
        // steps the op closes.
        if (extraB < extraC)
        {
            extraB++;
            extraA = payload[extraB - 1];
            // When no partial request goes out, the flip happens at once and toggle comes back
            // here, so the remaining targets are visited in turn.
            if (!session.sendLoadDispatch(typeId, extraA,(byte)14, new int[]{index}))
            {
                toggle(session);
            }

        }
        else
        {
            // Runs only after the last target, marking index once for the whole list.
            session.bitReader.mark(index);
            session.actionQueue.expect(150);
            session.handleTurnState();
        }
    }

}
