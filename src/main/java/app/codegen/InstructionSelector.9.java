package app.codegen;

import game.card.BaseCard;
import game.card.Card;
import game.card.ShieldCard;
import game.card.SmartExpressCard;
import game.card.Weapon;
import app.data.StubBattle;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import java.util.HashMap;
import app.util.IntArrayList;

/**
 * Builds per-unit lookup maps and tracks visit state for a search. The maps are keyed by card id,
 * or by target kind shifted above the card id. Entries in depths are 2 for visited and 1 for
 * unmarked.
 */
public final class InstructionSelector {
    static final int OPCODE_COUNT = StubBattle.CARDS.length;
    Bounds bounds;
    boolean allowRematerialize;
    boolean aggressive;
    int altRange;
    int[] altOrder;
    HashMap altData;
    HashMap altFlags;
    int[] slots;
    boolean overflowed;
    boolean inlineDecided;
    int currentIndex;
    boolean firstFlag;
    boolean computed;
    MethodRewriter context;
    Side side;
    HashMap bytesByPiece;
    HashMap booleanFlags;
    HashMap edgeMap;
    HashMap candidateByPair;
    HashMap searchCache;
    int spareCount;
    int depthBase;
    int budget;
    int minPrimary;
    int depthTier;
    int[] depths;

    /**
     * Every map is cleared before it is filled, so entries left from an earlier unit never
     * survive. Only cards the unit holds get entries.
     */
    public final void computeMaps(BattleUnit unit, BattleUnit[] units) {
        this.bytesByPiece.clear();
        this.booleanFlags.clear();
        for (int i = unit.linkSet.size - 1; i >= 0; i--)
        {
            int piece = unit.linkSet.get(i);
            if (!Helper.isSpreadCard(StubBattle.CARDS[piece]))
                continue;
            int[] pieces = { piece };
            byte[] target= BattleAi.findTargets(unit, units, pieces);
            bytesByPiece.put(piece, target);
            boolean useFlag = isSplitAllowed(unit, units, target, pieces);
            booleanFlags.put(piece, useFlag);
        }

        this.altData.clear();
        this.altFlags.clear();
        for (int i14 = unit.linkSet.size - 1; i14 >= 0; i14--)
        {
            int piece = unit.linkSet.get(i14);
            if (!Helper.isSupportCard(StubBattle.CARDS[piece]))
                continue;
            byte[] targets = BattleAi.findSupportTargets(unit, units, piece);
            altData.put(piece, targets);
            boolean avoidTarget = BattleAi.conflictsWith(unit, units[context.defaultSlot], piece);
            boolean ok = true;
            // whether the friend/skip count below still decides the result
            boolean checkCounts = true;
            // A support card with no targets is always false. The count check below is also
            // skipped for it.
            if (targets == null || targets.length <= 0)
            {
                ok = false;
            } else
            {
                switch (unit.ownerIndex)
                {
                case 0: // '\0'
                    for (int i1 = 0; i1 < targets.length; i1++)
                    {
                        BattleUnit u = units[targets[i1]];
                        if (isViable(u, false) && u.depth <= 1)
                        {
                            ok = false;
                            break;
                        }
                    }

                    break;

                case 2: // '\002'
                    // Under these conditions the card is accepted outright, and the friend/skip
                    // count cannot overturn it.
                    if (context.mode == 0 && budget <= 2 && avoidTarget)
                    {
                        ok = true;
                        checkCounts = false;
                        break;
                    }
                    for (int i3 = 0; i3 < targets.length; i3++)
                    {
                        BattleUnit u = units[targets[i3]];
                        if (isViable(u, false) && u.depth <= 1 && u.linkSet.size <= 2)
                        {
                            ok = false;
                            break;
                        }
                    }

                    break;

                case 3: // '\003'
                    // Unlike the branches that clear checkCounts, this one leaves the count check
                    // active, so a trivial state can still end up false.
                    if (isTrivial())
                    {
                        ok = true;
                    } else
                    if (budget <= 2 && avoidTarget)
                    {
                        ok = false;
                    } else
                    {
                        ok = true;
                        checkCounts = false;
                    }
                    break;

                case 1: // '\001'
                    if (budget <= 2 && avoidTarget)
                    {
                        ok = false;
                    } else
                    {
                        for (int i4 = 0; i4 < targets.length; i4++)
                        {
                            BattleUnit u = units[targets[i4]];
                            if (isViable(u, false) && u.depth <= 1 && u.linkSet.size <= 2)
                            {
                                ok = false;
                                break;
                            }
                        }

                    }
                    break;
                }
            }
            // Only a card that the owner rule accepted reaches this point; the count can turn it
            // off again.
            if (checkCounts && ok && targets != null && targets.length > 0)
            {
                int friendCount = 0;
                int skipCount = 0;
                for (int i2 = targets.length - 1; i2 >= 0; i2--)
                {
                    BattleUnit u = units[targets[i2]];
                    // A target with flag 45 counts neither way. Otherwise it is a friend if
                    // canPick passes, and a skip only if canPick fails and the threshold check
                    // passes.
                    if (!u.hasFlagMatching(45, false))
                        if (canPick(49, u, false))
                            friendCount++;
                        else
                        if (isAboveThreshold(-49, u, false))
                            skipCount++;
                }

                // Needs at least one friend, with skips not outnumbering friends. For example, 2
                // friends and 2 skips pass; 1 friend and 2 skips fail.
                if (friendCount > 0 && skipCount <= friendCount)
                    ok = true;
                else
                    ok = false;
            }
            altFlags.put(piece, ok);
        }

        this.edgeMap.clear();
        for (int i2 = unit.linkSet.size - 1; i2 >= 0; i2--)
        {
            int card = unit.linkSet.get(i2);
            if (!Helper.isTargetCard(StubBattle.CARDS[card]))
                continue;
            for (int i5 = units.length - 1; i5 >= 0; i5--)
            {
                BattleUnit target = units[i5];
                boolean ok = true;
                if (target.isDisabled)
                {
                    ok = false;
                } else
                {
                    ok = BattleAi.canTarget(unit, target, card, false);
                    // When the context is not alive and depthBase is 0 or less, targets with flag
                    // 45 are dropped.
                    if (ok && !context.liveness.alive && depthBase <= 0 && target.hasFlagMatching(45, false))
                        ok = false;
                    if (ok && unit.hasTargetLink() && target.hasFlagMatching(65, false))
                        ok = false;
                    if (ok)
                        if (unit.hasFlagMatching(14, false) && unit.linkSet.size > unit.depth)
                        {
                            ok = true;
                        } else
                        {
                            ok = false;
                            // Unprotected targets always pass. Protected ones pass only on the
                            // flag-37 rule or on enough spare.
                            if (!BattleAi.isProtected(target, units, context.mode, true))
                            {
                                ok = true;
                            } else
                            if (unit.hasFlagMatching(37, false))
                            {
                                if (unit.depth > 1)
                                    ok = true;
                                else
                                if (spareCount > 0)
                                    ok = true;
                            } else
                            {
                                // Spare needed is 1, plus 1 at depth 1 or less, doubled when the
                                // target also has flag 37. For example, depth 1 against a flag-37
                                // target needs (1+1)*2 = 4.
                                int need = 1;
                                if (unit.depth <= 1)
                                    need++;
                                if (target.hasFlagMatching(37, false))
                                    need <<= 1;
                                if (spareCount >= need)
                                    ok = true;
                            }
                        }
                }
                // key packs the target kind above the card id
                int key = target.kind << 10 | card;
                edgeMap.put(key, ok);
            }

        }

        this.candidateByPair.clear();
        for (int card = unit.linkSet.size - 1; card >= 0; card--)
        {
            int piece = unit.linkSet.get(card);
            Card cardRef = StubBattle.CARDS[piece];
            boolean canGate = false;
            if (Helper.isPairCard(cardRef))
                canGate = true;
            else
            if (unit.hasFlagMatching(78, false))
                if (BattleAi.canPlayWith(cardRef, unit))
                    canGate = true;
            if (!canGate)
                continue;
            for (int target = units.length - 1; target >= 0; target--)
            {
                BattleUnit t = units[target];
                boolean pair = true;
                if (t.isDisabled)
                    pair = false;
                else
                    pair = Helper.canPair(unit, t, piece);
                if (pair)
                    switch (unit.ownerIndex)
                    {
                    // Under firstFlag with budget 3 or less, this owner keeps a marked target,
                    // while owners 1 and 3 reject it. If neither condition holds, the earlier
                    // result stands.
                    case 2: // '\002'
                        if (t.isMarked)
                        {
                            if (firstFlag && budget <= 3)
                                pair = true;
                            else
                            if (minPrimary <= 2)
                                pair = false;
                        }
                        break;

                    case 1: // '\001'
                        if (t.isMarked)
                        {
                            if (firstFlag && budget <= 3)
                                pair = false;
                            else
                            if (minPrimary <= 2)
                                pair = false;
                        }
                        break;

                    case 0: // '\0'
                        if (t.isMarked && minPrimary <= 2)
                            pair = false;
                        break;

                    case 3: // '\003'
                        if (t.isMarked && !isTrivial())
                        {
                            if (firstFlag && budget <= 3)
                                pair = false;
                            else
                                pair = true;
                        }
                        break;
                    }
                // The suit test applies only while links are fewer than depth + 1 and none of
                // flags 9, 5 or 21 is set. With any of those flags the pair is forced true.
                if (pair)
                    if (unit.linkSet.size < unit.depth + 1)
                        if (!unit.hasFlagMatching(9, false) && !unit.hasFlagMatching(5, false) && !unit.hasFlagMatching(21, false))
                        {
                            // count distinct suits among the held cards
                            boolean suitSeen[] = new boolean[4];
                            // Suit must lie in 0..3 to index suitSeen. Counting stops early once
                            // all four are seen.
                            int distinct = 0;
                            for (int j = unit.linkSet.size - 1; j >= 0; j--)
                            {
                                int id = unit.linkSet.get(j);
                                Card other = StubBattle.CARDS[id];
                                if (!suitSeen[other.suit])
                                {
                                    distinct++;
                                    suitSeen[other.suit] = true;
                                    if (distinct >= 4)
                                        break;
                                }
                            }

                            // A pair needs at least three distinct suits among the held cards.
                            if (distinct <= 2)
                                pair = false;
                            else
                                pair = true;
                        } else
                        {
                            pair = true;
                        }
                // The key only stays unique while card ids are below 1024. For example, kind 3
                // with card 17 gives 3*1024+17 = 3089.
                int key = t.kind << 10 | piece;
                candidateByPair.put(key, pair);
            }

        }

    }

    /**
     * The comparison is strict, so a relation equal to the threshold does not count. Disabled
     * slots are ignored.
     */
    public final boolean anyScoreAbove(int threshold)
    {
        Side slots[] = context.slots;
        for (int i = 0; i < slots.length; i++)
        {
            BattleUnit unit = slots[i];
            if (!unit.isDisabled && context.annotator.relations[side.index][unit.kind] > threshold)
                return true;
        }

        return false;
    }

    public final boolean isAboveThreshold(int threshold, BattleUnit unit, boolean flag)
    {
        return canRelocate(threshold, side, unit, flag);
    }

    public final boolean isPreferred(BattleUnit selected, BattleUnit unit)
    {
        // Same check as isViable, but it passes selected in place of this selector's side and
        // forces the flag true.
        return canRelocate(0, selected, unit, true);
    }

    public final boolean isViable(BattleUnit unit, boolean flag)
    {
        return canRelocate(0, side, unit, flag);
    }

    /**
     * Only the rematerialize flag, the computed flag and the cache are reset. Visit depths,
     * currentIndex and overflowed are kept.
     */
    public final void resetSearchState()
    {
        allowRematerialize = false;
        computed = false;
        searchCache.clear();
    }

    /**
     * Visiting this side's own index sets inlineDecided only. A second visit of the same index
     * returns early, so currentIndex counts each index once.
     */
    public final void markVisited(int targetIndex)
    {
        if (side.index == targetIndex)
        {
            inlineDecided = true;
            return;
        }
        if (depths[targetIndex] == 2)
            return;
        depths[targetIndex] = 2;
        currentIndex++;
        // Once the visit count reaches the limit, relations are clamped. Clamps only lower or
        // raise toward the bound and never move values already past it.
        if (currentIndex >= context.annotator.limit)
            switch (side.mode)
            {
            case 0: // '\0'
                for (int i = 0; i < context.slots.length; i++)
                {
                    Side other = context.slots[i];
                    if (depths[other.index] == 2)
                        continue;
                    if (context.annotator.relations[side.index][other.index] > -50)
                        context.annotator.relations[side.index][other.index] = -50;
                }

                break;

            case 1: // '\001'
                for (int i1 = 0; i1 < context.slots.length; i1++)
                {
                    Side other = context.slots[i1];
                    if (depths[other.index] == 2)
                        continue;
                    if (context.annotator.relations[side.index][other.index] > 0)
                        context.annotator.relations[side.index][other.index] = 0;
                }

                break;

            // In mode 2, visited sides are pushed down to at most -50 and unvisited ones up to at
            // least 50.
            case 2: // '\002'
                for (int i2 = 0; i2 < context.slots.length; i2++)
                {
                    Side other = context.slots[i2];
                    if (depths[other.index] == 2)
                    {
                        if (context.annotator.relations[side.index][other.index] > -50)
                            context.annotator.relations[side.index][other.index] = -50;
                    } else
                    {
                        if (context.annotator.relations[side.index][other.index] < 50)
                            context.annotator.relations[side.index][other.index] = 50;
                    }
                }

                break;
            }
    }

    public final void prepareSearch(BattleUnit unit, BattleUnit allUnits[])
    {
        boolean allies = Helper.hasAllies(allUnits);
        for (int i = unit.linkSet.size - 1; i >= 0; i--)
        {
            int piece = unit.linkSet.get(i);
            // Cheaper cards get a higher order. A cost of 200 gives 800. altOrder must be longer
            // than the highest held card id.
            altOrder[piece] = 1000 - Helper.cardCost(unit, piece, allies, context);
        }

        IntArrayList is = side.orderedIds;
        slots = new int[is.size];
        for (int i1 = 0; i1 < is.size; i1++)
            slots[i1] = is.get(i1);

        if (slots.length > 1)
        {
            int metaList[] = new int[slots.length];
            for (int i2 = 0; i2 < slots.length; i2++)
            {
                int id = slots[i2];
                Card c = StubBattle.CARDS[id];
                // Ids with an unlisted tier or type keep MAX_VALUE, so they sort to the front.
                metaList[i2] = Integer.MAX_VALUE;
                switch (c.tier)
                {
                case 0: // '\0'
                    switch (((BaseCard)c).type)
                    {
                    case 3: // '\003'
                        metaList[i2] = 40;
                        break;

                    case 0: // '\0'
                        metaList[i2] = 41;
                        break;

                    default:
                        metaList[i2] = 2147483647;
                        break;
                    }
                    break;

                case 1: // '\001'
                    switch (((Weapon)c).typeId)
                    {
                    case 1: // '\001'
                    case 3: // '\003'
                    case 10: // '\n'
                        metaList[i2] = 28;
                        break;

                    case 0: // '\0'
                        if (side.hasFlagSet(15, false) || side.hasFlagSet(14, false))
                            metaList[i2] = 30;
                        else
                            metaList[i2] = 29;
                        break;

                    default:
                        metaList[i2] = 25;
                        break;
                    }
                    break;

                case 2: // '\002'
                    if (((ShieldCard)c).shieldType == 0)
                        metaList[i2] = 50;
                    else
                        metaList[i2] = 51;
                    break;

                case 3: // '\003'
                    metaList[i2] = 58;
                    break;

                case 4: // '\004'
                    metaList[i2] = 31;
                    break;

                case 5: // '\005'
                    switch (((SmartExpressCard)c).type)
                    {
                    case 4: // '\004'
                        metaList[i2] = 35;
                        break;

                    case 14: // '\016'
                        metaList[i2] = 0;
                        break;

                    case 3: // '\003'
                        metaList[i2] = 36;
                        break;

                    case 0: // '\0'
                        metaList[i2] = 37;
                        break;

                    case 2: // '\002'
                        metaList[i2] = 11;
                        break;

                    case 1: // '\001'
                        metaList[i2] = 12;
                        break;
                    }
                    break;
                }
            }

            // bubble sort the ids by descending priority
            for (int n = slots.length; n >= 0; n--)
            {
                boolean flag = true;
                for (int i4 = 1; i4 < n; i4++)
                {
                    int la = slots[i4 - 1];
                    int lb = metaList[i4 - 1];
                    int ra = slots[i4];
                    int rb = metaList[i4];
                    boolean swap = false;
                    // Swapping only on a strictly greater value keeps ids with equal priority in
                    // their orderedIds order.
                    if (rb > lb)
                        swap = true;
                    if (swap)
                    {
                        slots[i4 - 1] = ra;
                        slots[i4] = la;
                        metaList[i4 - 1] = rb;
                        metaList[i4] = lb;
                        flag = false;
                    }
                }

                // A pass with no swaps means the array is sorted.
                if (flag)
                    break;
            }

        }
        if (unit.hasFlagMatching(30, false) && unit.state.ready)
            depthBase = 1;
        else
            depthBase = 0;
        overflowed = false;
        spareCount = Helper.countSpare(false, Boolean.valueOf(false), unit);
        // Larger hands get a lower depth tier and a tighter altRange. Bounds are inclusive:
        // exactly 60 links gives tier 2 with 800, and under 7 links the range is unbounded.
        if (unit.linkSet.size >= 60)
        {
            depthTier = 2;
            altRange = 800;
        } else
        if (unit.linkSet.size >= 40)
        {
            depthTier = 3;
            altRange = 1200;
        } else
        if (unit.linkSet.size >= 20)
        {
            depthTier = 4;
            altRange = 1500;
        } else
        if (unit.linkSet.size >= 10)
        {
            depthTier = 5;
            altRange = 2500;
        } else
        if (unit.linkSet.size >= 7)
        {
            depthTier = 6;
            altRange = 3000;
        } else
        {
            depthTier = 7;
            altRange = 0x7fffffff;
        }
    }

    /**
     * Relations are not restored here. The target's relation is clamped again by mode instead.
     */
    public final void unmarkVisited(int targetIndex)
    {
        if (side.index == targetIndex)
        {
            inlineDecided = false;
            return;
        }
        // currentIndex drops only for an index that was visited. An index that was never marked
        // still becomes 1 and has its relation clamped.
        if (depths[targetIndex] == 2)
            currentIndex--;
        if (depths[targetIndex] == 1)
            return;
        depths[targetIndex] = 1;
        switch (side.mode)
        {
        case 0: // '\0'
        case 1: // '\001'
            if (context.annotator.relations[side.index][targetIndex] > -50)
                context.annotator.relations[side.index][targetIndex] = -50;
            break;

        case 2: // '\002'
            if (context.annotator.relations[side.index][targetIndex] < 50)
                context.annotator.relations[side.index][targetIndex] = 50;
            break;
        }
    }
}
