/*
 * Two handlers work on the side at op.subType. tryMove stores a chosen link index in op.value and
 * sends 248, or sends 249 with no payload. evaluateMove sends the pickTarget rating as byte
 * message 250.
 */
package app.codegen;

import game.card.Card;
import vm.ops.BranchOp;
import app.game.GameState;
import app.game.room.Side;

public final class MoveChooser {

    /* Picks the first linked card to use against the target unit unless
       it would be wasted or risky. */
    public static final void tryMove(final InstructionSelector s, final BranchOp op) {
        final Side[] slots = s.context.slots;
        final Side unit = s.blockState;
        final Side target = slots[op.subType];
        boolean success = false;

        if (s.canPick(49, target, true)) {
            // A target with status 23, exactly one link and at least one binding is passed over.
            if (!(target.hasStatus(23, false)
                    && target.linkSet.size == 1
                    && target.countBindings() > 0)) {
                Conflicts.sortByScore(unit, slots, s.context, true);

                // The links are sorted first, so index 0 is the leading link in the order
                // sortByScore leaves.
                final int slotIndex = unit.linkSet.get(0);
                final Card slot = GameState.cards[slotIndex];
                int move = slotIndex;

                final int totalSlots = unit.depth;
                // At depth 1 or less, any of four card tests rejects the move. At depth 2, only
                // the optional-card test does. At greater depth, the move is kept.
                if (totalSlots <= 1) {
                    if (Conflicts.isOptionalCard(slot, unit, true)) {
                        move = -1;
                    } else if (Conflicts.matchesCardAt(slot, unit)) {
                        move = -1;
                    } else if (Conflicts.isCardType9(slot)) {
                        move = -1;
                    } else if (Conflicts.isCardTier2(slot)
                            && unit.slotE == null) {
                        move = -1;
                    }
                } else if (totalSlots <= 2
                        && Conflicts.isOptionalCard(slot, unit, true)) {
                    move = -1;
                }

                if (move >= 0) {
                    op.value = move;
                    success = true;
                }
            }
        }

        if (success) {
            s.sendMessage(248, op);
        } else {
            s.sendMessage(249, null);
        }
    }

    /* Reports the attack rating against the target unit. */
    public static final void evaluateMove(final InstructionSelector s, final BranchOp op) {
        final Side[] slots = s.context.slots;
        final Side attacker = s.blockState;
        final Side target = slots[op.subType];
        final int score =
            Conflicts.pickTarget(attacker, target, slots, true);
        // The cast keeps the low 8 bits, so for example 300 is sent as 44.
        s.sendByteMessage(250, (byte) score);
    }

}
