/*
 * Decides whether the side at op.code can be dealt with now and sends 164 if so, 165 otherwise.
 */
package app.codegen;

import vm.ops.BranchPeephole;
import vm.ops.CompareJump2;
import app.game.room.Side;

public final class StatusCheck {

    /* Sends 164 when the checked unit may be dealt with now, else 165. */
    public static final void checkStatus(final InstructionSelector s, final CompareJump2 op) {
        final Side wall = s.context.slots[op.code];

        boolean handled = false;
        // A pickable side that is unmarked is handled at once. A marked one needs a positive
        // evaluateSwap at the turn computed from the BranchPeephole at queue position 1.
        if (s.canPick(49, wall, true)) {
            if (wall.isMarked) {
                /* compare priorities at the turn of the queued move */
                final BranchPeephole previous = (BranchPeephole) s.context
                        .actionQueue.messageAt(1);
                final int turn = Conflicts.actionScore(previous,
                                                          previous.code,
                                                          s.context);

                if (s.evaluateSwap(s.blockState, wall, s.context.slots, turn, 2, true) > 0) {
                    handled = true;
                }
            } else {
                handled = true;
            }
        } else {
            // A side that cannot be picked still counts as handled when the message at queue
            // position 2 has type 4 and the side's slotE has shieldType 2.
            if (s.context.actionQueue.typeAt(2) == 4
                    && (wall.slotE != null && wall.slotE.shieldType == 2)) {
                handled = true;
            }
        }

        if (handled) {
            s.sendMessage(164, null);
        } else {
            s.sendMessage(165, null);
        }
    }

}
