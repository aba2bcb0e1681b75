package vm.ops;

import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.frame.IntListMessage;
import app.slots.BattleUnit;

/**
 * Slot index + list of indices.
 */
public final class NewOp extends IntListMessage
{
    public NewOp(byte kind)
    {
        super(kind);
    }

    /**
     * Close opcode 80 (苦肉). A seat still in play takes the indices; for a seat out of play
     * they are unmarked and the turn advances.
     */
    public final void toggle(MethodRewriter session)
    {
        session.actionQueue.expect(80);
        Side renderer = session.slots[typeId];
        // A seat still in play keeps the indices. For a seat out of play they are unmarked in the
        // bit reader and NextTurn (4) is closed before the turn advances (client: GainTokensAction).
        if (!renderer.isDisabled)
        {
            renderer.applyIndices(values);
            session.handleTurnState();
        }
        else
        {
            session.bitReader.releaseAll(values);
            session.actionQueue.expect(4);
            session.advanceTurn((BattleUnit) renderer);
        }
    }

}
