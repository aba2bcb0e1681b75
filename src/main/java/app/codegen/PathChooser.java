/*
 * Offers two move actions from the block state under message 33, or declines with 34. After the
 * pick test and a count of at least two move actions, a score for the BranchPeephole at action
 * queue position 1 decides whether the last two actions are checked for optional cards or taken as
 * they are.
 */
package app.codegen;

import game.card.CardInfo;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.Side;
import vm.ops.BranchPeephole;
import vm.ops.CallOp;

public final class PathChooser {
    private PathChooser() {}

    public static void selectPath(InstructionSelector selector, CallOp tracking) {
        Side playerSide = selector.context.slots[tracking.mode];
        int[] targets = null;

        // The host offers this when two cards count for the axe (BattleAi.getAttackActions), the
        // axe itself may be among them; the computer gives two others, with fewer it declines (34).
        if (selector.canPick(49, playerSide, true) && BattleAi.getMoveActions(selector.blockState).length >= 2) {
            // The sort's return value is unused; the move actions are fetched after it and read
            // from the end.
            Conflicts.sortIndicesByScore(selector.blockState, (BattleUnit[]) selector.context.slots, selector.context);
            CardInfo[] moveActions = BattleAi.getMoveActions(selector.blockState);
            // The card at queue position 1 is cast to BranchPeephole, so that position must hold
            // one whenever this branch runs.
            BranchPeephole peek = (BranchPeephole) selector.context.actionQueue.cardAt(1);
            int counter = Conflicts.actionScore(peek, peek.code, selector.context);

            // Example: depth 3 and counter 1 enter the checked branch; counter 2, or depth 1 with
            // counter 1, take the else branch, which uses the last two actions with no optional
            // check.
            if (playerSide.depth > counter && counter <= 1) {
                targets = new int[2];
                if (selector.context.liveness.desperate) {
                    for (int i = 0; i < targets.length; i++) {
                        targets[i] = moveActions[moveActions.length - i - 1].value;
                    }
                } else {
                    for (int i = 0; i < targets.length; i++) {
                        targets[i] = moveActions[moveActions.length - i - 1].value;
                        // Outside desperate mode, one optional card among the two discards the
                        // whole pair, so the reply becomes 34.
                        if (Conflicts.isOptionalCardAt(targets[i], selector.blockState, false)) {
                            targets = null;
                            break;
                        }
                    }
                }
            } else {
                int[] sameActions = new int[2];

                for (int i = 0; i < sameActions.length; i++) {
                    sameActions[i] = moveActions[moveActions.length - i - 1].value;
                }

                targets = sameActions;
            }
        }

        if (targets != null) {
            tracking.entries = targets;
            selector.sendMessage(33, tracking);
        } else {
            selector.sendMessage(34, null);
        }

    }
}
