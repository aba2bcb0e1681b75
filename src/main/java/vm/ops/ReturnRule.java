/*
 * Handles queued entry 177 for the slot in value0. Unless the given slot is locked, tryReturn may
 * send a tile offer (flag 32, cost from value2) or a return op (flag 54). Otherwise emitReturn
 * pops 177 and moves the turn on.
 */
package vm.ops;

import app.frame.TaggedPairRecord;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;

public final class ReturnRule extends TaggedPairRecord {
    public ReturnRule(byte who) {
        super(who);
    }

    public void applyReturn(MethodRewriter room, Side from) {
        // The lock check is on from, which may be a different slot from value0.
        if (from.isLocked || !tryReturn(room))
            emitReturn(room);
    }

    public boolean tryReturn(MethodRewriter room) {
        BattleUnit unit = room.slots[value0];
        boolean handled = false;
        if (unit.hasFlagMatching(32, false)) {
            int needed = BattleAi.calcLevelCost(value2, room.mode);
            room.sendTileOffer(value0, value2, needed);
            handled = true;
        } else if (unit.hasFlagMatching(54, false)) {
            room.sendReturnOp(value0);
            handled = true;
        }
        return handled;
    }

    public void emitReturn(MethodRewriter room) {
        room.actionQueue.pop(177);
        Side target = room.slots[value0];
        // A locked target also pops entry 1 and advances its own turn; otherwise advanceTurn2 is
        // used.
        if (target.isLocked) {
            room.actionQueue.pop(1);
            room.advanceTurn((BattleUnit) target);
        } else {
            room.advanceTurn2();
        }
    }
}
