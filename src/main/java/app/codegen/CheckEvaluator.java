/*
 * Answers a check on the side in the jump's group slot: sends 269 when the selector finds that
 * side selectable, otherwise sends 270.
 */
package app.codegen;

import app.game.room.Side;
import vm.ops.SwitchJump;

public final class CheckEvaluator {
    private CheckEvaluator() {}

    public static void evaluateCheck(InstructionSelector selector, SwitchJump jump) {
        Side target = selector.context.slots[jump.group];
        if (selector.isSelectable(target, true)) {
            selector.sendMessage(269, null);
        } else {
            selector.sendMessage(270, null);
        }
    }
}
