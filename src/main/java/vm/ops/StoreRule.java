package vm.ops;

import app.frame.PairRecord2;
import app.game.room.MethodRewriter;

/**
 * Holds an actor slot and an index, and applyStore tells that slot its index changed.
 */
public final class StoreRule extends PairRecord2 {
    public StoreRule(byte actorId, int idx) {
        super(actorId, idx);
    }

    public void applyStore(MethodRewriter room) {
        room.slots[value0].onIndexChanged(value1);
    }
}
