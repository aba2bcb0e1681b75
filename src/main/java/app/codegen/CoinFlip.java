/*
 * Maps op.id to one of two messages: 1 or less sends 272, 3 or more sends 271, and exactly 2 draws
 * randomInt(100), where a draw below 50 sends 271.
 */
package app.codegen;

import vm.ops.ToggleRule;
import app.util.GameUtils;

public final class CoinFlip {

    /* Sends 271 above level 2, on a coin flip at level 2, else 272. */
    public static final void flip(final InstructionSelector s, final ToggleRule op) {
        final int level = op.id;
        final int base;
        if (level <= 1) {
            base = 0;
        } else if (level == 2) {
            base = GameUtils.randomInt(100) < 50
                    ? 1
                    : 0;
        } else {
            base = 1;
        }

        if (base == 1) {
            s.sendMessage(271, null);
        } else {
            s.sendMessage(272, null);
        }
    }

}
