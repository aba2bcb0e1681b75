package app.codegen;

import app.game.GameState;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.util.GameUtils;
import app.util.ObjectList;
import vm.ops.LoadRule;

import java.util.HashMap;

public final class InstructionSelector {
    static final int OPCODE_COUNT = GameState.OPCODES.length;

    int minPrimary, blockRank;
    
    int depth, budget;
    
    MethodRewriter context;
    Side blockState;

    int spillCount;
    HashMap cacheG;
    
    boolean allowPassThrough;
    boolean allowRematerialize;
    
    int[] depths;
    boolean firstFlag, computed, aggressive;
    int maxDepth;

    /**
     * Reads candidates2 and candidates3, so assignCandidates must run first. If a list is null,
     * empty or fully disabled, its minimum stays at Integer.MAX_VALUE. For example, enabled depths
     * 3 and 5 with only the 5 marked give minPrimary 3 and blockRank 5.
     */
    public final void prepare(BattleUnit unit, BattleUnit[] units) {
        minPrimary = Integer.MAX_VALUE;
        blockRank = Integer.MAX_VALUE;
        if (candidates2 != null && candidates2.length > 0) {
            for (int i = 0; i < candidates2.length; i++) {
                BattleUnit other = candidates2[i];
                if (!other.isDisabled) {
                    if (other.depth < minPrimary) minPrimary = other.depth;
                    if (other.isMarked && other.depth < blockRank) blockRank = other.depth;
                }
            }
        }
        
        depth = Integer.MAX_VALUE;
        if (candidates3 != null && candidates3.length > 0) {
            for (int i = 0; i < candidates3.length; i++) {
                BattleUnit other = candidates3[i];
                if (!other.isDisabled && other.depth < depth) depth = other.depth;
            }
        }
        
        BattleUnit other = units[context.defaultSlot];
        budget = other.depth;
        firstFlag = other.isMarked;
        
        // Cleared first so that a call with no team indices leaves null instead of the previous
        // unit's candidates.
        candidates = null;
        byte[] teams = BattleAi.getTeamIndices(unit.kind, units);
        if (teams != null && teams.length > 0) {
            candidates = new BattleUnit[teams.length];
            for (int i = 0; i < teams.length; i++) {
                candidates[i] = units[teams[i]];
            }
        }
    }

    /**
     * Message 63 carries the conflicting rule. Message 64 is sent only when no conflict is found,
     * and it carries just the side index.
     */
    public final void queueAction(boolean flag) {
        LoadRule rule = Conflicts.findConflict(blockState, context.slots, context, flag);
        if (rule != null) {
            sendMessage(63, rule);
        } else {
            sendByteMessage(64, blockState.sideIndex);
        }
    }

    BattleUnit[] candidates;
    BattleUnit[] candidates2;
    BattleUnit[] candidates3;

    /**
     * Uses the same 49 magnitude with opposite signs. candidates2 comes from the isAboveThreshold
     * filter at -49, and candidates3 comes from the canPick filter at 49.
     */
    public final void assignCandidates(BattleUnit[] units) {
        candidates2 = filterAndSort(-49, units, false);
        candidates3 = filterAndSort(49, units, true);
    }

    /**
     * True as soon as one enabled unit's kind has a relation to this side below -49. This is the
     * same cutoff assignCandidates uses for candidates2.
     */
    public final boolean hasBlockedOption() {
        Side[] sides = context.slots;
        for (int i = 0; i < sides.length; i++) {
            BattleUnit unit = sides[i];
            if (!unit.isDisabled && context.annotator.relations[blockState.sideIndex][unit.kind] < -49) return true;
        }
        return false;
    }

    public final boolean canPick(int threshold, BattleUnit unit, boolean flag) {
        return canPickFor(threshold, blockState, unit, flag);
    }

    /**
     * Chaining is a relocation check at threshold 0 with the flag set.
     */
    public final boolean canChain(BattleUnit unit, BattleUnit other) {
        return canRelocate(0, unit, other, true);
    }

    /**
     * The same as canPick with threshold 0 against the current side.
     */
    public final boolean isSelectable(BattleUnit unit, boolean flag) {
        return canPickFor(0, blockState, unit, flag);
    }

    // Collects the usable units passing the threshold check and bubble-sorts them by the side's strategy.
    public final BattleUnit[] filterAndSort(int threshold, BattleUnit[] units, boolean reverse) {
        BattleUnit[] result;
        if (reverse) {
            result = null;
            ObjectList list = new ObjectList(units.length);
            for (int j = 0; j < units.length; j++) {
                BattleUnit unit = units[j];
                if (!unit.isDisabled && canPick(threshold, unit, false)) list.add(unit);
            }
            if (list.size > 0) {
                result = new BattleUnit[list.size];
                for (int j = 0; j < result.length; j++) {
                    result[j] = (BattleUnit) list.get(j);
                }
            }
            if (result != null && result.length > 0) {
                int firstFlagIndex = -1;
                for (int k = 0; k < result.length; k++) {
                    if (result[k].ownerIndex == 0) {
                        firstFlagIndex = k;
                        break;
                    }
                }
                switch (blockState.strategy) {
                    case 0:
                        // Order: units whose kind has depths value 2 come first. Next, a depth-1
                        // unit moves ahead of a deeper one. Then lower linkSet rank comes first.
                        // Equal ranks put the higher relation to this side first.
                        for (int k = 0; k < result.length - 1; k++) {
                            int end = result.length - 1;
                            int swapped = 1;
                            for (; end > k; end--) {
                                int doSwap = 0;
                                BattleUnit a = result[end - 1];
                                BattleUnit b = result[end];
                                if (depths[b.kind] == 2 && depths[a.kind] != 2) doSwap = 1;
                                else {
                                    int depthA = a.depth;
                                    if (b.depth == 1 && depthA > 1) doSwap = 1;
                                    else {
                                        int rankA = a.linkSet.rank;
                                        int rankB = b.linkSet.rank;
                                        if (rankA > rankB) doSwap = 1;
                                        else if (rankA == rankB && context.annotator.relations[blockState.sideIndex][a.kind] < context.annotator.relations[blockState.sideIndex][b.kind]) doSwap = 1;
                                    }
                                }
                                if (doSwap != 0) {
                                    BattleUnit temp = result[end - 1];
                                    result[end - 1] = result[end];
                                    result[end] = temp;
                                    swapped = 0;
                                }
                            }
                            if (swapped != 0) break;
                        }
                        break;
                    case 1:
                        // Uses the same ordering as case 0.
                        for (int k = 0; k < result.length - 1; k++) {
                            int end = result.length - 1;
                            int swapped = 1;
                            for (; end > k; end--) {
                                int doSwap = 0;
                                BattleUnit a = result[end - 1];
                                BattleUnit b = result[end];
                                if (depths[b.kind] == 2 && depths[a.kind] != 2) doSwap = 1;
                                else {
                                    int depthA = a.depth;
                                    if (b.depth == 1 && depthA > 1) doSwap = 1;
                                    else {
                                        int rankA = a.linkSet.rank;
                                        int rankB = b.linkSet.rank;
                                        if (rankA > rankB) doSwap = 1;
                                        else if (rankA == rankB && context.annotator.relations[blockState.sideIndex][a.kind] < context.annotator.relations[blockState.sideIndex][b.kind]) doSwap = 1;
                                    }
                                }
                                if (doSwap != 0) {
                                    BattleUnit temp = result[end - 1];
                                    result[end - 1] = result[end];
                                    result[end] = temp;
                                    swapped = 0;
                                }
                            }
                            if (swapped != 0) break;
                        }
                        break;
                    case 2:
                        // Evaluated once before sorting, so the front swap and the later removal
                        // both see the same answer.
                        boolean profitable = isProfitable();
                        for (int k = 0; k < result.length - 1; k++) {
                            int end = result.length - 1;
                            int swapped = 1;
                            for (; end > k; end--) {
                                int doSwap = 0;
                                // Moves the owner's unit to the front instead of sorting.
                                if (firstFlagIndex >= 0 && k == 0 && profitable && result[firstFlagIndex].depth <= 2) {
                                    BattleUnit temp = result[0];
                                    result[0] = result[firstFlagIndex];
                                    result[firstFlagIndex] = temp;
                                    break;
                                }
                                BattleUnit a = result[end - 1];
                                BattleUnit b = result[end];
                                int depthA = a.depth;
                                if (b.depth == 1 && depthA > 1) doSwap = 1;
                                else {
                                    int rankA = a.linkSet.rank;
                                    int rankB = b.linkSet.rank;
                                    if (rankA > rankB) doSwap = 1;
                                    else if (rankA == rankB && context.annotator.relations[blockState.sideIndex][a.kind] < context.annotator.relations[blockState.sideIndex][b.kind]) doSwap = 1;
                                }
                                if (doSwap != 0) {
                                    BattleUnit temp = result[end - 1];
                                    result[end - 1] = result[end];
                                    result[end] = temp;
                                    swapped = 0;
                                }
                            }
                            if (swapped != 0) break;
                        }
                        // When the owner's unit is too deep and the side is not profitable, every
                        // unit with ownerIndex 0 is dropped, not just the first one. If none
                        // remain, the method returns null.
                        if (firstFlagIndex >= 0 && !profitable && result[firstFlagIndex].depth > 2) {
                            ObjectList list2 = new ObjectList();
                            for (int k = 0; k < result.length; k++) {
                                BattleUnit unit = result[k];
                                if (unit.ownerIndex != 0) list2.add(unit);
                            }
                            if (list2.size > 0) {
                                result = new BattleUnit[list2.size];
                                for (int k = 0; k < result.length; k++) {
                                    result[k] = (BattleUnit) list2.get(k);
                                }
                            } else result = null;
                        }
                        break;
                    case 3:
                        int targetKind;
                        // Units whose kind has depths value targetKind go first: 2 when needsSpill
                        // holds and 1 otherwise. The rest follows the case 0 ordering.
                        if (needsSpill()) targetKind = 2;
                        else targetKind = 1;
                        for (int k = 0; k < result.length - 1; k++) {
                            int swapped = 1;
                            for (int end = result.length - 1; end > k; end--) {
                                int doSwap = 0;
                                BattleUnit a = result[end - 1];
                                BattleUnit b = result[end];
                                if (depths[b.kind] == targetKind && depths[a.kind] != targetKind) doSwap = 1;
                                else {
                                    int depthA = a.depth;
                                    if (b.depth == 1 && depthA > 1) doSwap = 1;
                                    else {
                                        int rankA = a.linkSet.rank;
                                        int rankB = b.linkSet.rank;
                                        if (rankA > rankB) doSwap = 1;
                                        else if (rankA == rankB && context.annotator.relations[blockState.sideIndex][a.kind] < context.annotator.relations[blockState.sideIndex][b.kind]) doSwap = 1;
                                    }
                                }
                                if (doSwap != 0) {
                                    BattleUnit temp = result[end - 1];
                                    result[end - 1] = result[end];
                                    result[end] = temp;
                                    swapped = 0;
                                }
                            }
                            if (swapped != 0) break;
                        }
                        break;
                }
            }
            return result;
        }
        result = null;
        ObjectList list = new ObjectList(units.length);
        for (int j = 0; j < units.length; j++) {
            BattleUnit unit = units[j];
            if (!unit.isDisabled && isAboveThreshold(threshold, unit, false)) list.add(unit);
        }
        if (list.size > 0) {
            result = new BattleUnit[list.size];
            for (int j = 0; j < result.length; j++) {
                result[j] = (BattleUnit) list.get(j);
            }
        }
        if (result != null && result.length > 0) {
            int firstFlagIndex = -1;
            for (int k = 0; k < result.length; k++) {
                if (result[k].ownerIndex == 0) {
                    firstFlagIndex = k;
                    break;
                }
            }
            switch (blockState.strategy) {
                case 0:
                    // Ascending depth, with equal depths putting the lower relation to this side
                    // first. Case 2 uses the same ordering.
                    for (int k = 0; k < result.length - 1; k++) {
                        int end = result.length - 1;
                        int swapped = 1;
                        for (; end > k; end--) {
                            int doSwap = 0;
                            BattleUnit a = result[end - 1];
                            BattleUnit b = result[end];
                            int depthA = a.depth;
                            int depthB = b.depth;
                            if (depthB < depthA) doSwap = 1;
                            else if (depthA == depthB && context.annotator.relations[blockState.sideIndex][a.kind] > context.annotator.relations[blockState.sideIndex][b.kind]) doSwap = 1;
                            if (doSwap != 0) {
                                BattleUnit temp = result[end - 1];
                                result[end - 1] = result[end];
                                result[end] = temp;
                                swapped = 0;
                            }
                        }
                        if (swapped != 0) break;
                    }
                    break;
                case 1:
                    for (int k = 0; k < result.length - 1; k++) {
                        int end = result.length - 1;
                        int swapped = 1;
                        for (; end > k; end--) {
                            int doSwap = 0;
                            BattleUnit a = result[end - 1];
                            BattleUnit b = result[end];
                            // Moves the owner's unit to the front instead of sorting.
                            if (firstFlagIndex >= 0 && k == 0 && result[firstFlagIndex].depth <= 2) {
                                BattleUnit temp = result[0];
                                result[0] = result[firstFlagIndex];
                                result[firstFlagIndex] = temp;
                                break;
                            }
                            int depthA = a.depth;
                            int depthB = b.depth;
                            if (depthB < depthA) doSwap = 1;
                            else if (depthA == depthB && context.annotator.relations[blockState.sideIndex][a.kind] > context.annotator.relations[blockState.sideIndex][b.kind]) doSwap = 1;
                            if (doSwap != 0) {
                                BattleUnit temp = result[end - 1];
                                result[end - 1] = result[end];
                                result[end] = temp;
                                swapped = 0;
                            }
                        }
                        if (swapped != 0) break;
                    }
                    break;
                case 2:
                    for (int k = 0; k < result.length - 1; k++) {
                        int end = result.length - 1;
                        int swapped = 1;
                        for (; end > k; end--) {
                            int doSwap = 0;
                            BattleUnit a = result[end - 1];
                            BattleUnit b = result[end];
                            int depthA = a.depth;
                            int depthB = b.depth;
                            if (depthB < depthA) doSwap = 1;
                            else if (depthA == depthB && context.annotator.relations[blockState.sideIndex][a.kind] > context.annotator.relations[blockState.sideIndex][b.kind]) doSwap = 1;
                            if (doSwap != 0) {
                                BattleUnit temp = result[end - 1];
                                result[end - 1] = result[end];
                                result[end] = temp;
                                swapped = 0;
                            }
                        }
                        if (swapped != 0) break;
                    }
                    break;
                case 3:
                    // Depth only. Units of equal depth are never swapped, so they keep their
                    // filtered order.
                    for (int k = 0; k < result.length - 1; k++) {
                        int end = result.length - 1;
                        int swapped = 1;
                        for (; end > k; end--) {
                            int doSwap = 0;
                            BattleUnit a = result[end - 1];
                            BattleUnit b = result[end];
                            int depthA = a.depth;
                            if (b.depth < depthA) doSwap = 1;
                            if (doSwap != 0) {
                                BattleUnit temp = result[end - 1];
                                result[end - 1] = result[end];
                                result[end] = temp;
                                swapped = 0;
                            }
                        }
                        if (swapped != 0) break;
                    }
                    break;
            }
        }
        return result;
    }

    public final void reset() {
        blockState.status.pending = false;
        allowPassThrough = false;
        switch (blockState.strategy) {
            // The flag is cleared only for the duration of the call and set again afterwards, so
            // the call's result is ignored here and later calls run with the flag set.
            case 2:
                allowRematerialize = false;
                isProfitable();
                allowRematerialize = true;
                break;
            case 3:
                // The same pattern as case 2: computed is false during this needsSpill call and
                // true afterwards.
                computed = false;
                needsSpill();
                computed = true;
                break;
        }
        // maxDepth and spillCount change only when consumeCount returns true. maxDepth is
        // randomInt(2) plus one, so a result of 0 gives 1.
        if (blockState.consumeCount(15, false)) {
            maxDepth = GameUtils.randomInt(2) + 1;
            spillCount = 0;
        }
        // The cache is emptied on every reset regardless of strategy.
        cacheG.clear();
    }
}
