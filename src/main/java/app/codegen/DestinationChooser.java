/*
 * Answers a value request with two link ids from the block state under message 123, or declines
 * with 124 carrying the block state's kind. Links are chosen only when no matching slot is found,
 * the side cannot be sustained and flag 45 is absent, and then only in desperate mode or when few
 * links are counted.
 */
package app.codegen;

import app.slots.BattleUnit;
import app.game.room.Side;
import vm.ops.ValueOp;

public final class DestinationChooser {
    private DestinationChooser() {}

    public static void chooseDestinations(InstructionSelector selector, ValueOp request) {
        Side[] playerSide = selector.context.slots;
        Side target = selector.blockState;
        boolean done = false;

        if (!LookupEmitter.findMatchingSlot(selector, 1, (byte) 1)) {

            if (!Conflicts.canSustain(selector, playerSide, 1, (byte) 1) && !target.hasFlagMatching(45, false)) {
                if (selector.context.liveness.desperate) {
                    done = true;
                } else {
                    int threats = Conflicts.countLinks(target, true);
                    // Example: depth 2 with one counted link needs at least 4 entries in linkSet;
                    // zero counted links choose at this point whatever the size.
                    if (threats == 1 && target.linkSet.size >= target.depth + 2) {
                        done = true;
                    } else if (threats <= 0) {
                        done = true;
                    }
                }
            }
        }

        if (done) {
            // The sort's return value is discarded; the picks are read from the end of linkSet
            // after it runs.
            Conflicts.sortIndicesByScore(selector.blockState, (BattleUnit[]) selector.context.slots, selector.context);
            int[] targets = new int[2];

            for (int i = 0; i < targets.length; i++) {
                // Takes the last two linkSet entries, last first, so targets[0] is the final
                // entry.
                targets[i] = target.linkSet.get(target.linkSet.size - i - 1);
            }

            request.values = targets;
            selector.sendMessage(123, request);
            return;
        }

        selector.sendByteMessage(124, target.kind);
    }

}
