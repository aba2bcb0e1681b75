/*
 * Answers a store-slot message with 98 and a new StoreSlotOp for the same kind and group. After
 * the pick test and a score sort, the row is set to the last block-state link that passes three
 * card checks; when the test fails, linkSet is empty or no link passes, the reply carries no row.
 */
package app.codegen;

import app.slots.BattleUnit;
import vm.ops.StoreSlotOp;
import app.util.IntArrayList;

public final class TargetExpander {
    private TargetExpander() {}

    public static void expandTargets(InstructionSelector selector, StoreSlotOp message) {

        boolean emitted = false;

        if (selector.blockState.linkSet.size > 0 && selector.canPick(49, selector.context.slots[message.kind], true)) {
            Conflicts.sortIndicesByScore(selector.blockState, (BattleUnit[]) selector.context.slots, selector.context);
            BattleUnit base = selector.blockState;
            IntArrayList links = base.linkSet;

            for (int i = links.size - 1; i >= 0; i--) {
                int link = links.get(i);
                // A link qualifies only if it is not base type 3, fails matchesCardAtIndex against
                // the block state and is not an optional card there.
                if (!Conflicts.isBaseType3(link)
                        && !Conflicts.matchesCardAtIndex(link, base)
                        && !Conflicts.isOptionalCardAt(link, base, true)) {
                    StoreSlotOp outcome = new StoreSlotOp(message.kind, message.group);
                    outcome.row = link;
                    selector.sendMessage(98, outcome);
                    emitted = true;
                    break;
                }
            }
        }

        // Only one path sets emitted, right before its break, so each call sends exactly one 98
        // message.
        if (!emitted) {
            StoreSlotOp operation = new StoreSlotOp(message.kind, message.group);
            selector.sendMessage(98, operation);
        }

    }
}
