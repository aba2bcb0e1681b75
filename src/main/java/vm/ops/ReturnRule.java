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
        // Automated sources skip the reactions; otherwise the return is emitted only when no
        // reaction took over.
        if (from.isLocked || !tryReturn(room))
            emitReturn(room);
    }

    public boolean tryReturn(MethodRewriter room) {
        BattleUnit unit = room.slots[kind];
        boolean handled = false;
        // Flag 32 is checked before flag 54, and only the first match is used.
        if (unit.hasFlagMatching(32, false)) {
            int needed = BattleAi.calcLevelCost(extra, room.mode);
            room.sendTileOffer(kind, extra, needed);
            handled = true;
        } else if (unit.hasFlagMatching(54, false)) {
            room.sendRedirect(kind);
            handled = true;
        }
        return handled;
    }

    public void emitReturn(MethodRewriter room) {
        room.actionQueue.popToState(177);
        Side target = room.slots[kind];
        // For an automated target, entry 1 is popped as well before advanceTurn; otherwise
        // advanceTurn2 runs without a further pop.
        if (target.isLocked) {
            room.actionQueue.popToState(1);
            room.advanceTurn((BattleUnit) target);
        } else {
            room.advanceTurn2();
        }
    }
}
