/*
 * Resolves queued entry 191 by marking the slot in value1: confused when value3 is 1, blinded when
 * it is 2, and nothing for any other value. It then advances the turn of the slot in value0.
 */
package vm.ops;

import app.frame.ToggleRecord;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleUnit;

public final class FlagRule extends ToggleRecord {
    public FlagRule(byte kind) {
        super(kind);
    }

    /** Sets the first or second mark of the target depending on {@link #extra}. */
    public void applyFlag(MethodRewriter room, Packet packet) {
        MessageThread.broadcastData(packet);
        Side target = room.slots[value1];
        if (value3 == 1)
            target.state.isConfused = true;
        else if (value3 == 2)
            target.state.isBlinded = true;
        room.actionQueue.pop(191);
        room.advanceTurn((BattleUnit) room.slots[value0]);
    }
}
