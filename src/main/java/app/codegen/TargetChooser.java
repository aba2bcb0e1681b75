/*
 * Takes the units from getHigherAttackers that pass the 49 filter and targets the first. If
 * BulkEmitter.buildBulkOp returns a node, the target's kind is written into its owner SwitchRule
 * and the node is applied. Otherwise the first link of rank 9 or more is sent as 257 with the
 * target's kind. If neither happens, 258 is sent.
 */
package app.codegen;

import vm.ops.RegisterCopy;
import vm.ops.SwitchRule;
import app.game.GameState;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.Side;

public final class TargetChooser {

    /* Picks a wall unit that a 49 unit can take; prefers a bulk move,
       otherwise reports the first linked card of level 9 or more. */
    public static final void chooseTarget(final InstructionSelector s, final RegisterCopy op) {
        final Side unit = s.blockState;
        final Side[] slots = s.context.slots;
        boolean success = false;

        final BattleUnit[] walls =
            BattleAi.getHigherAttackers(unit, slots);
        if (walls != null && walls.length > 0) {
            final BattleUnit[] victims =
                s.filterAndSort(49, walls, true);
            if (victims != null && victims.length > 0) {
                final SearchNode param = BulkEmitter.buildBulkOp(s);
                if (param != null) {
                    ((SwitchRule) param.owner).value2 = victims[0].kind;
                    s.applyMove(param);
                    success = true;
                } else {
                    // After sorting, the scan takes the first link, in sorted order, whose rank is
                    // at least 9.
                    Conflicts.sortByScore(unit, slots, s.context, true);
                    for (int i = 0; i < unit.linkSet.size; i++) {
                        final int slot = unit.linkSet.get(i);
                        final int level = GameState.cards[slot].rank;
                        if (level >= 9) {
                            op.slot = slot;
                            op.state = victims[0].kind;
                            s.sendMessage(257, op);
                            success = true;
                            break;
                        }
                    }
                }
            }
        }

        // Both paths set success, so 258 is sent only when neither the bulk move nor a rank-9 link
        // was found.
        if (!success) {
            s.sendMessage(258, null);
        }
    }

}
