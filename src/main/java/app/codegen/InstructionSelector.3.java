package app.codegen;

import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.battle.state.BattleContext;
import app.battle.state.BlockState;
import game.card.ShieldCard;
import app.card.ToolCard;
import app.game.GameState;
import vm.ops.ArithOp;
import vm.ops.NewOp;
import vm.ops.StoreOp;
import vm.ops.StoreOp2;
import vm.ops.StoreOp3;
import vm.ops.SwitchOp;
import app.util.GameUtils;
import app.util.IntArrayList;
import app.util.ObjectList;

import java.util.HashMap;

public final class InstructionSelector {
    /**
     * This is read once when the class is initialized, so it reflects the card table's length at
     * that moment.
     */
    static final int CARD_COUNT = GameState.cards.length;
    HashMap candidateByPair;
    HashMap cacheG;
    int maxDepth;
    int spillCount;
    SearchNode bestNode;
    int[] depths;
    boolean searching;
    int[] altOrder;
    int[] slots;
    BattleUnit[] candidates2;
    BattleUnit[] tempSlotPool;
    int turn;
    boolean aggressive2;
    boolean overflowed;
    BlockState blockState;
    BattleContext context;

    private SearchNode findSortedMatch(BattleUnit unit, BattleUnit[] pool, int depth) {
        SearchNode result = null;
        BattleUnit[] active = BattleAi.getFreeTargets(unit, pool, depth);
        if (active != null && active.length > 0) {
            BattleUnit[] ordered = filterAndSort(0, active, true);
            if (ordered != null && ordered.length > 0) {
                // bubble sort by slot priority, lowest first
                for (int i = 0; i < ordered.length - 1; i++) {
                    boolean stable = true;
                    for (int j = ordered.length - 1; j > i; j--) {
                        int curr = Conflicts.priorityOf(ordered[j - 1].slotF.type);
                        int next = Conflicts.priorityOf(ordered[j].slotF.type);
                        if (curr > next) {
                            BattleUnit tmp = ordered[j - 1];
                            ordered[j - 1] = ordered[j];
                            ordered[j] = tmp;
                            stable = false;
                        }
                    }
                    if (stable) {
                        break;
                    }
                }
                // The first unit in priority order that yields a move wins. All three outcomes
                // build the same node kind and differ only in the target.
                result = null;
                for (int i = 0; i < ordered.length; i++) {
                    BattleUnit sorted = ordered[i];
                    BattleUnit[] needy = BattleAi.getHealTargets(sorted, pool, null);
                    if (needy != null && needy.length > 0) {
                        if (!BattleAi.needsMove(sorted, pool, context.mode, false)) {
                            StoreOp2 fallback = new StoreOp2(unit.kind, depth);
                            fallback.via = sorted.kind;
                            fallback.target = needy[0].kind;
                            result = new SearchNode(76, fallback, 0);
                        } else {
                            BattleUnit[] hit = filterAndSort(-1, needy, true);
                            if (hit != null && hit.length > 0) {
                                StoreOp2 move = new StoreOp2(unit.kind, depth);
                                move.via = sorted.kind;
                                move.target = hit[0].kind;
                                result = new SearchNode(76, move, 0);
                            } else {
                                BattleUnit[] sims = filterAndSort(0, needy, false);
                                if (sims != null && sims.length > 0) {
                                    // Scans from the end. A candidate needs depth 2 or more and
                                    // must be the same kind as the unit or have a nonzero owner.
                                    for (int j = sims.length - 1; j >= 0; j--) {
                                        BattleUnit cand = sims[j];
                                        if (cand.depth >= 2
                                                && (unit.kind == cand.kind || cand.ownerIndex != 0)) {
                                            StoreOp2 back = new StoreOp2(unit.kind, depth);
                                            back.via = sorted.kind;
                                            back.target = cand.kind;
                                            result = new SearchNode(76, back, 0);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    private SearchNode tryLoadSpill(BattleUnit unit, BattleUnit[] pool, boolean flag) {
        // At least two links are required because the last two entries are read below; a positive
        // counter also blocks the spill.
        if (unit.linkSet.size < 2 || unit.state.counter > 0) {
            return null;
        }
        boolean ok = false;
        // Owner 0 qualifies with some score above 49 and non-empty candidates, or while its depth
        // is below its script offset. Other owners need only non-empty candidates.
        switch (unit.ownerIndex) {
            case 0:
                if (anyScoreAbove(49) && candidates2 != null && candidates2.length > 0) {
                    ok = true;
                }
                if (!ok && unit.depth < unit.scriptOffset) {
                    ok = true;
                }
                break;
            default:
                if (candidates2 != null && candidates2.length > 0) {
                    ok = true;
                }
                break;
        }
        if (!ok) {
            return null;
        }
        BattleUnit[] allies = BattleAi.getActiveAllies(pool);
        if (allies != null && allies.length > 0) {
            BattleUnit[] ba = filterAndSort(-49, allies, false);
            if (ba != null && ba.length > 0) {
                // Without the flag, the first ally must have depth 2 or less.
                if (!(ba[0].depth <= 2 || flag)) {
                    return null;
                }
                // the last two entries of the link set
                int[] locs = new int[2];
                for (int i = 0; i < locs.length; i++) {
                    locs[i] = unit.linkSet.get(unit.linkSet.size - i - 1);
                }
                // Only the last link is checked for a conflict; the second-to-last is carried
                // along unchecked.
                if (!Conflicts.hasConflict(locs[0], unit, true)) {
                    ArithOp fallTemp = new ArithOp(unit.kind, ba[0].kind);
                    fallTemp.values = locs;
                    return new SearchNode(118, fallTemp, 0);
                }
            }
        }
        return null;
    }

    private void applyPairBonus(BattleUnit swappable, BattleUnit target, BattleUnit[] pool, int i, int potentialDistance,
                                SearchNode limitBest) {
        int key = target.kind << 10 | i;
        // The map value is unboxed to a boolean, so a missing or null entry for this key throws
        // NullPointerException; every target/index pair must be present before this is called. The
        // key packs kind above the low ten bits, e.g. kind 3, i 5 gives 3 << 10 | 5 = 3077; i must
        // stay below 1024 or keys collide.
        boolean single = (Boolean) candidateByPair.get(key);
        if (single
                && !(swappable.hasFlagMatching(9, false)
                || ((swappable.hasFlagMatching(5, false)
                || swappable.hasFlagMatching(21, false))
                && limitBest.limit <= 1))) {
            // The cached slot can only overturn a true entry, and only when none of the flag
            // exceptions above apply.
            if (cacheG.containsKey(target.kind)) {
                single = ((Slot) cacheG.get(target.kind)).index >= 0;
            }
        }
        if (single) {
            // Worked example: altOrder[i] 5, shield type 2, weight 3 gives 5 + 10 + 10 + 2 + 3 =
            // 30 with index 2.
            int base = altOrder[i] + 10;
            int index = 1;
            if (target.slotE != null && target.slotE.shieldType == 2) {
                base += 10;
                index++;
            }
            base += index + limitBest.weight;
            // If the target would be used up within the node's mark, aggressive mode adds a large
            // bonus; otherwise base becomes -1 and no branch is explored. Either way overflowed is
            // set.
            if (target.depth <= limitBest.mark + index) {
                if (this.aggressive2) {
                    base += 500;
                } else {
                    base = -1;
                }
                overflowed = true;
            }
            if (base > 0) {
                StoreOp pack = new StoreOp(swappable.kind, target.kind, i);
                SearchNode unpack = new SearchNode(146, pack, base);
                unpack.attachParent(limitBest);
                unpack.mark += index;
                unpack.limit--;
                // The slot is marked free only for the nested search and must be set back to i
                // afterwards, so sibling branches see the original assignment.
                this.slots[potentialDistance] = -1;
                beamSearchFromNode(swappable, target, pool, unpack);
                this.slots[potentialDistance] = i;
            }
        }
    }

    private void addMoveCandidates(BattleUnit battleUnit, BattleUnit battleUnit2, BattleUnit[] displayCards, int i,
                                   int potentialDistance, SearchNode result, byte uiCandidatevolt) {
        // Switch chains stop growing once a node's score reaches 3; every child created here
        // increments its score.
        if (BattleAi.isPassableMode(battleUnit, battleUnit2, i, uiCandidatevolt)
                && result.score < 3) {
            int start;
            boolean bonus;
            boolean tool;
            if (battleUnit2.slotE != null && !battleUnit2.slotE.locked
                    && (!battleUnit2.hasFlagMatching(77, false)
                    || battleUnit2.slotE.shieldType != 0)) {
                start = altOrder[i];
                bonus = battleUnit2.slotE != null && battleUnit2.slotE.shieldType == 3;
                if (bonus && battleUnit2.depth < battleUnit2.scriptOffset) {
                    tool = true;
                    start = 0;
                } else {
                    tool = false;
                }
                SearchNode binary = new SearchNode(71, new SwitchOp(
                        battleUnit.kind, battleUnit2.kind, i, battleUnit2.slotEIndex, uiCandidatevolt), start);
                binary.attachParent(result);
                // With the tool condition the node's mark drops by one and it starts at cost 0
                // instead of altOrder[i].
                binary.mark -= tool ? 1 : 0;
                binary.limit--;
                binary.score++;
                // search without the shield, then put it back
                ShieldCard temp2 = battleUnit2.slotE;
                battleUnit2.slotE = null;
                this.slots[potentialDistance] = -1;
                beamSearchFromNode(battleUnit, battleUnit2, displayCards, binary);
                this.slots[potentialDistance] = i;
                battleUnit2.slotE = temp2;
            }
            if (battleUnit2.slotD != null && !battleUnit2.slotD.locked
                    && !Conflicts.conflictsWith(battleUnit, battleUnit2,
                    displayCards, null, true, true, true, false)) {
                start = altOrder[i];
                SwitchOp op = new SwitchOp(
                        battleUnit.kind,
                        battleUnit2.kind,
                        i,
                        battleUnit2.slotDIndex,
                        uiCandidatevolt);
                SearchNode node = new SearchNode(71, op, start);
                node.attachParent(result);
                node.limit--;
                node.score++;
                ToolCard saved = battleUnit2.slotD;
                battleUnit2.slotD = null;
                this.slots[potentialDistance] = -1;
                beamSearchFromNode(battleUnit, battleUnit2, displayCards, node);
                this.slots[potentialDistance] = i;
                battleUnit2.slotD = saved;
            }
            // A random link switch uses up one unit of total. It is skipped once total is spent,
            // or at 1 when the unit carries flag 21 or 5.
            if (result.total <= 0 || (result.total <= 1
                    && (battleUnit2.hasFlagMatching(21, false) || battleUnit2.hasFlagMatching(5, false))))
                return;
            int rand;
            rand = altOrder[i];
            // The link is picked at random, so repeated searches over the same state can produce
            // different candidates.
            int pick = GameUtils.randomInt(battleUnit2.linkSet.size);
            int x = battleUnit2.linkSet.get(pick);
            SwitchOp switchOp = new SwitchOp(battleUnit.kind, battleUnit2.kind, i, x, uiCandidatevolt);
            SearchNode node = new SearchNode(71, switchOp, rand);
            node.attachParent(result);
            node.limit--;
            node.total--;
            node.score++;
            this.slots[potentialDistance] = -1;
            beamSearchFromNode(battleUnit, battleUnit2, displayCards, node);
            this.slots[potentialDistance] = i;
        }
    }

    private boolean canRelocate(int limit, BattleUnit a, BattleUnit b, boolean ewT) {
        // A unit can always relocate onto its own kind. For owner 3 with a positive relation to a
        // non-owner-0 unit, or with a depth that does not match, the result is false.
        if (a.kind != b.kind) {
            switch (context.mode) {
                case 0:
                    switch (a.ownerIndex) {
                        case 2:
                            if (ewT && b.ownerIndex == 0) {
                                return !isProfitable();
                            } else {
                                return this.context.annotator.relations[a.kind][b.kind] < limit;
                            }
                        case 3:
                            if (b.ownerIndex == 0) {
                                return !isTrivial();
                            } else if (!((this.context.annotator.relations[a.kind][b.kind] > 0))) {
                                if (this.needsSpill()) {
                                    return this.depths[b.kind] == 1;
                                } else {
                                    return this.depths[b.kind] == 2;
                                }
                            }
                            break;
                        default:
                            return this.context.annotator.relations[a.kind][b.kind] < limit;
                    }
                    break;
                default:
                    if (this.context.annotator.relations[a.kind][b.kind] < limit)
                        return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private BattleUnit[] filterMovable(BattleUnit[] cards) {
        ObjectList supports = new ObjectList();
        for (int i = 0; i < cards.length; i++) {
            BattleUnit r = cards[i];
            // The block state's unit, the default slot and disabled units never take part; with
            // none left the method returns null.
            if (r.kind != blockState.kind
                    && r.kind != context.defaultSlot
                    && !r.isDisabled) {
                supports.add(r);
            }
        }
        if (supports.size > 0) {
            BattleUnit[] temp = new BattleUnit[supports.size];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = ((BattleUnit) supports.get(i));
            }
            BattleUnit el = cards[context.defaultSlot];
            // bubble sort: most valuable units end up last
            for (int i = 0; i < temp.length - 1; i++) {
                boolean sorted = true;
                for (int j = temp.length - 1; j > i; j--) {
                    boolean swap = false;
                    BattleUnit x = temp[j - 1];
                    BattleUnit y = temp[j];
                    if (x.depth >= y.depth + 1) {
                        swap = false;
                    } else if (y.depth >= x.depth + 1) {
                        swap = true;
                    } else {
                        boolean xTrap = Conflicts.conflictsWith(x, blockState, cards, null, true, true, true, false);
                        boolean yTrap = Conflicts.conflictsWith(y, blockState, cards, null, true, true, true, false);
                        boolean xOp = Conflicts.conflictsWith(x, el, cards, null, true, true, true, false);
                        boolean yOp = Conflicts.conflictsWith(y, el, cards, null, true, true, true, false);
                        // Example: 3 links, depth 2, slots E and C filled gives 30 + 40 + 20 + 10
                        // = 100 before the owner bonuses.
                        int xSc = x.linkSet.size * 10
                                + x.depth * 20
                                + (x.slotE == null ? 0 : 20)
                                + (x.slotF == null ? 0 : 20)
                                + (x.slotC == null ? 0 : 10)
                                + (x.slotD == null ? 0 : 10);
                        int ySc = y.linkSet.size * 10
                                + y.depth * 20
                                + (y.slotE == null ? 0 : 20)
                                + (y.slotF == null ? 0 : 20)
                                + (y.slotC == null ? 0 : 10)
                                + (y.slotD == null ? 0 : 10);
                        // Owners 0 and 1 get a bonus only for conflicting with the default-slot
                        // unit, owner 3 also for conflicting with the block state, and owner 2
                        // gets none. Bonuses are larger while that unit's depth is at most 2.
                        switch (blockState.ownerIndex) {
                            case 0:
                            case 1:
                                if (el.depth <= 2) {
                                    xSc += xOp ? 40 : 0;
                                    ySc += yOp ? 40 : 0;
                                } else {
                                    xSc += xOp ? 20 : 0;
                                    ySc += yOp ? 20 : 0;
                                }
                                break;
                            case 2:
                                break;
                            case 3:
                                if (el.depth <= 2) {
                                    xSc += (xTrap ? 20 : 0) + (xOp ? 40 : 0);
                                    ySc += (yTrap ? 20 : 0) + (yOp ? 40 : 0);
                                } else {
                                    xSc += (xTrap ? 20 : 0) + (xOp ? 20 : 0);
                                    ySc += (yTrap ? 20 : 0) + (yOp ? 20 : 0);
                                }
                                break;
                        }
                        if (xSc > ySc) {
                            swap = true;
                        } else if (xSc == ySc) {
                            if (xOp && !yOp) {
                                swap = true;
                            } else if (xOp == yOp) {
                                if (x.slotF != null && y.slotF == null) {
                                    swap = true;
                                } else if (x.slotF != null && y.slotF != null) {
                                    if (Conflicts.priorityOf(x.slotF.type) > Conflicts.priorityOf(y.slotF.type)) {
                                        swap = true;
                                    } else if (Conflicts.priorityOf(x.slotF.type) == Conflicts.priorityOf(y.slotF.type)
                                            && x.linkSet.size > y.linkSet.size) {
                                        swap = true;
                                    }
                                } else if (x.slotF == null && y.slotF == null && x.linkSet.size > y.linkSet.size) {
                                    swap = true;
                                }
                            }
                        }
                    }
                    if (swap) {
                        BattleUnit tmp = temp[j - 1];
                        temp[j - 1] = temp[j];
                        temp[j] = tmp;
                        sorted = false;
                    }
                }
                if (sorted) {
                    break;
                }
            }
            return temp;
        } else {
            return null;
        }
    }

    private SearchNode tryNewTemp(BattleUnit info) {
        SearchNode result = null;
        // spillCount caps how many NewOp nodes are made and only grows when one is actually
        // created.
        if (spillCount < maxDepth) {
            result = tryLoadLocal(info, -1);
            if (result == null) {
                boolean flag = false;
                // Owner 0 needs depth 4, or 5 when no score exceeds 49, if there are loyal or
                // rival units, and 3 otherwise. All other owners need depth 3.
                if (info.ownerIndex == 0) {
                    Conflicts t = this.context.annotator;
                    if (t.loyalCount > 0 || t.rivalCount > 0) {
                        if (anyScoreAbove(49)) {
                            flag = info.depth >= 4;
                        } else {
                            flag = info.depth >= 5;
                        }
                    } else {
                        flag = info.depth >= 3;
                    }
                } else {
                    flag = info.depth >= 3;
                }
                if (flag) {
                    spillCount++;
                    NewOp newOp = new NewOp(info.kind);
                    result = new SearchNode(107, newOp, 0);
                }
            }
        }
        return result;
    }

    private final SearchNode chooseCheapestOperand(BattleUnit battleUnit, boolean isLimit) {
        SearchNode result = null;
        // Only tier-2 cards are collected, scanned from the end of the link set. Each is later
        // cast to ShieldCard, so any tier-2 card of another type throws ClassCastException.
        IntArrayList tv = new IntArrayList();
        for (int j = battleUnit.linkSet.size - 1; j >= 0; j--) {
            int temp = battleUnit.linkSet.get(j);
            if (GameState.cards[temp].tier == 2) {
                tv.add(temp);
            }
        }
        if (tv.size <= 0)
            return result;
        boolean flag = false;
        boolean ok = false;
        boolean slotE = false;
        // These three flags are true if any enabled unit in the pool has the matching property.
        if (tempSlotPool != null) {
            for (int i = tempSlotPool.length - 1; i >= 0; i--) {
                BattleUnit k = tempSlotPool[i];
                if (k.isDisabled) {
                    continue;
                }
                flag = k.hasFlagMatching(30, false) ? true : flag;
                ok = k.slotF != null && k.slotF.type == 10 ? true : ok;
                slotE = k.slotB != null ? true : slotE;
            }
        }
        int[] dics = new int[tv.size];
        for (int i = tv.size - 1; i >= 0; i--) {
            int num = tv.get(i);
            ShieldCard c = (ShieldCard) GameState.cards[num];
            int tmp = 0;
            if (c.shieldType == 0
                    && (battleUnit.hasFlagMatching(31, false)
                    || battleUnit.hasFlagMatching(40, false))) {
                tmp += 10;
            }
            if (battleUnit.slotE != null) {
                if (battleUnit.slotE.shieldType != c.shieldType) {
                    switch (battleUnit.slotE.shieldType) {
                        case 0:
                            tmp -= battleUnit.isMarked ? 1 : 0;
                            break;
                        case 1:
                            tmp -= battleUnit.isMarked ? 1 : 0;
                            break;
                        case 2:
                            tmp += (battleUnit.isMarked || ok) ? 1 : 0;
                            tmp += battleUnit.hasFlagMatching(45, false) ? 1 : 0;
                            break;
                        case 3:
                            if (battleUnit.depth < battleUnit.scriptOffset) {
                                tmp++;
                            } else {
                                tmp -= flag ? 1 : 0;
                                tmp -= slotE ? 1 : 0;
                            }
                            break;
                    }
                }
            } else {
                tmp++;
                switch (c.shieldType) {
                    case 2:
                        tmp -= ok ? 10 : 0;
                        tmp -= battleUnit.hasFlagMatching(45, false) ? 1 : 0;
                        break;
                    case 3:
                        tmp += flag ? 1 : 0;
                        tmp += slotE ? 1 : 0;
                        tmp += battleUnit.hasFlagMatching(45, false) ? 1 : 0;
                        break;
                }
            }
            dics[i] = tmp;
        }
        // In limit mode the lowest score wins, including zero and negative ones. Otherwise only
        // positive scores qualify, and the result is null if none is positive. Ties keep the first
        // index, which is the later link-set entry because tv was filled backwards. Example:
        // scores [1, 3, 3] pick index 1.
        int k = -1;
        if (isLimit) {
            int min = Integer.MAX_VALUE;
            for (int j = 0; j < dics.length; j++) {
                int v = dics[j];
                if (v < min) {
                    k = j;
                    min = v;
                }
            }
        } else {
            int max = Integer.MIN_VALUE;
            for (int j = 0; j < dics.length; j++) {
                int v = dics[j];
                if (v > 0 && v > max) {
                    k = j;
                    max = v;
                }
            }
        }
        if (k >= 0) {
            StoreOp3 rand = new StoreOp3(battleUnit.kind, tv.get(k));
            result = new SearchNode(20, rand, 0);
        }
        return result;
    }

}
