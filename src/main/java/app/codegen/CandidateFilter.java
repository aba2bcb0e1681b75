/*
 * Prunes the attack choices of a SwitchDispatch in place and sends the op back as message 129.
 * op.payload0 holds card ids, and op.payload1 holds the move for each in the same order. A -1 in
 * that array marks a removed entry while the method works. The ids that survive go, along with the
 * other units, to Conflicts.pickBest, whose answers are written back at the survivors' original
 * positions. Removed positions receive op.value0.
 */
package app.codegen;

import game.card.Card;
import game.card.ShieldCard;
import vm.ops.SwitchDispatch;
import app.game.GameState;
import app.slots.BattleUnit;
import app.game.room.Side;
import app.util.IntArrayList;
import app.util.ObjectList;

public final class CandidateFilter {

    /* Drops unusable attack cards, replaces them with the default move
       and lets the remaining cards be assigned to the other units. */
    public static final void filterCandidates(final InstructionSelector s, final SwitchDispatch op) {
        final IntArrayList validList = new IntArrayList();
        final ObjectList victimSet = new ObjectList();
        final int[] attackIds = op.payload0;
        final byte defaultMove = op.value0;
        // Records the original index of each survivor in order. It is sized to all entries, so it
        // cannot overflow.
        final int[] validMoves = new int[attackIds.length];
        // This is op.payload1 itself, so every write below changes the op directly.
        final byte[] moveArray = op.payload1;

        final BattleUnit unit = s.blockState;
        final Side[] slots = s.context.slots;
        // True when the unit has at most one matching link and depth 2 or less.
        boolean onlySingles =
            Conflicts.countMatchingLinks(unit) <= 1
            && unit.depth <= 2;
        int shieldIdx = -1;
        int genericIdx = -1;

        /* discard spent cards and spot the shield cards */
        for (int i = 0; i < attackIds.length; i++) {
            final int attackId = attackIds[i];
            final Card slot = GameState.cards[attackId];

            if (Conflicts.isOptionalCardAt(attackId, unit, true)) {
                moveArray[i] = -1;
            }

            // Tier-2 cards are cast to ShieldCard. shieldIdx keeps the first shield seen, and
            // genericIdx the first with shieldType 0.
            if (slot.tier == 2) {
                final ShieldCard shield = (ShieldCard) slot;
                if (shieldIdx == -1) {
                    shieldIdx = i;
                }
                if (shield.shieldType == 0 && genericIdx == -1) {
                    genericIdx = i;
                }
            }

            /* a weak unit also drops risky cards */
            if (onlySingles && Conflicts.matchesCardAt(slot, unit)) {
                moveArray[i] = -1;
            }
        }

        /* hold back one shield card */
        if (unit.slotE == null) {
            if (genericIdx != -1) {
                moveArray[genericIdx] = -1;
            } else if (shieldIdx != -1) {
                moveArray[shieldIdx] = -1;
            }
        } else if (unit.slotE.shieldType != 0 && genericIdx != -1) {
            moveArray[genericIdx] = -1;
        }

        /* collect the survivors and remember their positions */
        int validCount = 0;
        for (int i = 0; i < moveArray.length; i++) {
            if (moveArray[i] != -1) {
                validList.add(attackIds[i]);
                validMoves[validCount] = i;
                validCount++;
            }
        }

        /* let the survivors be reassigned among the other units */
        byte[] copyOptions = null;
        if (validList.size > 0) {
            final int[] candidateCopy = new int[validList.size];
            for (int i = 0; i < validList.size; i++) {
                candidateCopy[i] = validList.get(i);
            }

            final BattleUnit[] others =
                s.filterAndSort(-49, s.context.slots,
                                    false);
            if (others != null) {
                for (int i = 0; i < others.length; i++) {
                    // Units whose kind equals op.value0 are left out of the pickBest candidates.
                    if (others[i].kind != defaultMove) {
                        victimSet.add(others[i]);
                    }
                }
                final BattleUnit[] victimArr = new BattleUnit[victimSet.size];
                for (int i = 0; i < victimSet.size; i++) {
                    victimArr[i] = (BattleUnit) victimSet.get(i);
                }
                // copyOptions stays null when nothing survives or filterAndSort gives null.
                // Survivors then end with their original moves.
                copyOptions = Conflicts.pickBest(candidateCopy, victimArr,
                                                   s.context.slots, s.context);
            }
        }

        /* substitute the default move for anything removed */
        for (int i = 0; i < moveArray.length; i++) {
            if (moveArray[i] == -1) {
                moveArray[i] = defaultMove;
            }
        }

        /* write the computed options back at the survivors' positions */
        if (copyOptions != null) {
            for (int i = 0; i < copyOptions.length; i++) {
                // Entry i of copyOptions goes to the position of the i-th survivor.
                moveArray[validMoves[i]] = copyOptions[i];
            }
        }

        op.payload1 = moveArray;
        s.sendMessage(129, op);
    }

}
