/*
 * Looks up two sides by op.value0 and op.value1. If the second is selectable, it asks
 * Conflicts.buildActionEvent for an event from the first against it. A non-null event is sent as
 * 267; otherwise 268 is sent with no payload.
 */
package app.codegen;

import vm.ops.BranchPeephole;
import vm.ops.FieldRule;
import app.game.room.Side;

public final class ConflictResolver {

    /* Looks for a forced move from one unit to the other and reports it. */
    public static final void resolveConflict(final InstructionSelector s, final FieldRule op) {
        final Side[] slots = s.context.slots;
        final Side force = slots[op.value0];
        final Side from = slots[op.value1];

        final BranchPeephole unit;
        if (s.isSelectable(from, true)) {
            unit = Conflicts.buildActionEvent(force,
                                                       from,
                                                       slots,
                                                       s.context,
                                                       6, true,
                                                       true, false);
        } else {
            unit = null;
        }

        // A null from the builder is reported the same way as an unselectable side.
        if (unit != null) {
            s.sendMessage(267, unit);
        } else {
            s.sendMessage(268, null);
        }
    }

}
