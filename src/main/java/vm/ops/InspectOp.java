package vm.ops;

import app.frame.WeightsPacket;
import app.game.room.MethodRewriter;
import app.game.room.Side;

/**
 * Offer (state 63) to the attacker kind, whose attack hits mode: instead of dealing damage it
 * may discard the cards in values from the target.
 */
public final class InspectOp extends WeightsPacket {

    public InspectOp(byte kind, byte target) {
        super(kind, target);
    }

    /**
     * State 63 is already popped. With values the target loses those cards and the attack ends
     * without damage; without, the attack deals its damage.
     */
    public final void emitCast(MethodRewriter room) {
        BranchPeephole attack = (BranchPeephole) room.actionQueue.peekCard();
        if (values != null && values.length > 0) {
            Side target = room.slots[mode];
            for (int i = 0; i < values.length; i++) {
                target.releaseItem(values[i]);
            }
            room.bitReader.releaseAll(values);
            room.annotator.record(this);
            attack.finish(room);
        } else {
            attack.stageResolve(room);
        }
    }
}
