/*
 * Answers two FlagRule queries about the acting unit. Units filtered with code 49 ("hitters") and,
 * in checkPair, -49 ("killers") are scanned for a pair that Conflicts does not judge safe.
 * checkPair fills value1 and value2 and sends 190, or sends 191 with no payload. checkSingle
 * always sends 189, with value3 set to 1 or 2.
 */
package app.codegen;

import vm.ops.FlagRule;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.Side;
import app.util.IntArrayList;

public final class ChainChecker {

    /* Looks for a -49 candidate among the unit's group that some 49
       candidate does not conflict with; on success reports it together
       with the last linked card. */
    public static final void checkPair(final InstructionSelector s, final FlagRule op) {
        final BattleUnit unit = s.blockState;
        final Side[] slots = s.context.slots;
        final IntArrayList hand = unit.linkSet;
        boolean result = false;

        /* needs more than one link and enough links plus depth */
        if (hand.size > 1) {
            // For example, 2 links at depth 1 give 3, which is not enough, while depth 2 gives 4
            // and passes.
            final int total = hand.size + unit.depth;
            if (total > 3) {
                final BattleUnit[] others =
                    BattleAi.getActiveUnits(unit.kind, slots);
                if (others != null && others.length > 0) {
                    final BattleUnit[] killers =
                        s.filterAndSort(-49, others, false);
                    final BattleUnit[] hitters =
                        s.filterAndSort(49, others, true);
                    if (killers != null && killers.length > 0 && hitters != null && hitters.length > 0) {
                        boolean found = false;
                        // Both lists are walked from the end, with killers in the outer loop. The
                        // first killer that has any hitter failing isSafeToAct is taken, and its
                        // kind goes into value1.
                        for (int i = killers.length - 1; i >= 0; i--) {
                            final BattleUnit k = killers[i];
                            for (int j = hitters.length - 1; j >= 0; j--) {
                                if (!Conflicts.isSafeToAct(k, hitters[j], slots, null, true, true, true, false)) {
                                    op.value1 = k.kind;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                        if (!found) {
                            // This pass runs only when the first found nothing. It accepts a
                            // killer for which hasPendingTarget is false with some hitter.
                            for (int i = killers.length - 1; i >= 0; i--) {
                                final BattleUnit k = killers[i];
                                for (int j = hitters.length - 1; j >= 0; j--) {
                                    if (!Conflicts.hasPendingTarget(k, hitters[j], true)) {
                                        op.value1 = k.kind;
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    break;
                                }
                            }
                        }
                        if (found) {
                            // The sort runs before the last link is read, so value2 is the last
                            // link in the order the sort leaves.
                            Conflicts.sortIndicesByScore(unit, slots, s.context);
                            op.value2 = hand.get(hand.size - 1);
                            result = true;
                        }
                    }
                }
            }
        }

        if (result) {
            s.sendMessage(190, op);
        } else {
            s.sendMessage(191, null);
        }
    }

    /* Sets the outcome to 1 when some 49 candidate does not conflict with
       the unit, else to 2. */
    public static final void checkSingle(final InstructionSelector s, final FlagRule op) {
        final Side unit = s.blockState;
        final Side[] slots = s.context.slots;
        // Unlike checkPair, the filter here runs over all slots, not just the unit's group.
        final BattleUnit[] hitters =
            s.filterAndSort(49, slots, true);

        boolean result = false;
        if (hitters != null && hitters.length > 0) {
            for (int i = hitters.length - 1; i >= 0; i--) {
                // The scan stops at the first hitter, counting from the end, that isSafeToAct
                // rejects for the acting unit.
                if (!Conflicts.isSafeToAct(unit, hitters[i], slots, null, true, true, true, false)) {
                    op.value3 = 1;
                    result = true;
                    break;
                }
            }
        }
        if (!result) {
            op.value3 = 2;
        }
        s.sendMessage(189, op);
    }
}
