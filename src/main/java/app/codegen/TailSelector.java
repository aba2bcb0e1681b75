/*
 * Builds the unit's option list, sorts it with Conflicts.sortCards, copies the value of the last n
 * entries in order into op.listA, and sends message 198.
 */
package app.codegen;

import game.card.CardInfo;
import vm.ops.RegisterStore;
import app.game.room.Side;

public final class TailSelector {

    /* Reports the values of the last options: one in mode 1, else up to
       the requested limit. */
    public static final void selectTail(final InstructionSelector s, final RegisterStore op) {
        final Side unit = s.blockState;
        final CardInfo[] options =
            unit.buildNodes(true, true, false, true);
        Conflicts.sortCards(unit, s.context.slots, options,
                                     s.context);

        // For example, flagB 0, level 4 and 6 options give n = 4, copying indices 2 to 5. With
        // flagB 1 and no options, n is 0.
        final int n = op.flagB == 1
                ? Math.min(1, options.length)
                : options.length >= op.level
                        ? op.level
                        : options.length;
        final int[] picks = new int[n];
        for (int i = options.length - n, j = 0; i < options.length; i++, j++) {
            picks[j] = options[i].value;
        }
        op.listA = picks;

        s.sendMessage(198, op);
    }

}
