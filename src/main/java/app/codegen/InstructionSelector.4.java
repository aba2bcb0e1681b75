package app.codegen;

import vm.ops.CompareJump;
import vm.ops.CompareRule;
import vm.ops.LoopRule;
import vm.ops.MoveOp;
import vm.ops.ReturnOp2;

public final class InstructionSelector {
    /**
     * Sized from GameData.CARDS, the same table that every card id held in a linkSet indexes.
     */
    static final int OPCODE_COUNT = app.data.GameData.CARDS.length;

    boolean aggressive;

    int spareCount;

    boolean inlineDecided;

    SearchNode bestInsn;

    int currentProcedure;

    int[] depths;

    boolean allowRematerialize;

    boolean allowShare;

    app.slots.BattleUnit[] candidates2;

    app.slots.BattleUnit[] candidates3;

    app.game.room.Side blockState;

    app.game.room.MethodRewriter context;

    /**
     * Decides whether the unit should retreat and builds the matching node,
     * or returns null when retreating is not worthwhile.
     */
    private SearchNode buildCopyInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units, int defaultIdx) {
        // retreatTargets may still be null when friendly is set; it is passed to LoopRule as it
        // is.
        byte[] retreatTargets;
        boolean friendly = false;
        // A unit at depth 1 or less always retreats.
        if (unit.depth <= 1) {
            friendly = true;
            retreatTargets = app.slots.BattleAi.getRetreatIndices(unit, units, defaultIdx);
        } else {
            app.slots.BattleUnit slot = units[context.defaultSlot];
            switch (unit.ownerIndex) {
                case 0:
                case 1:
                    if (slot.depth <= 2) {
                        friendly = true;
                    }
                    break;
                case 3:
                    if (!isTrivial() && slot.depth <= 2) {
                        friendly = true;
                    }
                    break;
                default:
                    break;
            }
            if (!friendly) {
                // Computed once, before the owner checks, because only the owner 0 branch reads
                // it.
                boolean hasEphemeral = anyScoreAbove(49);
                // These two cases set no targets and leave friendly false, so the method returns
                // null.
                if (unit.ownerIndex == 0
                        && unit.depth >= unit.scriptOffset
                        && !hasEphemeral) {
                    retreatTargets = null;
                } else if (unit.ownerIndex == 2
                        && slot.depth <= 2) {
                    retreatTargets = null;
                } else {
                    retreatTargets = app.slots.BattleAi.getRetreatIndices(unit, units, defaultIdx);
                    if (retreatTargets != null) {
                        int enemyCount = 0;
                        int allyCount = 0;
                        // Each target weighs 1, or 2 when its depth is 1 or less. A target that
                        // passes canPick(49) counts only for allies and is never tested against
                        // -49.
                        for (int i = 0; i < retreatTargets.length; i++) {
                            app.slots.BattleUnit target = units[retreatTargets[i]];
                            if (canPick(
                                    49,
                                    target,
                                    false)) {
                                allyCount++;
                                if (target.depth <= 1) {
                                    allyCount++;
                                }
                            } else if (isAboveThreshold(
                                    -49,
                                    target,
                                    false)) {
                                enemyCount++;
                                if (target.depth <= 1) {
                                    enemyCount++;
                                }
                            }
                        }
                        // A gap of 3 or more adds one enemy point, e.g. scriptOffset 5 and depth
                        // 2.
                        if (unit.scriptOffset - unit.depth >= 3) {
                            enemyCount++;
                        }
                        // A tie still retreats, e.g. 2 against 2, but 0 against 0 does not,
                        // because at least one enemy point is required.
                        if (enemyCount > 0 && enemyCount >= allyCount) {
                            friendly = true;
                        }
                    }
                }
            } else {
                retreatTargets = app.slots.BattleAi.getRetreatIndices(unit, units, defaultIdx);
            }
        }
        if (friendly) {
            LoopRule cop =
                    new LoopRule(unit.kind, defaultIdx, retreatTargets);
            return new SearchNode(73, cop, 0);
        }
        return null;
    }

    private SearchNode buildMoveInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units, boolean proposed) {
        app.slots.BattleUnit[] enemies = null;
        // Opponents are only looked up when the unit holds linked cards. An empty linkSet returns
        // null at the next check.
        if (unit.linkSet.size > 0) {
            enemies = app.slots.BattleAi.getOpposingUnits(unit, units);
            if (enemies != null && enemies.length > 0) {
                enemies = filterAndSort(0, enemies, false);
            }
        }
        if (enemies == null || enemies.length <= 0) {
            return null;
        }
        app.util.IntArrayList chain = new app.util.IntArrayList(unit.linkSet.size);
        if (!proposed) {
            // Takes at most the last two linkSet entries, newest first. It does so only while
            // depth is below scriptOffset and fewer than 2 moves were made.
            if (unit.depth < unit.scriptOffset
                    && unit.state.moves < 2) {
                for (int j = unit.linkSet.size - 1; j >= 0; j--) {
                    chain.add(unit.linkSet.get(j));
                    if (chain.size >= 2) break;
                }
            }
        } else {
            if (anyScoreAbove(49)) {
                int limit =
                        app.slots.BattleAi.calcThreatLevel(
                                unit,
                                units,
                                context.mode);
                // Takes entries from the end down to index limit inclusive. With size 6 and limit
                // 4 that is indices 5 and 4. A limit at or above size takes none.
                for (int j = unit.linkSet.size - 1;
                        j >= 0 && j >= limit;
                        j--) {
                    chain.add(unit.linkSet.get(j));
                }
            }
        }
        if (chain.size <= 0) {
            return null;
        }
        // candidates runs newest first, and assignment is read in parallel with it.
        int[] candidates = chain.toArray();
        byte[] assignment =
                Conflicts.matchTargets(candidates, enemies, units, context);
        if (assignment == null) {
            return null;
        }
        // Keep only the candidates assigned to the same target as the first one.
        chain.clear();
        // The first candidate is always kept, so indices is never empty.
        chain.add(candidates[0]);
        for (int j = 1; j < candidates.length; j++) {
            if (assignment[j] == assignment[0]) {
                chain.add(candidates[j]);
            }
        }
        int[] indices = chain.toArray();
        CompareJump chainInsn =
                new CompareJump(
                        unit.kind, assignment[0]);
        chainInsn.targets = indices;
        return new SearchNode(103, chainInsn, 0);
    }

    private SearchNode buildNewInsn(app.slots.BattleUnit unit) {
        // No cards or an active cooldown means no node.
        if (unit.linkSet.size <= 0 || unit.state.cooldown > 0) {
            return null;
        }
        // A node from tryLoadLocal takes precedence over everything below.
        SearchNode dropInsn = tryLoadLocal(unit, -1);
        if (dropInsn != null) {
            return dropInsn;
        }
        // The last linkSet entry is judged. Setting cell to -1 means the card is kept, and no node
        // is built.
        int cell = unit.linkSet.get(unit.linkSet.size - 1);
        game.card.Card bottom = app.data.GameData.CARDS[cell];
        if (unit.depth <= 1) {
            if (Conflicts.isWantedCard(bottom, unit, false)) {
                cell = -1;
            } else if (Conflicts.isUsefulFor(bottom, unit)) {
                cell = -1;
            } else if (Conflicts.isSpecialCard(bottom)) {
                cell = -1;
            } else if (Conflicts.isSupportCard(bottom)
                    && unit.slotE == null) {
                cell = -1;
            }
        } else {
            int profitable = Conflicts.countUsefulCards(unit, false);
            // Keeps the card when at least half are useful, e.g. 3 useful of 6 gives 6 >= 6.
            if ((profitable << 1) >= unit.linkSet.size) {
                cell = -1;
            }
        }
        // Uses the first unit in candidates3 that lacks flag 45. If there is none, the result is
        // null.
        if (cell >= 0 && candidates3 != null && candidates3.length > 0) {
            for (int i = 0; i < candidates3.length; i++) {
                app.slots.BattleUnit r = candidates3[i];
                if (!r.hasFlagMatching(45, false)) {
                    vm.ops.CondJumpOp dne =
                            new vm.ops.CondJumpOp(
                                    unit.kind, r.kind);
                    return new SearchNode(110, dne, 0);
                }
            }
        }
        return null;
    }

    private static SearchNode buildLocalAccessInsn(
            app.slots.BattleUnit unit, boolean proposed) {
        SearchNode cell = null;
        // Scans from the newest card and stops at the first tier 4 or tier 3 card that yields a
        // node.
        for (int i = unit.linkSet.size - 1; i >= 0; i--) {
            int cid = unit.linkSet.get(i);
            game.card.Card c = app.data.GameData.CARDS[cid];
            switch (c.tier) {
                case 4:
                    // A proposed move ignores whether the slot is already occupied.
                    if (unit.slotC == null || proposed) {
                        vm.ops.ConstantPush lit =
                                new vm.ops.ConstantPush(
                                        unit.kind, cid);
                        cell = new SearchNode(18, lit, 0);
                    }
                    break;
                case 3:
                    if (unit.hasFlagMatching(72, false)
                            && unit.depth > 1) {
                        // This break leaves only the switch, so the scan moves on to the next
                        // card.
                        cell = null;
                        break;
                    }
                    if (unit.slotD == null || proposed) {
                        vm.ops.SlotOp2 sz =
                                new vm.ops.SlotOp2(unit.kind, cid);
                        cell = new SearchNode(19, sz, 0);
                    }
                    break;
                default:
                    break;
            }
            if (cell != null) break;
        }
        return cell;
    }

    private SearchNode buildMergeInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units) {
        app.slots.BattleUnit c2 = null;
        SearchNode dupGroup = null;
        // Unit codes are tried in a fixed priority order; the first one found is used.
        byte bi = Conflicts.findUnitByCode(0x1b, units);
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x29, units);
        }
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x04, units);
        }
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x1f, units);
        }
        if (bi < 0) {
            return null;
        }
        c2 = units[bi];
        if (!canPick(0, c2, false)) {
            return null;
        }
        // The default slot is refused while the opposing side is owner 2, unless rematerializing
        // is allowed.
        if (bi == context.defaultSlot
                && blockState.ownerIndex == 2
                && !allowRematerialize) {
            return null;
        }
        app.util.IntArrayList group = unit.linkSet;
        for (int i = group.size - 1; i >= 0; i--) {
            int cell = group.get(i);
            game.card.Card c = app.data.GameData.CARDS[cell];
            boolean targeted = false;
            int bte = 0;
            // Direct cards use mode 0. Mobile cards need flag 13 and use mode 1. All other cards
            // are skipped.
            if (Conflicts.isDirectCard(c)) {
                bte = 0;
                targeted = true;
            } else if (unit.hasFlagMatching(13, false)
                    && app.slots.BattleAi.isMobileCard(c, unit)) {
                bte = 1;
                targeted = true;
            }
            if (targeted) {
                for (int j = units.length - 1; j >= 0; j--) {
                    app.slots.BattleUnit other = units[j];
                    // Only units holding slotB with a non-negative index can be targeted.
                    if (other.slotB == null || other.slotBIndex < 0) continue;
                    if (app.slots.BattleAi.isPassableMode(
                            unit,
                            other,
                            cell,
                            (byte) bte)) {
                        vm.ops.SwitchOp swap =
                                new vm.ops.SwitchOp(
                                        unit.kind,
                                        other.kind,
                                        cell,
                                        other.slotBIndex,
                                        (byte) bte);
                        dupGroup = new SearchNode(71, swap, 0);
                    }
                    // The first match ends both loops, so the newest card and the highest unit
                    // index win.
                    if (dupGroup != null) break;
                }
                if (dupGroup != null) {
                    break;
                }
            }
        }
        return dupGroup;
    }

    private SearchNode buildCallInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units, int defaultIdx) {
        if (candidates3 == null || candidates3.length <= 0) {
            return null;
        }
        // Returns the first unit in candidates3 that can be struck with; order matters.
        for (int i = 0; i < candidates3.length; i++) {
            app.slots.BattleUnit r = candidates3[i];
            if (Conflicts.canStrikeWith(
                    unit, r, units, defaultIdx)) {
                vm.ops.StoreConstant co =
                        new vm.ops.StoreConstant(
                                unit.kind, r.kind, defaultIdx);
                return new SearchNode(144, co, 0);
            }
        }
        return null;
    }

    private SearchNode buildRangeInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units, boolean proposed) {
        // Charges already present, or no cards, give no node.
        if (unit.state.charges > 0 || unit.linkSet.size <= 0) {
            return null;
        }
        app.slots.BattleUnit[] enemies =
                app.slots.BattleAi.getAlliesWithActions(unit, units);
        byte bi = -1;
        int bd = -1;
        if (enemies != null && enemies.length > 0) {
            app.slots.BattleUnit[] ephemeralPick =
                    filterAndSort(49, enemies, true);
            app.slots.BattleUnit[] fieldPick =
                    filterAndSort(0, enemies, false);
            // An empty ephemeral pick ends the method even when fieldPick has units.
            if (ephemeralPick == null || ephemeralPick.length <= 0) {
                return null;
            }
            if (proposed) {
                int limit =
                        app.slots.BattleAi.calcThreatLevel(
                                unit,
                                units,
                                context.mode);
                // Acts only when the unit holds more cards than the threat limit. It pairs the
                // newest card with the first ephemeral pick.
                if (unit.linkSet.size > limit) {
                    Conflicts.reserveFor(
                            unit,
                            units,
                            context);
                    bd = unit.linkSet.get(unit.linkSet.size - 1);
                    bi = ephemeralPick[0].kind;
                }
            } else if (spareCount > 0) {
                // The card is chosen between the two reserveFor calls. The second call runs even
                // when no card qualifies.
                Conflicts.reserveFor(
                        unit,
                        units,
                        context,
                        true);
                int cell = -1;
                for (int i = 0; i < unit.linkSet.size; i++) {
                    int candidate = unit.linkSet.get(i);
                    // With more than one spare, the first card qualifies. With exactly one,
                    // blocking cards are passed over.
                    if (spareCount > 1
                            || !Conflicts.isBlockingCard(candidate, unit)) {
                        cell = candidate;
                        break;
                    }
                }
                if (cell >= 0) {
                    game.card.Card c = app.data.GameData.CARDS[cell];
                    // Rank 10 or more goes to the first ephemeral pick. Ranks 4 to 9 look for a
                    // field unit holding 2 or more cards. Failing that, rank 7 or more falls back
                    // to the ephemeral pick. Ranks 4 to 6 with no such unit build nothing.
                    if (c.rank >= 10) {
                        bd = cell;
                        bi = ephemeralPick[0].kind;
                    }
                    if (bd < 0 && c.rank >= 4
                            && fieldPick != null
                            && fieldPick.length > 0) {
                        // There is no break, so the last matching unit in the loop sets bi.
                        for (int j = 0; j < fieldPick.length; j++) {
                            app.slots.BattleUnit c2 =
                                    candidates2[j];
                            if (c2.kind == unit.kind) continue;
                            if (c2.linkSet.size >= 2) {
                                bd = cell;
                                bi = c2.kind;
                            }
                        }
                    }
                    if (bd < 0 && c.rank >= 7) {
                        bd = cell;
                        bi = ephemeralPick[0].kind;
                    }
                }
                Conflicts.reserveFor(
                        unit,
                        units,
                        context);
            }
        }
        // A node needs both a card and a target.
        if (bd < 0 || bi < 0) {
            return null;
        }
        CompareRule dup = new CompareRule(unit.kind);
        dup.index = bd;
        dup.target = bi;
        return new SearchNode(202, dup, 0);
    }

    /**
     * Returns true when acting is allowed outright or when a weighted score
     * comparing the current slot's unit with the opposing side is positive.
     */
    private boolean isProfitable() {
        // Each early return below allows acting without computing the score.
        if (inlineDecided) {
            return true;
        }
        app.slots.BattleUnit r =
                context.slots[context.defaultSlot];
        if (context.annotator.loyalCount <= 0
                && context.annotator.guardCount <= 0) {
            return true;
        }
        if (r.depth <= 2) {
            return true;
        }
        if (allowRematerialize) {
            return true;
        }
        app.slots.BattleUnit bi = blockState;
        boolean e1can =
                Conflicts.canPressure(
                        bi,
                        r,
                        context.slots,
                        null,
                        true,
                        true,
                        true,
                        true);
        boolean bc =
                Conflicts.canPressure(
                        r,
                        bi,
                        context.slots,
                        null,
                        true,
                        true,
                        true,
                        true);
        boolean e2can =
                Conflicts.canCounter(bi, r, false);
        boolean bcounter =
                Conflicts.canCounter(r, bi, false);
        // A zero total is not profitable. Example: e1can +10, bc false +10, 3 cards on bi +30, 2
        // on r -20, bi gap 1 -10, r gap 2 +20, thief 1 and loyal 1 give -20, no slotE gives 0. The
        // total is 10, so the result is true.
        int cost = 0;
        cost += e1can ? +10 : 0;
        // This term is always ±10, unlike the e1can term, which is 0 or +10.
        cost += bc ? -10 : +10;
        cost += bi.linkSet.size * +10;
        cost += r.linkSet.size * -10;
        cost += (bi.scriptOffset - bi.depth) * -10;
        cost += (r.scriptOffset - r.depth) * +10;
        cost +=
                (context.annotator.thiefCount
                                - context.annotator.loyalCount
                                - 1)
                        * +20;
        cost += (r.slotE != null) ? (e2can ? +20 : -20) : 0;
        cost += (bi.slotE != null) ? (!bcounter ? +20 : -20) : 0;
        return cost > 0;
    }

    private SearchNode buildStoreInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units) {
        app.slots.BattleUnit c2 = null;
        SearchNode fold = null;
        byte bi = Conflicts.findUnitByCode(0x1b, units);
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x29, units);
        }
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x04, units);
        }
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x1f, units);
        }
        if (bi < 0) {
            return null;
        }
        c2 = units[bi];
        // Only the unit found by code is checked here; the move itself targets other.
        if (!canPick(0, c2, false)) {
            return null;
        }
        if (bi == context.defaultSlot
                && blockState.ownerIndex == 2
                && !allowRematerialize) {
            return null;
        }
        app.util.IntArrayList group = unit.linkSet;
        for (int i = group.size - 1; i >= 0; i--) {
            int cell = group.get(i);
            game.card.Card c = app.data.GameData.CARDS[cell];
            // Only power cards are tried, newest first, against units from the last index down.
            if (!Conflicts.isPowerCard(c)) continue;
            for (int j = units.length - 1; j >= 0; j--) {
                app.slots.BattleUnit other = units[j];
                if (other.slotB == null || other.slotBIndex < 0) continue;
                if (app.slots.BattleAi.canAttackUnit(
                        unit, other, units, cell)) {
                    MoveOp iconst =
                            new MoveOp(
                                    unit.kind,
                                    other.kind,
                                    cell,
                                    other.slotBIndex);
                    fold = new SearchNode(69, iconst, 0);
                }
                if (fold != null) break;
            }
            if (fold != null) {
                break;
            }
        }
        return fold;
    }

    private SearchNode buildSwapInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units, boolean proposed) {
        SearchNode sized = null;
        // Only the newest berserk cell is tried. A null from tryRegisterPair is returned without
        // trying older cells.
        for (int i = unit.linkSet.size - 1; i >= 0; i--) {
            int cell = unit.linkSet.get(i);
            if (app.slots.BattleAi.isBerserkCell(cell, unit)) {
                return tryRegisterPair(unit, units, cell, (byte) 1, proposed);
            }
        }
        return sized;
    }

    /**
     * Sends the opposing side's action; when it holds more cards than allowed,
     * the surplus cards are listed in the message.
     */
    private final void emitMove(int dst) {
        // In this branch dst is not used. Only whether the card count exceeds the threat level
        // decides between message 152 and 17.
        if (blockState.hasFlagMatching(14, false)
                && !blockState.state.hidden) {
            int overwritten =
                    app.slots.BattleAi.calcThreatLevel(
                            blockState,
                            context.slots,
                            context.mode);
            if (blockState.linkSet.size > overwritten) {
                sendMessage(152, new ReturnOp2(blockState.kind));
                return;
            }
            sendByteMessage(17, blockState.kind);
            return;
        }
        int overwritten =
                app.slots.BattleAi.calcThreatLevel(
                        blockState, context.slots,
                        context.mode);
        // The surplus over the threat level, e.g. 7 cards with a limit of 5 gives 2.
        int drop = blockState.linkSet.size - overwritten;
        if (drop > 0) {
            // reserveFor runs before the surplus cards are read from linkSet.
            Conflicts.reserveFor(blockState, context.slots, context);
            vm.ops.IincOp dot =
                    new vm.ops.IincOp(blockState.kind);
            dot.amount = drop;
            int[] d = new int[drop];
            int base = blockState.linkSet.size;
            // Lists the newest cards first: with size 7 and drop 2, d holds get(6) then get(5).
            for (int i = 0; i < d.length; i++) {
                d[i] = blockState.linkSet.get(base - 1 - i);
            }
            dot.indices = d;
            sendMessage(dst, dot);
            return;
        }
        // With no surplus, the message carries no indices.
        sendMessage(dst, new vm.ops.IincOp(blockState.kind));
    }

    private boolean isTrivial() {
        // True only with no loyal, no thief and exactly one guard.
        return context.annotator.loyalCount <= 0
                && context.annotator.thiefCount <= 0
                && context.annotator.guardCount == 1;
    }

    private SearchNode buildIndexedStoreInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units) {
        SearchNode last = null;
        // Targets come from candidates2 through slotA. The attack check still uses the full units
        // array.
        if (candidates2 == null || candidates2.length <= 0) {
            return null;
        }
        app.util.IntArrayList group = unit.linkSet;
        for (int i = group.size - 1; i >= 0; i--) {
            int cell = group.get(i);
            game.card.Card c = app.data.GameData.CARDS[cell];
            if (!Conflicts.isPowerCard(c)) continue;
            for (int j = candidates2.length - 1; j >= 0; j--) {
                app.slots.BattleUnit other = candidates2[j];
                if (other.slotA == null || other.slotAIndex < 0) continue;
                if (app.slots.BattleAi.canAttackUnit(
                        unit, other, units, cell)) {
                    MoveOp xstore =
                            new MoveOp(
                                    unit.kind,
                                    other.kind,
                                    cell,
                                    other.slotAIndex);
                    last = new SearchNode(69, xstore, 0);
                }
                if (last != null) break;
            }
            if (last != null) {
                break;
            }
        }
        return last;
    }
}
