/*
 * Selects wounded units that pass the -49 filter and orders them by scriptOffset minus link count,
 * largest first. The sort is a bubble sort that stops after a pass with no swaps. The kinds of the
 * first op.subType5 units are sent as message 254, or 255 with no payload when no unit qualifies.
 */
package app.codegen;

import vm.ops.StackOp;
import app.slots.BattleAi;
import app.slots.BattleUnit;

public final class OrderSorter {

    /* Sorts the units by free capacity, largest first, and reports the
       first ones up to the requested count. */
    public static final void sortByLoad(final InstructionSelector s, final StackOp op) {
        BattleUnit[] sortable =
            s.filterAndSort(-49, BattleAi.getWoundedUnits(s.context.slots),
                                      false);
        if (sortable == null || sortable.length <= 0) {
            s.sendMessage(255, null);
            return;
        }

        if (sortable != null && sortable.length > 0) {
            for (int i = sortable.length; i >= 0; i--) {
                boolean sorted = true;
                for (int j = 1; j < i; j++) {
                    final BattleUnit m = sortable[j - 1];
                    final BattleUnit n = sortable[j];
                    // Swaps only on a strictly larger key, so ties keep their order. For example,
                    // m with offset 5 and 4 links (key 1) is swapped behind n with offset 6 and 2
                    // links (key 4).
                    if (n.scriptOffset - n.linkSet.size > m.scriptOffset
                            - m.linkSet.size) {
                        sortable[j - 1] = n;
                        sortable[j] = m;
                        sorted = false;
                    }
                }
                if (sorted) {
                    break;
                }
            }
        }

        /* requested count may exceed the available supply */
        final int count = op.subType5 < sortable.length
                ? op.subType5
                : sortable.length;
        final byte[] order = new byte[count];
        for (int i = 0; i < count; i++) {
            order[i] = sortable[i].kind;
        }
        op.extra = order;
        s.sendMessage(254, op);
    }

}
