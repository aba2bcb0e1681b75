package app.codegen;

import game.card.AttackCard;
import game.card.BaseCard;
import game.card.Card;
import app.game.GameState;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import vm.ops.BranchPeephole;
import vm.ops.IncJump;
import vm.ops.SwitchChain;
import app.util.IntArrayList;

public final class InstructionSelector {

    /**
     * Fixed at class initialisation from the card table. Scoring subtracts node.total from it, so
     * lower totals score higher.
     */
    static final int OPCODE_COUNT = GameState.cards.length;

    MethodRewriter context;
    BattleUnit[] candidates2;
    int budget;
    boolean aggressive2;
    int spareCount;
    int depthBase;
    BattleUnit[] candidates3;
    int[] altOrder;
    int[] depths;
    int[] slots;
    boolean overflowed;
    boolean allowPassThrough;
    Side blockState;
    boolean aggressive;

    /**
     * Scores playing one card from host onto target and queues a SearchNode when the score stays
     * positive. host state and slots are mutated during queueMove and restored before returning.
     */
    private void considerCandidate(BattleUnit host,
                                   BattleUnit target,
                                   BattleUnit[] units,
                                   int cardIndex,
                                   int slot,
                                   SearchNode node,
                                   byte roleMode) {
        // A node that already carries five queued steps is not expanded further. Each queued entry
        // increments its weight.
        if (node.weight >= 5)
            return;

        Card card = GameState.cards[cardIndex];
        int[] ids = { cardIndex }; // single-card subset
        boolean ok = BattleAi.isRetreating(host);
        if (ok && target.hasFlagMatching(5, false) && node.total <= 0)
            ok = false;
        if (ok && host.hasTargetLink() && target.hasFlagMatching(65, false))
            ok = false;
        if (ok && !BattleAi.hasCoverage(host, ids, false) && target.slotE != null) {
            if (target.slotE.kind == 1) {
                if (BattleAi.allCellsClear(ids, host))
                    ok = false;
            } else if (target.slotE.kind == 2) {
                AttackCard ac = null;
                if (Conflicts.canUseCard(card, host, false))
                    ac = (AttackCard) card;
                if (roleMode != 0 || ac != null && ac.attackType == 0 &&
                    (host.slotF == null || host.slotF.kind != 10))
                    ok = false;
            }
        }

        if (ok) {
            int spillCost = depthBase + 1;
            if (host.slotF != null)
                switch (host.slotF.kind) {
                    case 9:
                        if (node.total <= 0) spillCost++;
                        break;
                }
            if (host.state.armed && !host.state.spent)
                spillCost++;
            if (!BattleAi.hasCoverage(host, ids, false) && roleMode == 0 &&
                target.slotE != null && target.slotE.kind == 2) {
                AttackCard ac = (AttackCard) card;
                if (ac.attackType == 2 || ac.attackType == 0 && host.slotF != null && host.slotF.kind == 10)
                    spillCost++;
            }
            if (target.slotE != null && target.slotE.kind == 3)
                spillCost = 1;

            // Same strict-liveness floor as the scoring pass uses for cardCost.
            if (context.liveness.strict && host.depth <= 1 && spillCost < target.depth)
                spillCost = target.depth;
            // A flag-45 target needs spillCost above 1. Otherwise, in role 0, a non-zero attack
            // type passes outright and type 0 passes only through a positive swap evaluation.
            if (target.hasFlagMatching(45, false)) {
                ok = spillCost > 1;
                if (!ok && roleMode == 0) {
                    int attackType = ((AttackCard) card).attackType;
                    if (attackType == 0) {
                        if (host.slotF != null && host.slotF.kind == 10)
                            ok = evaluateSwap(host, target, units, spillCost, 2, false) > 0;
                    } else {
                        ok = true;
                    }
                }
            } else if (roleMode == 0 && ((AttackCard) card).attackType == 0 &&
                       host.slotF != null && host.slotF.kind == 10) {
                ok = evaluateSwap(host, target, units, spillCost, 2, false) > 0;
            }
        }

        if (ok)
            ok = Conflicts.isPlacementValid(host, target, units, ids, true, true, true, true);

        if (ok) {
            // Shift binds looser than minus, so the card term is (OPCODE_COUNT - node.total) * 2.
            // For example, limit 3, 40 cards, total 10 and altOrder 2 give 3 + 60 + 2 = 65.
            int score = node.limit + (OPCODE_COUNT - node.total << 1) + altOrder[cardIndex];
            int cardCost = depthBase + 1;
            if (host.slotF != null)
                switch (host.slotF.kind) {
                    case 6:
                        if (node.limit <= 1 && candidates3 != null && candidates3.length >= 2)
                            score += 8;
                        break;
                    case 9:
                        if (node.total <= 0) { cardCost++; score += 15; }
                        break;
                    case 10:
                        if (target.slotE != null && target.slotE.kind == 2) score += 20;
                        if (target.hasFlagMatching(45, false)) score += 5;
                        break;
                    case 4:
                        score += spareCount * 5;
                        break;
                    case 0:
                        score += spareCount * 6;
                        break;
                    case 7:
                        if (target.slotC != null || target.slotD != null)
                            score += 2;
                        break;
                    case 3:
                        if (BattleAi.hasTerrainType(target, 0))
                            score += 50;
                        else
                            score += 30;
                        break;
                    case 1:
                        if (target.slotE != null)
                            score += 20;
                        break;
                    case 2:
                        if (target.script.group != host.script.group)
                            score += 5;
                        break;
                }
            if (node.total <= 0)
                score += 5;
            if (target.slotE == null)
                score += 10;
            boolean campaignLocked = host.state.armed && !host.state.spent;
            if (campaignLocked) {
                score += node.weight + 10;
                cardCost++;
            }
            boolean ignoreKindBonus = roleMode == 1 || roleMode == 3;

            boolean enterSafe = BattleAi.hasCoverage(host, ids, false);
            if (!enterSafe && !ignoreKindBonus && target.slotE != null && target.slotE.kind == 2) {
                AttackCard ac = (AttackCard) card;
                if (ac.attackType == 2 || ac.attackType == 0 && host.slotF != null && host.slotF.kind == 10) {
                    score += 10;
                    cardCost++;
                }
            }
            // reposition forces a cost of 1, overriding every earlier increment. The flag-45 bump
            // below then skips it, but strict liveness can still raise it.
            boolean reposition = target.slotE != null && target.slotE.kind == 3;
            if (reposition)
                cardCost = 1;
            if (cardCost > 1 && target.hasFlagMatching(45, false))
                cardCost++;

            // In strict liveness mode a shallow host (depth 1 or less) never pays less than the
            // target's depth.
            if (context.liveness.strict && host.depth <= 1 && cardCost < target.depth)
                cardCost = target.depth;

            score += cardCost;

            if (node.id == 143)
                score += 30;

            if (host.hasFlagMatching(65, false)) {
                int allegiance = BattleAi.getAllegiance(card, host);
                if (allegiance == 0 || allegiance == 2)
                    score += 50;
            } else if (host.hasFlagMatching(71, false) && roleMode == 3) {
                score += BaseCard.PRICES[1];
            }

            // Only the first matching flag applies its penalty, so at most one deduction is taken.
            if (target.hasFlagMatching(40, false) && target.linkSet.size > 0)
                score -= 30;
            else if (target.hasFlagMatching(32, false))
                score -= 30;
            else if (target.hasFlagMatching(0, false))
                score -= 30;
            else if (target.hasFlagMatching(64, false))
                score -= 30;
            else if (target.hasFlagMatching(65, false)) {
                int allegiance = BattleAi.getAllegiance(card, host);
                if (allegiance == 0 || allegiance == 2)
                    score -= 50;
            }

            // the move would reach the target's depth
            if (target.depth <= node.mark + cardCost) {
                if (aggressive2) {
                    score += 500;
                } else {
                    // A score of -1 fails every later score > 0 test, so the move is never queued.
                    score = -1;
                }
                overflowed = true;
            }

            byte flipMode = 0;
            if (roleMode == 0) {
                // roleMode is replaced only after ignoreKindBonus was taken from the caller's
                // value. Moving this earlier would change which bonuses apply. The instruction is
                // built with the replaced value.
                roleMode = BattleAi.getCellTypeCode(host, 1);
                flipMode = BattleAi.getCardTypeCode(ids);
            } else {
                flipMode = 1;
            }

            if (score > 0 && target.isMarked && !ignoreKindBonus) {
                if (((AttackCard) card).attackType != 0) {
                    int swapScore = evaluateSwap(host, target, units, cardCost, flipMode, false);
                    if (swapScore <= 0)
                        score = -1;
                    else
                        score += swapScore * 50;
                }
            }

            // Blocked cards are dropped only when the target is deeper than the move's cost.
            if (score > 0 && Conflicts.blocksCard(cardIndex, host, true)) {
                if (target.depth > cardCost)
                    score = 0;
            }

            if (score > 0) {
                int dispatchKind = host.kind;
                int targetCell = target.kind;
                BranchPeephole inst = new BranchPeephole(dispatchKind, targetCell, ids, roleMode, flipMode, campaignLocked);

                SearchNode entry = new SearchNode(24, inst, score);
                entry.attachParent(node);
                entry.weight++;
                entry.mark += cardCost;
                entry.limit--;

                // mark the card slot as used while the move is queued, then restore it
                boolean savedReady = host.state.spent;
                if (host.state.armed)
                    host.state.spent = true;
                slots[slot] = -1;
                host.state.visits++;
                queueMove(host, target, units, entry);
                if (host.state.armed)
                    host.state.spent = savedReady;
                slots[slot] = cardIndex;
                host.state.visits--;
            }
        }
    }

    /**
     * Never relocates onto a unit of the same kind. Otherwise the relation must be strictly above
     * threshold, with special cases for owner indexes 2 and 3 in mode 0.
     */
    private boolean canRelocate(int threshold,
                               BattleUnit host,
                               BattleUnit candidate,
                               boolean deck) {
        if (host.kind == candidate.kind)
            return false;

        switch (context.mode) {
            case 0:
                switch (host.ownerIndex) {
                    case 2:
                        if (deck && candidate.ownerIndex == 0)
                            return isProfitable();
                        else if (context.annotator.relations[host.kind][candidate.kind] > threshold)
                            return true;
                        else
                            return false;
                    case 3:
                        // In this branch a candidate owned by index 0 is decided by isTrivial
                        // alone.
                        if (candidate.ownerIndex == 0)
                            return isTrivial();

                        boolean profile = context.annotator.relations[host.kind][candidate.kind] > threshold;
                        // The else pairs with the needsSpill test, not with the outer if: when a
                        // spill is needed only depth 2 qualifies, otherwise only depth 1 does.
                        // Either way this runs only when the relation check failed.
                        if (!profile)
                            if (needsSpill())
                                profile = depths[candidate.kind] == 2;
                            else if (depths[candidate.kind] == 1)
                                profile = true;
                        return profile;
                    case 0:
                    case 1:
                    default:
                        if (context.annotator.relations[host.kind][candidate.kind] > threshold)
                            return true;
                        else
                            return false;
                }
            // Modes other than 0 use only the relation check.
            default:
                if (context.annotator.relations[host.kind][candidate.kind] > threshold) return true;
                else return false;
        }
    }

    /**
     * Retreat state first, then flag 5 with no links rejects, then the full placement check.
     */
    private static boolean isSelectableMove(BattleUnit unit,
                                            BattleUnit target,
                                            BattleUnit[] slots,
                                            int[] ids) {
        boolean ok = BattleAi.isRetreating(unit);
        if (ok && target.hasFlagMatching(5, false) && target.linkSet.size <= 0)
            ok = false;
        if (ok)
            ok = Conflicts.isPlacementValid(unit, target, slots, ids, true, true, true, true);
        return ok;
    }

    /**
     * Sends the first-level node of the chain, possibly upgraded to a multi-target SwitchChain.
     * Returns whether a send was attempted.
     */
    private boolean tryChainStep(BattleUnit host,
                                 BattleUnit[] units,
                                 SearchNode node,
                                 int[] allowed,
                                 boolean bypass) {

        // walk up to the first-level node of the chain
        SearchNode entry = node;
        while (entry.depth > 1) entry = entry.parent;

        boolean attempt = false;
        if (entry == null || entry.owner == null) {
            // nothing to send
        } else if (entry.id == 143 && node.weight <= 0) {
            // nothing to send
        } else if (allowed != null) {
            attempt = true;
            for (int i = 0; i < allowed.length; i++) {
                if (entry.id == allowed[i]) {
                    attempt = false;
                    break;
                }
            }
        } else {
            attempt = true;
        }

        if (attempt) {
            // With bypass set, nothing is sent and false is returned unless some candidate has
            // already overflowed.
            if (bypass && !overflowed)
                attempt = false;
            else {
                SearchNode letter = null;
                switch (entry.id) {
                    case 24:
                        if (candidates3 != null && candidates3.length > 0) {
                            BranchPeephole i = (BranchPeephole) entry.owner;
                            boolean mr = false;
                            int effectType = -1;
                            int maxTargets = 0;
                            // Upgrade choices in priority order: a sole linked card matching the
                            // played card (effect 0), then no slotF with flag 58 (effect 2), then
                            // wide (effect 1, two targets).
                            if (host.slotF != null && host.slotF.kind == 6) {
                                boolean replace = false;
                                if (host.linkSet.size == 1) {
                                    int spreadCard = host.linkSet.get(0);
                                    if (i.ids.length == 1 && i.ids[0] == spreadCard) {
                                        replace = true;
                                    }
                                }
                                if (replace) {
                                    mr = true;
                                    effectType = 0;
                                    maxTargets = host.state.wide ? 4 : 3;
                                }
                            }
                            if (!mr && host.slotF == null) {
                                if (host.hasFlagMatching(58, false)) {
                                    mr = true;
                                    effectType = 2;
                                    maxTargets = host.state.wide ? 4 : 3;
                                }
                            }
                            if (!mr && host.state.wide) {
                                mr = true;
                                effectType = 1;
                                maxTargets = 2;
                            }
                            if (mr) {
                                SwitchChain mrI = new SwitchChain(
                                    host.kind, i.ids,
                                    i.minDepth, i.maxDepth,
                                    i.limit,
                                    (byte) effectType,
                                    (byte) maxTargets);
                                IntArrayList targets = new IntArrayList();
                                targets.add(i.target); // primary target
                                // The primary target counts toward maxTargets and is skipped if it
                                // appears again.
                                for (int t = 0; t < candidates3.length && targets.size < maxTargets; t++) {
                                    BattleUnit sub = candidates3[t];
                                    if (sub.kind == i.target)
                                        continue; // already included
                                    if (BattleAi.isReady(sub) && Conflicts.canSwitchTo(mrI, sub.kind, units))
                                        targets.add(sub.kind);
                                }
                                if (targets.size > 0) {
                                    byte[] targetBytes = new byte[targets.size];
                                    for (int t = 0; t < targets.size; t++)
                                        targetBytes[t] = (byte) targets.get(t);
                                    mrI.setTargets(targetBytes);
                                    letter = new SearchNode(102, mrI, 0);
                                }
                            }
                        }
                        break;
                }

                // Without an upgrade, the original entry is sent unchanged.
                if (letter != null) {
                    sendMessage(letter.id, letter.owner);
                } else {
                    sendMessage(entry.id, entry.owner);
                }
            }
        }
        return attempt;
    }

    /**
     * Returns gateResult; passUnconditional only decides whether the flag tally below runs.
     */
    private boolean validateTargets(BattleUnit host,
                                    BattleUnit[] units,
                                    byte[] targets,
                                    int[] ids) {
        boolean passUnconditional = false;
        boolean gateResult = false;

        boolean clearProfile = BattleAi.canAttackFromCells(host, units[context.defaultSlot], ids);
        // Null or empty targets leave gateResult false, so the method returns false.
        if (targets == null || targets.length <= 0) {
            passUnconditional = true;
        } else {
            switch (host.ownerIndex) {
                case 0:
                    passUnconditional = true;
                    gateResult = true;
                    for (int i = 0; i < targets.length; i++) {
                        BattleUnit u = units[targets[i]];
                        // Owner 0 fails as soon as any viable target sits at depth 1 or less.
                        if (isViable(u, false) && u.depth <= 1) {
                            gateResult = false;
                            break;
                        }
                    }
                    break;
                case 1:
                    passUnconditional = true;
                    // A tight budget (2 or less) with clear attack cells fails outright.
                    if (budget <= 2 && clearProfile)
                        gateResult = false;
                    else {
                        gateResult = true;
                        for (int i = 0; i < targets.length; i++) {
                            BattleUnit u = units[targets[i]];
                            if (isViable(u, false) && u.depth <= 1 && u.linkSet.size <= 2) {
                                gateResult = false;
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    // Here gateResult stays true but passUnconditional is false, so the flag tally
                    // below is skipped and true is returned.
                    if (context.mode == 0 && budget <= 2 && clearProfile) {
                        passUnconditional = false;
                        gateResult = true;
                    } else {
                        passUnconditional = true;
                        gateResult = true;
                        for (int i = 0; i < targets.length; i++) {
                            BattleUnit u = units[targets[i]];
                            if (isViable(u, false) && u.depth <= 1 && u.linkSet.size <= 2) {
                                gateResult = false;
                                break;
                            }
                        }
                    }
                    break;
                case 3:
                    if (isTrivial()) {
                        passUnconditional = true;
                        gateResult = true;
                    } else if (budget <= 2 && clearProfile) {
                        passUnconditional = true;
                        gateResult = false;
                    } else {
                        passUnconditional = false;
                        gateResult = true;
                    }
                    break;
                default:
                    passUnconditional = true;
                    gateResult = true;
                    break;
            }
        }

        // Only runs when both flags are still true. Flag-45 targets are ignored. The check fails
        // unless at least one target passes canPick(49) and no more targets pass the -49 threshold
        // than that. For example, 2 kept and 3 found fails.
        if (passUnconditional && gateResult && targets != null && targets.length > 0) {
            int debuffKept = 0;
            int pacifyFound = 0;
            for (int i = targets.length - 1; i >= 0; i--) {
                BattleUnit u = units[targets[i]];
                if (u.hasFlagMatching(45, false))
                    continue;
                if (canPick(49, u, false))
                    debuffKept++;
                else if (isAboveThreshold(-49, u, false))
                    pacifyFound++;
            }
            if (debuffKept <= 0 || pacifyFound > debuffKept)
                gateResult = false;
        }

        return gateResult;
    }

    /**
     * Plans an IncJump for the unit's last linked slot. Returns null when nothing is linked or the
     * unit holds locks.
     */
    private SearchNode planSpillLoad(BattleUnit unit) {
        if (unit.linkSet.size <= 0 || unit.state.locks > 0)
            return null;

        boolean ok = false;
        switch (unit.ownerIndex) {
            case 0:
                boolean critical = anyScoreAbove(49);
                if (critical && candidates2 != null && candidates2.length > 0)
                    ok = true;
                break;
            default:
                if (candidates2 != null && candidates2.length > 0)
                    ok = true;
        }
        if (ok) {
            // Only the first candidate is tried. If it is at or past its script offset, null is
            // returned with no fallback to the unit itself.
            BattleUnit dest = candidates2[0];
            if (dest.depth >= dest.scriptOffset)
                dest = null;

            if (dest != null) {
                int slotIndex = unit.linkSet.get(unit.linkSet.size - 1);
                IncJump i = new IncJump(unit.kind, dest.kind, slotIndex);
                SearchNode entry = new SearchNode(132, i, 0);
                return entry;
            }
        } else {
            // Without a destination, the unit targets itself, but only while it is short of its
            // script offset.
            if (unit.depth < unit.scriptOffset) {
                int slotIndex = unit.linkSet.get(unit.linkSet.size - 1);
                IncJump i = new IncJump(unit.kind, unit.kind, slotIndex);
                SearchNode entry = new SearchNode(132, i, 0);
                return entry;
            }
        }

        return null;
    }

}
