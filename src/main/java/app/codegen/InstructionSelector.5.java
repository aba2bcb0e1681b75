package app.codegen;

import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import game.card.BaseCard;
import game.card.Card;
import game.card.CardInfo;
import game.card.SmartExpressCard;
import app.game.GameState;
import vm.ops.ArrayConstant;
import vm.ops.BranchPeephole;
import vm.ops.FieldOp;
import vm.ops.GotoChain;
import vm.ops.IterRule;
import vm.ops.LoadOp2;
import app.util.IntArrayList;

/**
 * Chooses the next move for a unit and sends it.
 */
public final class InstructionSelector {

    // Number of entries in the card table.
    static final int OPCODE_COUNT = GameState.cards.length;
    Bounds bestMove;
    int[] depths;
    int currentIndex;
    boolean computed;
    /**
     * This holds the value from isAllowedPassThrough and is meaningful only once computed is true.
     */
    boolean aggressive;
    BattleUnit[] candidates2;
    int minPrimary;
    BattleUnit[] candidates3;
    int depth;
    int budget;
    boolean aggressive2;
    boolean overflow;
    boolean overflowed;
    Side blockState;
    MethodRewriter context;

    // Groups the unit's linked cards by allegiance, then tries the first two
    // cards of a group holding at least two, in a fixed group order, as op 59.
    private Bounds matchPairedOp(BattleUnit unit, BattleUnit[] units, boolean flag) {
        // Fewer than two linked cards can never fill a pair, so no grouping is done.
        if (unit.linkSet.size < 2) {
            return null;

        } else {
            IntArrayList cat2 = new IntArrayList(unit.linkSet.size);
            IntArrayList cat0 = new IntArrayList(unit.linkSet.size);
            IntArrayList cat3 = new IntArrayList(unit.linkSet.size);
            IntArrayList cat1 = new IntArrayList(unit.linkSet.size);
            Bounds result = null;

            // Walking from the end means each group lists its cards in reverse link order, so the
            // two picks below are the last two cards of that group in linkSet. Allegiance values
            // outside 0 to 3 are dropped.
            for (int i = unit.linkSet.size - 1; i >= 0; i--) {
                int cardIdx = unit.linkSet.get(i);
                int ownership = BattleAi.getAllegiance(GameState.cards[cardIdx], unit);
                switch (ownership) {
                    case 0: {
                        cat0.add(cardIdx);
                        break;
                    }
                    case 1: {
                        cat1.add(cardIdx);
                        break;
                    }
                    case 2: {
                        cat2.add(cardIdx);
                        break;
                    }
                    case 3: {
                        cat3.add(cardIdx);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            IntArrayList chosen = null;
            // Groups are tried in the order 1, 3, 0, 2, and the first pair that passes every check
            // wins.
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0: {
                        if (cat1.size >= 2) {
                            chosen = cat1;
                        }
                        break;
                    }
                    case 1: {
                        if (cat3.size >= 2) {
                            chosen = cat3;
                        }
                        break;
                    }
                    case 2: {
                        if (cat0.size >= 2) {
                            chosen = cat0;
                        }
                        break;
                    }
                    case 3: {
                        if (cat2.size >= 2) {
                            chosen = cat2;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                if (chosen != null && chosen.size >= 2) {
                    boolean ok = true;
                    int[] picks = new int[]{chosen.get(0), chosen.get(1)};
                    for (int j = 0; j < picks.length; j++) {
                        int pick = picks[j];
                        Card card = GameState.cards[pick];
                        // A usable card is accepted only when flag is true. An unusable card is
                        // rejected when it is blocked or excluded, and one that is neither passes.
                        if (Helper.canUse(card, unit, true)) {
                            if (!flag) {
                                ok = false;
                                break;
                            }
                        } else if (Helper.isBlocked(card, unit, true)) {
                            ok = false;
                            break;
                        } else if (Helper.isExcluded(card)) {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) {
                        continue;
                    }
                    // canPlayCards is given the same encoding that goes into the IterRule, so the
                    // rule carries the targets that were checked.
                    byte[] bytes = BattleAi.encodeTargets(unit, units, picks);
                    if (canPlayCards(unit, units, bytes, picks)) {
                        IterRule rule = new IterRule(unit.kind, picks, bytes, (byte) 2);
                        result = new Bounds(59, rule, 0);
                    }
                }
                if (result != null) {
                    break;
                }

            }
            return result;
        }
    }

    // Computes the aggressive flag for the unit in the current slot unless it
    // has already been computed.
    private boolean isAllowedPassThrough() {
        if (!computed) {
            BattleUnit unit = context.slots[context.defaultSlot];
            int thief_cnt = context.annotator.thiefCount;
            int loyal_cnt = context.annotator.loyalCount;

            // The pre-increment changes only the local copy, so this clause means thief_cnt <=
            // loyal_cnt, which is stricter than the clause before it. With 3 thieves and 2 loyal
            // units, 3 <= 3 passes but 3 < 3 fails, so the unit is aggressive. With 2 and 2, both
            // pass. isThreatened runs only when every earlier clause holds.
            if ((unit.scriptOffset - unit.depth < 2 || thief_cnt <= 0)
                    && thief_cnt <= loyal_cnt + 1 && thief_cnt < ++loyal_cnt
                    && !Helper.isThreatened(unit, this.blockState, context.slots, null, true, true, true, true)) {
                aggressive = false;

            } else {
                aggressive = true;

            }
        }

        return this.aggressive;
    }

    private final void sendSideMove() {
        Side side = blockState;
        // 243 is sent only when the side has flag 5 and no linked cards; otherwise 242.
        if (side.hasFlagMatching(5, false) && side.linkSet.size <= 0) {
            sendMessage(243, side.kind);
        } else {
            sendMessage(242, side.kind);
        }
    }

    /**
     * Picks the unit's next move, sends it, and falls back to move 14 when
     * nothing was found.
     */
    private void planInstruction(BattleUnit unit, BattleUnit[] units) {

        // This is reset on every call so evaluateMoves starts from a fresh Bounds with id -1.
        bestMove = new Bounds(-1, null, 0);
        candidates3 = filterAndSort(49, units, true);
        // When there are flag-49 candidates, every one is searched and aggressive2 is set.
        // Otherwise only the first movable unit is searched.
        if (candidates3 != null && candidates3.length > 0) {
            aggressive2 = true;
            for (int i = 0; i < candidates3.length; i++) {
                BattleUnit other = candidates3[i];
                Bounds bounds = new Bounds(-1, null, 0);
                bounds.limit = unit.linkSet.size;
                bounds.total = other.linkSet.size;
                searchCandidates(unit, other, units, bounds);
            }
        } else {
            candidates3 = filterMovable(units);
            if (candidates3 != null && candidates3.length > 0) {
                aggressive2 = false;
                if (context.baseOffset > context.slots.length) {
                    overflow = true;
                }
                BattleUnit other = candidates3[0];
                Bounds bounds = new Bounds(-1, null, 0);
                bounds.limit = unit.linkSet.size;
                bounds.total = other.linkSet.size;
                searchCandidates(unit, other, units, bounds);

            }
        }
        boolean chosen;
        // The preferred moves 80 and 24 are passed only to a flag-14 unit not in catch-up.
        // Catch-up holds in mode 1 or 3, under restriction or unreleased control, or when
        // aggressive2 is set and either overflowed is set or the unit has 30 or more linked cards.
        if (unit.hasFlagMatching(14, false)) {
            boolean catchup = false;
            int phase = context.mode;
            if (phase == 3 || phase == 1) {
                catchup = true;
            } else if (unit.state.restricted || unit.state.controlled && !unit.state.controlReleased) {
                catchup = true;
            } else if (aggressive2) {
                if (overflowed || unit.linkSet.size >= 30) {
                    catchup = true;
                }
            }
            if (!catchup) {
                int[] preferred = new int[]{80, 24};
                chosen = evaluateMoves(unit, units, bestMove, preferred, false);

            } else {
                chosen = evaluateMoves(unit, units, bestMove, null, false);
            }
        } else {
            chosen = evaluateMoves(unit, units, bestMove, null, false);
        }

        // Everything below runs only when evaluateMoves reports no choice. Each later stage runs
        // only while bounds is still null.
        if (!chosen) {
            // This is recomputed so the flag-49 list replaces any filterMovable result from above.
            // Later steps that read candidates3 may therefore see null or an empty array.
            candidates3 = filterAndSort(49, units, true);
            Bounds bounds = null;
            // First look for a move built directly from one of the linked cards.
            for (int i = unit.linkSet.size - 1; i >= 0; i--) {
                int cardIdx = unit.linkSet.get(i);
                Card card = GameState.cards[cardIdx];
                switch (card.tier) {

                    case 0: {
                        switch (((BaseCard) card).type) {

                            case 1: {
                                // Skipped while the unit has any block count. Otherwise the unit
                                // in the default slot must be in range 4 for the current mode, be
                                // viable, and hold at most two linked cards, while this unit holds
                                // at least two.
                                if (unit.state.blockCount > 0) {
                                    continue;
                                }
                                boolean ok = false;
                                BattleUnit current = units[context.defaultSlot];
                                if (Helper.isInRange(4, current.kind, unit, units, context.mode)
                                        && isViable(current, false)
                                        && current.linkSet.size <= 2 && unit.linkSet.size >= 2) {
                                    ok = true;
                                }
                                if (ok) {
                                    FieldOp fieldOp = new FieldOp(unit.kind, current.kind, cardIdx);
                                    bounds = new Bounds(185, fieldOp, 0);
                                }
                                break;
                            }
                        }
                    }
                    // This break ends the tier-0 case; without it a tier-0 card would fall into
                    // case 5 and be cast to SmartExpressCard.
                    break;
                    case 5: {
                        switch (((SmartExpressCard) card).type) {

                            case 10: {
                                // The card index itself is passed as the step, with mode 0. A null
                                // result leaves the loop to try the next card.
                                int step = cardIdx;
                                byte mode = 0;
                                bounds = tryMoveToSlot(unit, step, mode);
                                break;
                            }

                            case 11: {
                                if (!BattleAi.isValidMoveTarget(unit, unit, cardIdx)) {
                                    continue;
                                }
                                boolean ok = true;
                                int activeCount = Helper.countActive(units);
                                byte slot = Helper.indexOfFlag(52, units);
                                // When at most two units are active, a flag-52 unit must also
                                // accept this card as a move target, and any flag-60 unit rules
                                // the card out.
                                if (slot >= 0 && activeCount <= 2) {
                                    BattleUnit candidate = units[slot];
                                    if (!BattleAi.isValidMoveTarget(candidate, candidate, cardIdx)) {
                                        ok = false;
                                    }
                                }
                                if (ok && Helper.indexOfFlag(60, units) >= 0 && activeCount <= 2) {
                                    ok = false;
                                }
                                if (ok) {
                                    boolean found = false;
                                    // Helper flags are tried in the order 27, 41, 4, 31. The
                                    // search stops at the first flag present in units. If that
                                    // unit fails the -49 threshold, later flags are not tried and
                                    // the depth comparison below is skipped, so this card yields
                                    // no move.
                                    byte helperSlot = Helper.indexOfFlag(27, units);
                                    if (helperSlot >= 0 && isAboveThreshold(-49, units[helperSlot], false)) {
                                        found = true;
                                    }
                                    if (helperSlot < 0 && !found) {
                                        helperSlot = Helper.indexOfFlag(41, units);
                                        if (helperSlot >= 0 && isAboveThreshold(-49, units[helperSlot], false)) {
                                            found = true;
                                        }
                                    }
                                    if (helperSlot < 0 && !found) {
                                        helperSlot = Helper.indexOfFlag(4, units);
                                        if (helperSlot >= 0 && isAboveThreshold(-49, units[helperSlot], false)) {
                                            found = true;
                                        }
                                    }
                                    if (helperSlot < 0 && !found) {
                                        helperSlot = Helper.indexOfFlag(31, units);
                                        if (helperSlot >= 0 && isAboveThreshold(-49, units[helperSlot], false)) {
                                            found = true;
                                        }
                                    }

                                    if (helperSlot >= 0) {
                                        if (found) {
                                            LoadOp2 load = new LoadOp2(unit.kind, cardIdx);
                                            bounds = new Bounds(23, load, 0);
                                        }
                                    } else {
                                        // Compare the summed depths of both candidate lists.
                                        int ownTotal = 0;
                                        int otherTotal = 0;
                                        if (candidates2 != null && candidates2.length > 0) {
                                            ownTotal = 0;
                                            for (int j = 0; j < candidates2.length; j++) {
                                                ownTotal += candidates2[j].depth;
                                            }
                                        }
                                        if (candidates3 != null && candidates3.length > 0) {
                                            otherTotal = 0;
                                            for (int j = 0; j < candidates3.length; j++) {
                                                otherTotal += candidates3[j].depth;
                                            }
                                        }
                                        // This needs a non-empty candidates2 whose total depth is
                                        // positive and no larger than that of candidates3. For
                                        // depths 1 and 2 against 2 and 2, 3 <= 4 passes. An empty
                                        // candidates2 gives 0 and skips the card.
                                        if (!(ownTotal > 0 && ownTotal <= otherTotal)) {
                                            continue;
                                        }
                                        LoadOp2 load = new LoadOp2(unit.kind, cardIdx);
                                        bounds = new Bounds(23, load, 0);

                                    }
                                }
                                break;
                            }
                            case 13: {
                                bounds = buildCallInsn(unit, units, cardIdx);
                                break;
                            }
                        }
                    }
                    // Ends the tier-5 case. Cards of any tier other than 0 or 5 produce no move in
                    // this loop.
                    break;
                }

                if (bounds != null) {
                    break;
                }

            }

            // Then try the builder that matches the unit's flags.
            if (bounds == null) {
                // Only the first matching flag in this order picks a builder: 36, 11, 18, 51, 0,
                // 22, 46, 49, 5 or 21, then 73.
                if (unit.hasFlagMatching(36, false)) {
                    bounds = buildSpecialInsn(unit);
                } else if (unit.hasFlagMatching(11, false)) {
                    if (unit.state.holdCount > 0) {
                        bounds = null;
                    } else {
                        // Four extra slots of capacity cover the up to four slot cards added after
                        // the loop.
                        IntArrayList list = new IntArrayList(unit.linkSet.size + 4);
                        for (int i = unit.linkSet.size - 1; i >= 0; i--) {
                            int cardIdx = unit.linkSet.get(i);
                            Card card = GameState.cards[cardIdx];
                            boolean keep = true;
                            loop:
                            switch (card.tier) {
                                case 0:
                                    switch (((BaseCard) card).type) {
                                        case 2:
                                            keep = false;
                                            break;
                                        case 1:
                                            if (unit.depth <= 1) {
                                                keep = true;
                                            } else {
                                                keep = false;
                                            }
                                            break;

                                        default:
                                            break loop;
                                    }
                                    break;
                                case 5:
                                    switch (((SmartExpressCard) card).type) {

                                        case 9: {
                                            if (unit.depth <= 2) {
                                                keep = true;
                                            } else {
                                                keep = false;
                                            }
                                            break;
                                        }

                                        default:
                                            break loop;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            if (keep) {
                                list.add(cardIdx);
                            }
                        }
                        if (unit.slotF != null && unit.depth <= 2) {
                            list.add(unit.slotFIndex);
                        }
                        if (unit.slotE != null) {
                            // A type-3 slot-E card is added while depth is below scriptOffset; any
                            // other slot-E card is added only at depth 1 or less.
                            if (unit.slotE.type == 3) {
                                if (unit.depth < unit.scriptOffset) {
                                    list.add(unit.slotEIndex);
                                }
                            } else if (unit.depth <= 1) {
                                list.add(unit.slotEIndex);
                            }
                        }
                        if (unit.slotC != null && unit.depth <= 2) {
                            list.add(unit.slotCIndex);
                        }
                        if (unit.slotD != null && unit.depth <= 2) {
                            list.add(unit.slotDIndex);
                        }
                        if (list.size > 0) {
                            int[] cardIds = list.toArray();
                            ArrayConstant constant = new ArrayConstant(unit.kind, cardIds);
                            bounds = new Bounds(106, constant, 0);
                        } else {
                            bounds = null;
                        }
                    }
                } else if (unit.hasFlagMatching(18, false)) {
                    bounds = null;
                    CardInfo[] infos = BattleAi.getAttackActions(unit);
                    if (infos != null && infos.length > 0) {
                        // Only the last attack action is considered, and only when its extra value
                        // is 3.
                        CardInfo info = infos[infos.length - 1];
                        if (info.extra == 3) {
                            int cardNum = info.value;
                            Card card = GameState.cards[cardNum];
                            // At depth 1 or less the card is also dropped when it is blocked,
                            // wasted or passive, or needs slot E while slot E is empty. Deeper
                            // units skip these checks.
                            if (unit.depth <= 1) {
                                if (Helper.isBlocked(card, unit, false)) {
                                    cardNum = -1;
                                } else if (Helper.isWasted(card, unit)) {
                                    cardNum = -1;
                                } else if (Helper.isPassive(card)) {
                                    cardNum = -1;
                                } else if (Helper.requiresSlotE(card) && unit.slotE == null) {
                                    cardNum = -1;
                                }
                            }
                            if (cardNum >= 0) {
                                bounds = tryMoveToSlot(unit, cardNum, (byte) 1);
                            }
                        }
                    }
                } else if (unit.hasFlagMatching(51, false)) {
                    if (unit.state.suppressed) {
                        bounds = null;
                    } else {
                        bounds = null;
                        boolean ok = false;
                        if (candidates3 != null && candidates3.length > 0) {
                            boolean checkTargets = false;
                            // Owner 0 always checks targets. Owner 1 checks only when budget
                            // exceeds 2 and otherwise gets no move. Owner 2 is accepted outright
                            // at budget 2 or less. Owner 3 checks when isTrivial holds or budget
                            // exceeds 2. Any other owner gets no move.
                            switch (unit.ownerIndex) {

                                case 0:
                                    checkTargets = true;
                                    break;

                                case 1: {
                                    if (budget > 2) {
                                        checkTargets = true;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (budget <= 2) {
                                        ok = true;
                                    } else {
                                        checkTargets = true;
                                    }
                                    break;

                                }
                                case 3: {
                                    if (isTrivial() || budget > 2) {
                                        checkTargets = true;
                                        break;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (checkTargets) {
                                boolean weakTarget = false;
                                int idx = candidates3.length - 1;
                                while (idx >= 0) {
                                    BattleUnit candidate = candidates3[idx];
                                    // A single candidate at depth 1 or less with at most one
                                    // linked card is enough.
                                    if (candidate.depth <= 1 && candidate.linkSet.size <= 1) {
                                        weakTarget = true;
                                        break;
                                    }

                                    idx--;
                                }
                                if (weakTarget) {
                                    ok = true;
                                } else {
                                    // Without a weak target, a move is possible only once
                                    // baseOffset has reached the slot count.
                                    if (context.baseOffset >= context.slots.length) {
                                        Helper.evaluate(unit);
                                        int eIndex = 0;
                                        int dIndex = 0;
                                        if (unit.slotE != null) {
                                            eIndex = unit.slotEIndex;
                                        }
                                        if (unit.slotD != null) {
                                            dIndex = unit.slotDIndex;
                                        }
                                        if (candidates3.length <= 2) {
                                            // This reads the selector's own depth field, not
                                            // unit.depth.
                                            ok = depth <= 2;
                                        } else {
                                            idx = candidates3.length - 1;
                                            int count = 0;
                                            while (idx >= 0) {
                                                if (candidates3[idx].depth <= 2) {
                                                    ++count;
                                                }
                                                idx--;
                                            }
                                            // With three or more candidates, at least two must be
                                            // at depth 2 or less.
                                            ok = count >= 2;
                                        }
                                    }
                                }
                            }
                        }

                        if (ok) {
                            byte[] bytes = Helper.buildTargetBytes(unit.kind, units);
                            GotoChain chain = new GotoChain(unit.kind, bytes);
                            bounds = new Bounds(211, chain, 0);
                        }
                    }
                } else if (unit.hasFlagMatching(0, false)) {
                    bounds = buildMoveInsn(unit, units, true);
                } else if (unit.hasFlagMatching(22, false)) {
                    bounds = tryLoadSpill(unit, units, true);
                } else if (unit.hasFlagMatching(46, false)) {
                    bounds = buildSwapInsn(unit, units, true);
                } else if (unit.hasFlagMatching(49, false)) {
                    bounds = buildRangeInsn(unit, units, true);
                } else if (unit.hasFlagMatching(5, false)
                        || unit.hasFlagMatching(21, false)) {
                    // These builders run in order and the first non-null result is kept.
                    if (bounds == null) {
                        bounds = chooseSplitPoint(unit, units, true, true);
                    }
                    if (bounds == null) {
                        bounds = chooseCheapestOperand(unit, true);
                    }
                    if (bounds == null) {
                        bounds = buildLocalAccessInsn(unit, true);
                    }

                } else if (unit.hasFlagMatching(73, false)) {
                    bounds = matchPairedOp(unit, units, true);
                }
            }

            if (bounds == null) {
                bounds = tryPairedMove(unit, units, true);
            }
            if (bounds == null) {
                if (unit.slotF != null
                        && unit.slotF.type == 2) {
                    bounds = null;
                }
            }

            if (bounds == null
                    && unit.hasFlagMatching(71, false)) {
                bounds = null;
            }

            // Last, look for a card the unit can use on one of the candidates
            // that carry flag 40.
            if (bounds == null) {
                boolean scoreAbove = anyScoreAbove(49);
                boolean controlled = unit.state.controlled && !unit.state.controlReleased;
                // This requires entries in candidates2, some score above 49, and the unit not
                // under unreleased control.
                if (candidates2 != null
                        && candidates2.length > 0
                        && scoreAbove && !controlled) {
                    boolean needsCard = unit.hasFlagMatching(6, false);
                    boolean needsItem = unit.hasFlagMatching(3, false);
                    for (int i = 0; i < candidates2.length; i++) {
                        BattleUnit target = candidates2[i];
                        // A target must be of another kind, carry flag 40, be at or past its
                        // scriptOffset, and hold linked cards or terrain type 0.
                        if (unit.kind != target.kind
                                && target.hasFlagMatching(40, false)
                                && target.depth >= target.scriptOffset
                                && (target.linkSet.size > 0 || BattleAi.hasTerrainType(target, 0))) {
                            boolean found = false;
                            int mode = 0;
                            int[] cardIds = null;
                            for (int j = unit.linkSet.size - 1; j >= 0; j--) {
                                int cardIdx = unit.linkSet.get(j);
                                Card card = GameState.cards[cardIdx];
                                // Flag 6 takes precedence over flag 3. Each matching card is tried
                                // alone as a one-element array.
                                if (needsCard) {
                                    if (BattleAi.isCardKind(card, true)) {
                                        cardIds = new int[]{cardIdx};
                                        found = canTargetWith(unit, target, units, cardIds);
                                        mode = 3;
                                    }
                                } else if (needsItem) {
                                    if (BattleAi.isNotSpecial(card, unit)) {
                                        cardIds = new int[]{cardIdx};
                                        found = canTargetWith(unit, target, units, cardIds);
                                        mode = 1;
                                    }
                                } else if (Helper.canUse(card, unit, false)) {
                                    cardIds = new int[]{cardIdx};
                                    found = canTargetWith(unit, target, units, cardIds);
                                    mode = 0;
                                }
                                if (found) {
                                    byte cellType;
                                    byte cardType;
                                    // Mode 0 derives both codes from the unit and the card. Modes
                                    // 1 and 3 use the mode itself as the cell type, with card type
                                    // 1.
                                    if (mode == 0) {
                                        cellType = BattleAi.getCellTypeCode(unit, 1);
                                        cardType = BattleAi.getCardTypeCode(cardIds);
                                    } else {
                                        cellType = (byte) mode;
                                        cardType = 1;
                                    }
                                    BranchPeephole peephole = new BranchPeephole(unit.kind, target.kind,
                                            cardIds, cellType, cardType, false);
                                    bounds = new Bounds(24, peephole, 0);
                                    // This leaves only the card loop, and the target loop goes on.
                                    // A later target that also matches replaces bounds, so the
                                    // last matching target in candidates2 order is the one kept.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // A found move is sent by id and owner. With none, move 14 is emitted instead.
            if (bounds != null) {
                sendMessage(bounds.id, bounds.owner);
                return;
            }
            emitMove(14);
        }
    }

}
