package app.codegen;

import vm.ops.IncRule;
import app.game.GameState;
import app.slots.BattleUnit;

public final class SlotMatcher {

    /* Looks up the lead card picked by the op and reports the last
       linked card of the same suit. */
    public static final void matchSlot(final InstructionSelector s, final IncRule op) {
        final BattleUnit unit = s.blockState;
        // The links are ordered first because the backward search below keeps the last same-suit
        // card in that order.
        Conflicts.sortIndicesByScore(unit, s.context.slots, s.context);

        int leadIdx = -1;
        switch (op.value1) {
        case 0:
            leadIdx = unit.slotBIndex;
            break;
        case 1:
            leadIdx = unit.slotAIndex;
            break;
        case 2:
            leadIdx = unit.slotGIndex;
            break;
        }
        // Slot choice 0 reads slotB, 1 reads slotA and 2 reads slotG; the suit of that lead card
        // is what every link is compared with.
        final int colour = GameState.cards[leadIdx].suit;

        /* search the links from the end for a card of the same suit */
        int matched = -1;
        for (int i = unit.linkSet.size - 1; i >= 0; i--) {
            final int slot = unit.linkSet.get(i);
            if (GameState.cards[slot].suit == colour) {
                matched = slot;
                break;
            }
        }

        // matched stays -1 when no link shares the suit, which includes an empty link set.
        if (matched >= 0) {
            op.value2 = matched;
            s.sendMessage(237, op);
        } else {
            s.sendMessage(238, null);
        }
    }
}
