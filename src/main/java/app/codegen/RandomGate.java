package app.codegen;

import app.game.room.Side;
import app.util.GameUtils;

public final class RandomGate {

    /* Sends 265 unless exactly two places are left, a blocked option
       exists and a 90% roll fails; then sends 266. */
    public static final void roll(final InstructionSelector s) {
        final Side unit = s.blockState;
        // k is the number of places left. Zero, one and three or more always give 265.
        final int k = unit.scriptOffset - unit.depth;
        int base;
        if (k <= 1) {
            base = 1;
        } else if (k == 2) {
            // 266 is possible only when a blocked option exists, and then only when the roll lands
            // in the top 10.
            base = !s.hasBlockedOption() || GameUtils.randomInt(100) < 90
                    ? 1
                    : 0;
        } else if (k >= 3) {
            base = 1;
        } else {
            base = 0;
        }

        if (base == 1) {
            s.sendMessage(265, null);
        } else {
            s.sendMessage(266, null);
        }
    }

}
