/*
 * Scores cards for computer-controlled battle units, picks which card or target a unit should use,
 * builds action packets from a unit's linked cards, and keeps a matrix of attitudes between seats.
 * The static helpers read card data from GameState.cards and unit fields such as linkSet, the
 * lettered slot cards and flags. Several of them first reorder a unit's linkSet in place by
 * cardScore and then scan it from the end. The instance part owns relations and the live role
 * counters, and initialize must run first: it allocates relations, sets leader and fills the
 * counters that adjustRelationClamped, record and onSeatChanged read. record turns each observed
 * packet into signed attitude changes, and adjustRelationClamped spreads each change to other
 * seats by their ownerIndex, then reapplies fixed floors and ceilings toward the leader.
 */
package app.codegen;

import app.frame.Packet;
import vm.ops.ArithOp;
import vm.ops.ArrayLoopRule;
import vm.ops.ArrayOp;
import vm.ops.BranchRule;
import vm.ops.BranchOp2;
import vm.ops.BranchPeephole;
import vm.ops.CallChain;
import vm.ops.CallOp2;
import vm.ops.NopRule;
import vm.ops.CompareJump;
import vm.ops.CompareOp;
import vm.ops.CondJumpOp;
import vm.ops.ConditionalJump;
import vm.ops.DispatchOp;
import vm.ops.LoadRule;
import vm.ops.FieldOp;
import vm.ops.FieldOp2;
import vm.ops.FlagRule;
import vm.ops.ValueBranch;
import vm.ops.GotoOp;
import vm.ops.IncJump;
import vm.ops.IncrementOp;
import vm.ops.IndexedStore;
import vm.ops.InvokeOp2;
import vm.ops.IterRule;
import vm.ops.LoadDispatch;
import vm.ops.LoopOp;
import vm.ops.LoopRule;
import vm.ops.MoveOp;
import vm.ops.OpcodeDispatch;
import vm.ops.ConstBranchOp;
import vm.ops.PutRule;
import vm.ops.FlushRule;
import vm.ops.RegisterStore;
import vm.ops.ReturnOp3;
import vm.ops.SlotOp;
import vm.ops.StackOp;
import vm.ops.StoreConstant;
import vm.ops.StoreJump2;
import vm.ops.StoreOp;
import vm.ops.StoreOp2;
import vm.ops.SwitchChain;
import vm.ops.SwitchDispatch;
import vm.ops.SwitchJump;
import vm.ops.SwitchOp;
import vm.ops.SwitchOp2;
import vm.ops.ValueOp;
import app.game.GameState;
import game.card.AttackCard;
import game.card.AttackHorse;
import game.card.BaseCard;
import game.card.Card;
import game.card.CardInfo;
import game.card.DefenceHorse;
import game.card.ShieldCard;
import game.card.SmartExpressCard;
import game.card.Weapon;
import app.game.room.Base;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.slots.BattleUnitState;
import app.slots.Options;
import app.util.GameUtils;
import app.util.ObjectList;

import java.lang.reflect.Array;

/**
 * The static scoring and action helpers take the game as a parameter, so they work without an
 * instance; only the relation code uses the instance fields, always through the MethodRewriter
 * given to the constructor.
 */
public final class Conflicts extends Base {
    /**
     * costOf indexes this table directly with no range check, so valid types are 0 through 10 and
     * any other value throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] COSTS = {30, 20, 10, 30, 20, 20, 10, 10, 10, 10, 20};

    // relations[a][b]: attitude of unit a towards unit b
    int[][] relations;
    /**
     * Live units with ownerIndex 1, set by initialize and decremented by onSeatChanged. Together
     * with traitorCount it gates every relation update: adjustRelationClamped does nothing once
     * both are zero.
     */
    int loyalCount;
    /**
     * All units with ownerIndex 1, disabled or not; only initialize writes it.
     */
    int sideOneCount;
    /**
     * Live units with ownerIndex 2, counted like loyalCount and read by the role checks in
     * adjustRelationClamped and onSeatChanged.
     */
    int thiefCount;
    /**
     * All units with ownerIndex 2, including disabled ones; only initialize writes it.
     */
    int sideTwoCount;
    /**
     * Live units with ownerIndex 3. A value of exactly 1, with no loyal or thief units left,
     * switches the ownerIndex 3 rows in adjustRelationClamped from a -50 ceiling to a 100 floor
     * toward the leader.
     */
    int traitorCount;
    /**
     * All units with ownerIndex 3, including disabled ones; onSeatChanged compares this count, not
     * traitorCount, with 1.
     */
    int sideThreeCount;
    /**
     * The slot whose ownerIndex is 0, chosen in initialize; if several qualify, the last one wins.
     * Its kind is the column that the role rules in adjustRelationClamped pin, so initialize must
     * have set it before any relation update runs.
     */
    BattleUnit leader;
    /**
     * Supplies slots, mode, liveness, actionQueue and defaultSlot to every instance method.
     */
    MethodRewriter game;

    /**
     * Leaves relations null and every counter at zero, so initialize must be called before record,
     * onSeatChanged or any relation lookup.
     */
    public Conflicts(MethodRewriter game) {
        this.game = game;
    }

    /**
     * Scans units in array order and returns the kind of the first unit whose
     * hasFlagMatching(flag, false) is true. Returns -1 when none matches or the array is empty; a
     * null entry throws NullPointerException.
     */
    protected static final byte findUnitByCode(int flag, BattleUnit[] units) {
        byte kind = -1;
        for (int i = 0; i < units.length; i++) {
            BattleUnit b = units[i];
            if (b.hasFlagMatching(flag, false)) {
                kind = b.kind;
                break;
            }
        }
        return kind;
    }

    /**
     * Plain table lookup; COSTS gives the accepted range.
     */
    protected static final int costOf(int type) {
        return COSTS[type];
    }

    /**
     * Takes the acting unit from _this.tag and the target from ti in game.slots. It passes the
     * SwitchChain's slots, count, mode and enabled to scoreThreat as path, rankVal, tier and
     * chainA, with chainB fixed to false.
     */
    protected static final int armorScore(SwitchChain _this, int ti, MethodRewriter game) {
        Side[] s = game.slots;
        return scoreThreat(s[_this.tag], s[ti], _this.slots, _this.count, _this.mode, _this.enabled, false, game.liveness);
    }

    /**
     * Same lookup as armorScore, but maps BranchPeephole.level to rankVal, size to tier, flag to
     * chainA and enabled to chainB. record uses it to compare a flag 32 target's depth with the
     * strength of an observed action.
     */
    protected static final int actionScore(BranchPeephole _this, int ti, MethodRewriter game) {
        Side[] s = game.slots;
        return scoreThreat(s[_this.tag], s[ti], _this.slots, _this.level, _this.size, _this.flag, _this.enabled, game.liveness);
    }

    /**
     * Counts linked cards for which matchesCardAt holds; the count does not depend on the reverse
     * scan order, and an empty linkSet gives 0.
     */
    protected static final int countMatchingLinks(BattleUnit _this) {
        int n = 0;
        for (int i = _this.linkSet.size - 1; i >= 0; i--) {
            int cellIndex = _this.linkSet.get(i);
            if (matchesCardAtIndex(cellIndex, _this)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts linked cards that are tier 0 base cards of type 3, leaving out every entry equal to
     * skip; countLinkedAll passes -1 to count them all.
     */
    protected static final int countBaseLinksExcept(BattleUnit _this, int skip) {
        int n = 0;
        for (int i = _this.linkSet.size - 1; i >= 0; i--) {
            int cardIndex = _this.linkSet.get(i);
            if (cardIndex != skip && isBaseType3(cardIndex)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the value of card index for self as a base worth s plus a flag-driven bonus. s comes
     * from the table for the card's tier, and the card self already holds in that tier's slot then
     * overrides it. The bonus mostly grows as a running maximum over the flag checks, but the flag
     * 2 and generalId branches can lower it outright, so the order of the checks matters. The
     * bonus is then capped below PRICES[2] - PRICES[1] unless flag 59 applies. flag is the
     * caller's anyPending result and only the graded-cell branch reads it.
     */
    protected static final int cardScore(BattleUnit self, int index, boolean flag, MethodRewriter game) {
        int s;
        Card card = GameState.cards[index];
        switch (card.tier) {
            case 0: {
                BaseCard b = (BaseCard) card;
                // Type 0 cards take their level from AttackCard.levels by attackType and gain 2
                // when getAllegiance returns 0 or 2; level 3 with allegiance 2 gives 5.
                if (b.type == 0) {
                    AttackCard a = (AttackCard) b;
                    s = AttackCard.levels[a.attackType];
                    int id = BattleAi.getAllegiance(a, self);
                    if (id == 0 || id == 2) {
                        s += 2;
                    }
                } else if (b.type == 2) {
                    // Type 2 reads the desperate flag from GameState.resources here, while the
                    // final return below reads game.liveness.desperate instead.
                    s = GameState.resources.desperate ? 10 : BaseCard.PRICES[b.type];
                } else {
                    s = BaseCard.PRICES[b.type];
                }
                break;
            }
            case 1: {
                Weapon w = (Weapon) card;
                s = Weapon.VALUES[w.typeId];
                // When self already has a slotF card, the table value is replaced: the same card
                // index scores PRICES[1] + 1, another card of the same typeId scores 0, and any
                // other typeId scores a flat 20.
                if (self.slotF != null) {
                    if (self.slotFIndex == index) {
                        s = BaseCard.PRICES[1] + 1;
                    } else {
                        if (w.typeId == self.slotF.typeId) {
                            s = 0;
                        } else {
                            s = 20;
                        }
                    }
                }
                break;
            }
            case 2: {
                ShieldCard k = (ShieldCard) card;
                s = ShieldCard.costs[k.shieldType];
                // Same pattern for the slotE shield: the held card scores PRICES[1] + 20, a card
                // of the same shieldType scores 0, and any other type scores 20.
                if (self.slotE != null) {
                    if (self.slotEIndex == index) {
                        s = BaseCard.PRICES[1] + 20;
                    } else {
                        if (k.shieldType == self.slotE.shieldType) {
                            s = 0;
                        } else {
                            s = 20;
                        }
                    }
                }
                break;
            }
            case 3: {
                DefenceHorse d = (DefenceHorse) card;
                s = DefenceHorse.BONUSES[d.type];
                // With a slotD card present, only the held card keeps its table value, plus 50;
                // any other DefenceHorse drops to 0 regardless of type.
                if (self.slotD != null) {
                    if (self.slotDIndex == index) {
                        s += 50;
                    } else {
                        s = 0;
                    }
                }
                break;
            }
            case 4: {
                AttackHorse a = (AttackHorse) card;
                s = AttackHorse.THRESHOLDS[a.type];
                // Likewise for slotC: the held AttackHorse gains 30 and every other one scores 0.
                if (self.slotC != null) {
                    if (self.slotCIndex == index) {
                        s += 30;
                    } else {
                        s = 0;
                    }
                }
                break;
            }
            case 5: {
                SmartExpressCard e = (SmartExpressCard) card;
                s = SmartExpressCard.weights[e.type];
                break;
            }
            // Tiers outside 0 to 5 have no table and start from 0.
            default:
                s = 0;
                break;
        }

        int bonus = 0;
        card = GameState.cards[index];
        // Flag 3 with a card that isNotSpecial seeds the bonus at 2. Later checks can lower it
        // only through the explicit resets in the flag 2 and generalId branches.
        boolean A = self.hasFlagMatching(3, false) && BattleAi.isNotSpecial(card, self);
        if (A) {
            bonus = 2;
        }
        // Flag 2 gives at least 2 to type 0 base cards and to Weapon typeId 5. It sets Weapon
        // typeId 0 to exactly 0, even when flag 3 raised it, and gives every other Weapon type at
        // least 1. Other tiers pass through.
        if (self.hasFlagMatching(2, false)) {
            switch (card.tier) {
                case 0: {
                    BaseCard b = (BaseCard) card;
                    if (b.type == 0 && bonus < 2) {
                        bonus = 2;
                    }
                    break;
                }
                case 1: {
                    Weapon w = (Weapon) card;
                    switch (w.typeId) {
                        case 5:
                            if (bonus < 2) {
                                bonus = 2;
                            }
                            break;
                        case 0:
                            bonus = 0;
                            break;
                        default:
                            if (bonus <= 0) {
                                bonus = 1;
                            }
                            break;
                    }
                    break;
                }
            }
        }
        // Flag 6 lifts base types 0 and 1 to at least PRICES[1].
        if (self.hasFlagMatching(6, false) && card.tier == 0) {
            BaseCard b = (BaseCard) card;
            if (b.type == 0 || b.type == 1) {
                int v = BaseCard.PRICES[1];
                if (bonus < v) {
                    bonus = v;
                }
            }
        }
        // Flags 9, 13, 40, 18, 78 and 79 follow one pattern: a matching card gets a bonus of at
        // least 2, and a higher bonus is never lowered.
        boolean B = self.hasFlagMatching(9, false) && card.tier == 5;
        if (B && bonus < 2) {
            bonus = 2;
        }
        boolean C = self.hasFlagMatching(13, false) && BattleAi.isAvailableCard(card, self);
        if (C && bonus < 2) {
            bonus = 2;
        }
        // Flags 14 or 15 affect only Weapon typeId 0. A unit deeper than 1 raises it to at least
        // PRICES[2] - 1, and any other unit raises it to at least 2; other tiers and types pass
        // through unchanged.
        boolean D = self.hasFlagMatching(14, false) || self.hasFlagMatching(15, false);
        if (D) {
            switch (card.tier) {
                case 1: {
                    Weapon w = (Weapon) card;
                    switch (w.typeId) {
                        case 0: {
                            if (self.depth > 1) {
                                int v2 = BaseCard.PRICES[2] - 1;
                                if (bonus < v2) {
                                    bonus = v2;
                                }
                            } else {
                                if (bonus < 2) {
                                    bonus = 2;
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Flags 30 or 37 give at least 1 to base type 0 and to SmartExpressCard type 0, leaving an
        // already positive bonus alone.
        boolean E = self.hasFlagMatching(30, false) || self.hasFlagMatching(37, false);
        if (E) {
            switch (card.tier) {
                case 0: {
                    BaseCard b = (BaseCard) card;
                    if (b.type == 0 && bonus <= 0) {
                        bonus = 1;
                    }
                    break;
                }
                case 5: {
                    SmartExpressCard e = (SmartExpressCard) card;
                    if (e.type == 0 && bonus <= 0) {
                        bonus = 1;
                    }
                }
            }
        }
        // Flag 33 lifts any card that BattleAi.isAvailableCard accepts to at least PRICES[1].
        boolean F = self.hasFlagMatching(33, false) && BattleAi.isAvailableCard(card, self);
        if (F) {
            int v3 = BaseCard.PRICES[1];
            if (bonus < v3) {
                bonus = v3;
            }
        }
        // Flag 35 lifts suits 0 and 2 to at least 10, whatever the tier.
        boolean G = self.hasFlagMatching(35, false);
        if (G && (card.suit == 0 || card.suit == 2)) {
            if (bonus < 10) {
                bonus = 10;
            }
        }
        boolean H = self.hasFlagMatching(40, false) && BattleAi.isFlyerCell(index, self);
        if (H && bonus < 2) {
            bonus = 2;
        }
        // Flags 27 or 41 compute v4 as a maximum. A graded cell is raised to PRICES[1] when flag
        // (some enemy holds slotB) is true and to 2 otherwise; a SmartExpressCard of type 11 is
        // then raised again to PRICES[1]. The result replaces bonus, so this block only raises it.
        // With bonus 1, a graded cell and flag false, v4 is 2.
        boolean I = self.hasFlagMatching(27, false) || self.hasFlagMatching(41, false);
        if (I) {
            int v4 = 0;
            if (BattleAi.isGradedCell(index, self)) {
                if (flag) {
                    int v5 = BaseCard.PRICES[1];
                    if (v5 >= bonus) {
                        v4 = v5;
                    } else {
                        v4 = bonus;
                    }
                } else {
                    if (bonus < 2) {
                        v4 = 2;
                    } else {
                        v4 = bonus;
                    }
                }
            } else {
                v4 = bonus;
            }
            Card card3 = GameState.cards[index];
            boolean J = false;
            if (card3.tier == 5) {
                SmartExpressCard e2 = (SmartExpressCard) card3;
                if (e2.type == 11) {
                    J = true;
                }
            }
            if (J) {
                int v6 = BaseCard.PRICES[1];
                if (v4 >= v6) {
                    bonus = v4;
                } else {
                    bonus = v6;
                }
            } else {
                bonus = v4;
            }
        }
        boolean K = self.hasFlagMatching(18, false) && BattleAi.isTargetCell(index, self);
        if (K && bonus < 2) {
            bonus = 2;
        }
        // Units whose script.generalId is 36 get at least 5 for Weapon typeId 0. Every other
        // Weapon type is forced to -2, discarding any bonus gathered so far.
        boolean L = self.script.generalId == 36;
        if (L) {
            switch (card.tier) {
                case 1: {
                    Weapon w = (Weapon) card;
                    switch (w.typeId) {
                        case 0: {
                            if (bonus < 5) {
                                bonus = 5;
                            }
                            break;
                        }
                        default: {
                            bonus = -2;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        boolean M = self.hasFlagMatching(78, false) && BattleAi.canRetreatCell(index, self);
        if (M && bonus < 2) {
            bonus = 2;
        }
        boolean N = self.hasFlagMatching(79, false) && BattleAi.isRangedCell(index, self);
        if (N && bonus < 2) {
            bonus = 2;
        }
        // cap limits the ordinary bonus to cap - 1. With PRICES[2] = 12 and PRICES[1] = 4, cap is
        // 8, so a bonus of 10 becomes 7 while a bonus of 5 stays 5; a negative bonus passes
        // through unchanged.
        int cap = BaseCard.PRICES[2] - BaseCard.PRICES[1];
        int v7 = (bonus >= cap) ? (cap - 1) : bonus;
        // Flag 59 with a cell that canTradeCell accepts replaces the capped bonus with PRICES[2] +
        // 1, the only way the bonus can exceed the cap. L2 is the base score plus whichever bonus
        // applies.
        boolean O = self.hasFlagMatching(59, false) && BattleAi.canTradeCell(index, self);
        int K2 = O ? (BaseCard.PRICES[2] + 1) : v7;
        int L2 = s + K2;
        // Only base types 2 and 3 can bypass L2, and both then discard s and the bonus. Type 2
        // returns PRICES[2] - 1 when game.liveness.desperate is set and self.depth is at most 1;
        // type 3 returns it whenever depth is at most 1.
        switch (card.tier) {
            case 0: {
                BaseCard b2 = (BaseCard) card;
                switch (b2.type) {
                    case 2: {
                        if (game.liveness.desperate && self.depth <= 1) {
                            return BaseCard.PRICES[2] - 1;
                        }
                        return L2;
                    }
                    case 3: {
                        if (self.depth <= 1) {
                            return BaseCard.PRICES[2] - 1;
                        }
                        return L2;
                    }
                    default:
                        return L2;
                }
            }
        }
        return L2;
    }

    /**
     * Rates an action by ui against hi, starting at 1. tier 4, chainA, and a slotF of typeId 9
     * used against a target with no linked cards each add 1. When path lacks coverage, a type 3
     * shield on hi resets the score to 1, and a type 2 shield adds 1 for rankVal 2. Flag 45 on hi
     * adds 1 to any score above 1, but zeroes a score of 1 when rankVal is 1. For example, tier 4
     * with chainA gives 3, and flag 45 then makes it 4.
     */
    private static int scoreThreat(BattleUnit ui, BattleUnit hi, int[] path, int rankVal, int tier, boolean chainA, boolean chainB, Options opts) {
        int score = 1;
        if (tier == 4) {
            score += 1;
        }
        if (chainA) {
            score += 1;
        }
        if (ui.slotF != null && ui.slotF.typeId == 9) {
            if (hi.linkSet.size <= 0) {
                score += 1;
            }
        }
        if (!BattleAi.hasCoverage(ui, path, chainB)) {
            if (hi.slotE != null) {
                switch (hi.slotE.shieldType) {
                    case 3:
                        score = 1;
                        break;
                    case 2:
                        switch (rankVal) {
                            case 2:
                                score += 1;
                                break;
                        }
                        break;
                }
            }
        }
        if (hi.hasFlagMatching(45, false)) {
            if (score > 1) {
                score += 1;
            } else {
                switch (rankVal) {
                    case 1:
                        score = 0;
                        break;
                }
            }
        }
        // With opts.strict and an attacker depth of at most 1, the score is raised to the target's
        // depth, so in that case it never ends below hi.depth.
        if (opts.strict && ui.depth <= 1) {
            if (score < hi.depth) {
                score = hi.depth;
            }
        }
        return score;
    }

    /**
     * Chooses a card index of ui to play against hi, or -1. The checks run in a fixed priority and
     * each runs only while pick is still negative, so the first match wins. Slot cards whose use
     * changes a reach test come first, then a random linked card, then candidates from buildNodes.
     * enemies feeds the distance checks and anyPending, and fallback allows taking the first
     * candidate when nothing else fits.
     */
    public static final int pickTarget(BattleUnit hi, BattleUnit ui, BattleUnit[] enemies, boolean fallback) {
        int pick = -1;
        // A unit with no active effects (countEffects(false) at most 0) never picks.
        if (ui.countEffects(false) <= 0) {
            pick = -1;
        } else {
            // The unlocked slotF card is chosen when hi is reachable with allowMove true but not
            // with allowMove false, that is when getMaxRange(ui, true) is what covers the
            // distance.
            if (ui.slotF != null && !ui.slotF.locked) {
                boolean safe1 = isSafeToAct(ui, hi, enemies, null, true, true, true, false);
                boolean safe2 = isSafeToAct(ui, hi, enemies, null, false, true, true, false);
                if (safe1 && !safe2) {
                    pick = ui.slotFIndex;
                }
            }
            if (pick < 0) {
                // slotC is chosen the same way, except that the two checks differ in allowSkip,
                // which is passed on to calcDistance.
                if (ui.slotC != null && !ui.slotC.locked) {
                    boolean safe1 = isSafeToAct(ui, hi, enemies, null, true, true, true, false);
                    boolean safe2 = isSafeToAct(ui, hi, enemies, null, true, false, true, false);
                    if (safe1 && !safe2) {
                        pick = ui.slotCIndex;
                    }
                }
            }
            // Next, slotF is taken when hasPendingTarget(ui, hi, false) holds, which requires hi
            // to carry a slotE card.
            if (pick < 0) {
                if (ui.slotF != null && !ui.slotF.locked) {
                    if (hasPendingTarget(ui, hi, false)) {
                        pick = ui.slotFIndex;
                    }
                }
            }
            // With three or more linked cards, an unlocked slotF card is used outright.
            if (pick < 0) {
                if (ui.slotF != null && !ui.slotF.locked && ui.linkSet.size >= 3) {
                    pick = ui.slotFIndex;
                }
            }
            // slotD reverses the direction and measures from hi to ui: it is picked when hi cannot
            // reach ui with allowBlock true but can with allowBlock false.
            if (pick < 0) {
                if (ui.slotD != null && !ui.slotD.locked) {
                    boolean safe1 = isSafeToAct(hi, ui, enemies, null, true, true, true, false);
                    boolean safe2 = isSafeToAct(hi, ui, enemies, null, true, true, false, false);
                    if (!safe1 && safe2) {
                        pick = ui.slotDIndex;
                    }
                }
            }
            // Because ui.slotE is set here, hasPendingTarget(hi, ui, true) depends only on
            // hi.slotF. slotE is therefore picked unless hi's slotF has typeId 1, or typeId 10
            // while ui's shieldType is 2.
            if (pick < 0) {
                if (ui.slotE != null && !ui.slotE.locked) {
                    if (!hasPendingTarget(hi, ui, true)) {
                        pick = ui.slotEIndex;
                    }
                }
            }
            // Otherwise a uniformly random linked card is taken, using an index from
            // GameUtils.randomInt(sz).
            if (pick < 0) {
                int sz = ui.linkSet.size;
                if (sz > 0) {
                    int r = GameUtils.randomInt(sz);
                    pick = ui.linkSet.get(r);
                }
            }
            if (pick < 0) {
                // Runs when the random step left pick negative, as with no linked cards. Unless ui
                // has flag 23, the first candidate with extra 1 is taken. A type 3 shield
                // qualifies only when some enemy holds a slotB card or ui.depth has reached
                // scriptOffset; other shields are skipped, and cards of other tiers are taken at
                // once.
                CardInfo[] cand = ui.buildNodes(false, true, false, false);
                if (!ui.hasFlagMatching(23, false)) {
                    boolean hasPending = anyPending(enemies);
                    for (int i = 0; i < cand.length; i++) {
                        CardInfo info = cand[i];
                        if (info.extra == 1) {
                            Card card = GameState.cards[info.value];
                            if (card.tier == 2) {
                                ShieldCard k = (ShieldCard) card;
                                if (k.shieldType == 3) {
                                    if (hasPending || ui.depth >= ui.scriptOffset) {
                                        pick = info.value;
                                    }
                                }
                            } else {
                                pick = info.value;
                            }
                        }
                        if (pick >= 0) {
                            break;
                        }
                    }
                }
                // fallback reads cand[0] even when the flag 23 scan was skipped, so buildNodes
                // must return at least one entry whenever fallback is true.
                if (pick < 0 && fallback) {
                    pick = cand[0].value;
                }
            }
        }
        return pick;
    }

    /**
     * Counts optional linked cards with nothing skipped; the boolean is passed through as
     * includeLinkType.
     */
    protected static final int countLinks(BattleUnit _this, boolean skipBase) {
        return countLinksExcept(_this, skipBase, -1);
    }

    /**
     * Counts linked cards that isOptionalCardAt accepts, ignoring entries equal to skip. With
     * includeLinkType and flag 35, the equipped slot cards F, E, D and C are also counted when
     * BattleAi.isHostileCard accepts them and their index is not skip. Two linked base type 2
     * cards plus a hostile slotE give 3.
     */
    protected static final int countLinksExcept(BattleUnit _this, boolean includeLinkType, int skip) {
        int n = 0;
        for (int i = _this.linkSet.size - 1; i >= 0; i--) {
            int cardIndex = _this.linkSet.get(i);
            if (cardIndex != skip && isOptionalCardAt(cardIndex, _this, includeLinkType)) {
                n++;
            }
        }
        if (includeLinkType) {
            boolean hasScript35 = _this.hasFlagMatching(35, false);
            if (hasScript35) {
                if (_this.slotF != null && _this.slotFIndex != skip && BattleAi.isHostileCard(_this.slotF, _this)) {
                    n++;
                }
                if (_this.slotE != null && _this.slotEIndex != skip && BattleAi.isHostileCard(_this.slotE, _this)) {
                    n++;
                }
                if (_this.slotD != null && _this.slotDIndex != skip && BattleAi.isHostileCard(_this.slotD, _this)) {
                    n++;
                }
                if (_this.slotC != null && _this.slotCIndex != skip && BattleAi.isHostileCard(_this.slotC, _this)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Scores one linked card with cardScore and recomputes anyPending over enemies on every call;
     * sortByScore calls it once per linked card.
     */
    private static int rankCell(BattleUnit biz, BattleUnit[] enemies, int cellIndex, MethodRewriter game) {
        boolean hasPending = anyPending(enemies);
        return cardScore(biz, cellIndex, hasPending, game);
    }

    /**
     * Splits biz's link entries, skipping -1, into counts a and b and returns a. The branch is
     * chosen by flag 3 first, then flag 6, then the default. Under flag 3, a counts movable cells
     * and base type 0; under flag 6, base types 0 and 1; by default only base type 0. Every other
     * card goes to b. enableLinks must be non-null because it is unboxed.
     */
    protected static final int countSides(boolean includeSpecial, Boolean enableLinks, BattleUnit biz) {
        int a = 0;
        int b = 0;
        if (biz.hasFlagMatching(3, false)) {
            for (int i = 0; i < biz.linkSet.size; i++) {
                int cardIndex = biz.linkSet.get(i);
                if (cardIndex != -1) {
                    Card card = GameState.cards[cardIndex];
                    if (BattleAi.canBeMovedCell(cardIndex, biz)) {
                        a++;
                    } else if (card.tier == 0) {
                        BaseCard b1 = (BaseCard) card;
                        if (b1.type == 0) {
                            a++;
                        } else {
                            b++;
                        }
                    } else {
                        b++;
                    }
                }
            }
            // With includeSpecial, each equipped slot card that isNotSpecial adds one to a; this
            // applies only under flag 3.
            if (includeSpecial) {
                if (biz.slotC != null && BattleAi.isNotSpecial(biz.slotC, biz)) {
                    a++;
                }
                if (biz.slotD != null && BattleAi.isNotSpecial(biz.slotD, biz)) {
                    a++;
                }
                if (biz.slotF != null && BattleAi.isNotSpecial(biz.slotF, biz)) {
                    a++;
                }
                if (biz.slotE != null && BattleAi.isNotSpecial(biz.slotE, biz)) {
                    a++;
                }
            }
        } else if (biz.hasFlagMatching(6, false)) {
            for (int i = 0; i < biz.linkSet.size; i++) {
                int cardIndex = biz.linkSet.get(i);
                if (cardIndex != -1) {
                    Card card = GameState.cards[cardIndex];
                    if (card.tier == 0) {
                        BaseCard b2 = (BaseCard) card;
                        if (b2.type == 0 || b2.type == 1) {
                            a++;
                        } else {
                            b++;
                        }
                    } else {
                        b++;
                    }
                }
            }
        } else {
            for (int i = 0; i < biz.linkSet.size; i++) {
                int cardIndex = biz.linkSet.get(i);
                if (cardIndex != -1) {
                    Card card = GameState.cards[cardIndex];
                    if (card.tier == 0) {
                        BaseCard b4 = (BaseCard) card;
                        if (b4.type == 0) {
                            a++;
                        } else {
                            b++;
                        }
                    } else {
                        b++;
                    }
                }
            }
        }
        // A slotF of typeId 5 converts half of b, rounded down by the shift, into a: a = 2 and b =
        // 5 return 4.
        if (enableLinks.booleanValue() && biz.slotF != null) {
            if (biz.slotF.typeId == 5) {
                a += b >> 1;
            }
        }
        return a;
    }

    /**
     * Builds a BranchPeephole for ui from one or two of its linked cards, or returns null. linkSet
     * is first sorted by descending cardScore, so the reverse scans below try the lowest-scored
     * cards first. Each stage runs only while no card is chosen. kind records which stage chose
     * the card: 0 for a plain type 0 attack, 5 with flag 37, 3 for a flagged card, 1 for a
     * move-or-attack result.
     */
    protected static final BranchPeephole buildActionEvent(BattleUnit ui, BattleUnit hi, BattleUnit[] enemies, MethodRewriter game, int cellType, boolean isSoul, boolean isTrap, boolean isExecute) {
        sortIndicesByScore(ui, enemies, game);
        int kind = 0;
        if (ui.hasFlagMatching(37, false)) {
            kind = 5;
        }
        int[] with = null;
        // Flags 6 and 71 together let a flagged card win before any target check.
        if (ui.hasFlagMatching(6, false)) {
            if (ui.hasFlagMatching(71, false)) {
                for (int i = ui.linkSet.size - 1; i >= 0; i--) {
                    int idx = ui.linkSet.get(i);
                    if (BattleAi.isCardFlagged(idx, true)) {
                        with = new int[]{idx};
                        kind = 3;
                        break;
                    }
                }
            }
        }
        // With a target, each type 0 base card is tested with isAllowedMove. The scan stops at the
        // first card whose result matches isSoul (allowed when isSoul, refused otherwise), or at
        // any type 0 card when isExecute is set and cellType is 5. A card that fails is dropped by
        // resetting with to null.
        if (with == null && hi != null) {
            for (int i = ui.linkSet.size - 1; i >= 0; i--) {
                int idx = ui.linkSet.get(i);
                Card card;
                if ((card = GameState.cards[idx]).tier == 0) {
                    if (((BaseCard) card).type == 0) {
                        with = new int[]{idx};
                        byte code = BattleAi.getCardTypeCode(with);
                        boolean res = isAllowedMove(ui, hi, with, code, isTrap, isSoul);
                        if (isSoul && res || !isSoul && !res || isExecute && cellType == 5) {
                            break;
                        }
                        with = null;
                    }
                }
            }
        }
        // With no target, the lowest-scored type 0 base card is taken without checks.
        if (with == null && hi == null) {
            for (int i = ui.linkSet.size - 1; i >= 0; i--) {
                int idx = ui.linkSet.get(i);
                Card card;
                if ((card = GameState.cards[idx]).tier == 0) {
                    if (((BaseCard) card).type == 0) {
                        with = new int[]{idx};
                        break;
                    }
                }
            }
        }
        // Fallbacks when no type 0 card fits. Flag 6 takes a flagged card even without flag 71.
        // Otherwise flag 3 takes the last entry of getMoveOrAttack, filtered against hi and
        // enemies when cellType is 2 or 159. A null or empty result leaves with null.
        if (with == null) {
            boolean hasScript6 = ui.hasFlagMatching(6, false);
            if (hasScript6) {
                for (int i = ui.linkSet.size - 1; i >= 0; i--) {
                    int idx = ui.linkSet.get(i);
                    if (BattleAi.isCardFlagged(idx, true)) {
                        with = new int[]{idx};
                        kind = 3;
                        break;
                    }
                }
            } else {
                boolean hasScript3 = ui.hasFlagMatching(3, false);
                if (hasScript3) {
                    CardInfo[] buildResult;
                    if (cellType == 2 || cellType == 159) {
                        buildResult = BattleAi.getMoveOrAttack(ui);
                        if (buildResult != null) {
                            if (buildResult.length > 0) {
                                buildResult = BattleAi.filterActions(buildResult, ui, hi, enemies);
                            }
                        }
                    } else {
                        buildResult = BattleAi.getMoveOrAttack(ui);
                    }
                    if (buildResult != null) {
                        if (buildResult.length > 0) {
                            with = new int[1];
                            with[0] = buildResult[buildResult.length - 1].value;
                            kind = 1;
                        }
                    }
                }
            }
        }
        // A slotF of typeId 5 lets two cards be used together: the two lowest-scored linked cards.
        // If isOptionalCardAt accepts either one, the pair is abandoned.
        if (with == null && ui.slotF != null && ui.slotF.typeId == 5) {
            if (ui.linkSet.size >= 2) {
                with = new int[2];
                for (int i = 0; i < with.length; i++) {
                    int idx = ui.linkSet.get(ui.linkSet.size - 1 - i);
                    if (isOptionalCardAt(idx, ui, true)) {
                        with = null;
                        break;
                    } else {
                        with[i] = idx;
                    }
                }
            }
        }
        byte rank;
        byte type;
        byte targetId;
        BranchPeephole act = null;
        // rank is 1 for kinds 3 and 1 and otherwise comes from getCardTypeCode. type uses
        // getCellTypeCode only for a plain attack (kind 0) with a non-zero cellType, and is the
        // kind itself otherwise. The target is -1 without hi, and enabled records isTrap.
        if (with != null) {
            rank = kind == 3 ? 1 : (kind == 1 ? 1 : BattleAi.getCardTypeCode(with));
            type = ((cellType != 0) && (kind == 0)) ? BattleAi.getCellTypeCode(ui, cellType) : (byte) kind;
            targetId = hi != null ? hi.kind : -1;
            act = new BranchPeephole(ui.kind, targetId, with, type, rank, false);
            act.enabled = isTrap;
        }
        return act;
    }

    /**
     * Builds a ConstBranchOp carrying ui.kind, the chosen card and a type code, or returns null.
     * After the score sort it prefers, in this order: a flagged card under flags 6 and 71 (type
     * 1), the lowest-scored base type 1 card (type 0), then a card canHealCell accepts under flag
     * 33 (type 2), or a flagged card under flag 6 without flag 33 (type 1).
     */
    protected static final ConstBranchOp buildPlan(Side ui, BattleUnit[] enemies, MethodRewriter game) {
        sortIndicesByScore(ui, enemies, game);
        int idx = -1;
        int type = 0;
        int with = -1;
        boolean hasScript6 = ui.hasFlagMatching(6, false);
        if (hasScript6 && ui.hasFlagMatching(71, false)) {
            for (int i = ui.linkSet.size - 1; i >= 0; i--) {
                with = ui.linkSet.get(i);
                if (BattleAi.isCardFlagged(with, false)) {
                    idx = with;
                    type = 1;
                    break;
                }
            }
        }
        if (idx < 0) {
            for (int i = ui.linkSet.size - 1; i >= 0; i--) {
                with = ui.linkSet.get(i);
                Card card = GameState.cards[with];
                if (card.tier == 0) {
                    if (((BaseCard) card).type == 1) {
                        idx = with;
                        break;
                    }
                }
            }
        }
        if (idx < 0) {
            boolean hasScript33 = ui.hasFlagMatching(33, false);
            if (hasScript33) {
                for (int i = ui.linkSet.size - 1; i >= 0; i--) {
                    with = ui.linkSet.get(i);
                    if (BattleAi.canHealCell(with, ui)) {
                        idx = with;
                        type = 2;
                        break;
                    }
                }
            } else if (hasScript6) {
                for (int i = ui.linkSet.size - 1; i >= 0; i--) {
                    with = ui.linkSet.get(i);
                    if (BattleAi.isCardFlagged(with, false)) {
                        idx = with;
                        type = 1;
                        break;
                    }
                }
            }
        }
        ConstBranchOp act = null;
        if (idx >= 0) {
            // with still holds the chosen card here because every loop breaks right after setting
            // idx.
            act = new ConstBranchOp(ui.kind, with, (byte) type);
        }
        return act;
    }

    /**
     * Builds a LoadRule from the lowest-scored SmartExpressCard of type 9 (type 1). Failing that,
     * with group and flag 79, it uses the last entry of getSpecialActions (type 2). Returns null
     * when neither applies.
     */
    protected static final LoadRule buildEscort(Side ui, BattleUnit[] enemies, MethodRewriter game, boolean group) {
        sortIndicesByScore(ui, enemies, game);
        LoadRule act = null;
        for (int i = ui.linkSet.size - 1; i >= 0; i--) {
            int idx = ui.linkSet.get(i);
            Card card = GameState.cards[idx];
            if (card.tier == 5) {
                SmartExpressCard e = (SmartExpressCard) card;
                if (e.type == 9) {
                    act = new LoadRule(ui.kind, idx, (byte) 1);
                }
            }
            if (act != null) {
                break;
            }
        }
        if (group && act == null && ui.hasFlagMatching(79, false)) {
            CardInfo[] nodes = BattleAi.getSpecialActions(ui);
            if (nodes != null && nodes.length > 0) {
                int last = nodes[nodes.length - 1].value;
                act = new LoadRule(ui.kind, last, (byte) 2);
            }
        }
        return act;
    }

    /**
     * Applies delta with the default bounds of -200 to 200.
     */
    private final void adjustRelation(byte self, byte target, int delta) {
        adjustRelationClamped(self, target, delta, -200, 200);
    }

    /**
     * Changes how target regards self by delta, clamps the result to lo..hi, then spreads the
     * change to other seats. A narrow range forces a side: with lo 50 and hi 200, a relation of
     * -120 plus 50 gives -70, which is raised to 50, so one friendly act makes the target at least
     * 50 friendly. Nothing happens when self equals target, when delta is 0, or when no live loyal
     * or traitor unit remains.
     */
    private final void adjustRelationClamped(byte self, byte target, int delta, int lo, int hi) {
        if (self != target) {
            if (delta != 0) {
                if (this.loyalCount > 0 || this.traitorCount > 0) {
                    this.relations[target][self] += delta;
                    this.clampRelation(target, self, lo, hi);
                    // When the target has ownerIndex 0, reaching 50 marks self as visited in every
                    // live seat's selector, and dropping to -50 or below unmarks it.
                    if (this.game.slots[target].ownerIndex == 0) {
                        if (this.relations[target][self] >= 50) {
                            for (int i = 0; i < this.game.slots.length; i++) {
                                Side u = this.game.slots[i];
                                if (!u.isDisabled) {
                                    u.selector.markVisited(self);
                                }
                            }
                        } else {
                            if (this.relations[target][self] <= -50) {
                                for (int i = 0; i < this.game.slots.length; i++) {
                                    Side u = this.game.slots[i];
                                    if (!u.isDisabled) {
                                        u.selector.unmarkVisited(self);
                                    }
                                }
                            }
                        }
                        // The other live seats follow a target with ownerIndex 0. ownerIndex 1
                        // moves the same way and ownerIndex 2 moves the opposite way; if the
                        // result still has the wrong sign, it is set to delta or -delta. Example:
                        // delta -30 on a value of 80 gives 50, still positive, so it becomes -30.
                        for (int i = 0; i < this.game.slots.length; i++) {
                            Side u = this.game.slots[i];
                            if (!u.isDisabled && u.kind != target) {
                                switch (u.ownerIndex) {
                                    case 1:
                                        this.relations[u.kind][self] += delta;
                                        if (delta < 0 && this.relations[u.kind][self] > 0) {
                                            this.relations[u.kind][self] = delta;
                                        } else if (delta > 0 && this.relations[u.kind][self] < 0) {
                                            this.relations[u.kind][self] = delta;
                                        }
                                        this.resetRelation(u.kind, self);
                                        break;
                                    case 2:
                                        this.relations[u.kind][self] -= delta;
                                        if (delta < 0 && this.relations[u.kind][self] < 0) {
                                            this.relations[u.kind][self] = -delta;
                                        } else if (delta > 0 && this.relations[u.kind][self] > 0) {
                                            this.relations[u.kind][self] = -delta;
                                        }
                                        this.resetRelation(u.kind, self);
                                        break;
                                }
                            }
                        }
                    } else {
                        // For any other target, a seat reacts only according to its
                        // selector.depths[target], which must be 2 or 1. At depth 2, ownerIndex 2
                        // follows the change and ownerIndex 0 or 1 oppose it, each marking or
                        // unmarking self once the result crosses 50 or -50.
                        for (int i = 0; i < this.game.slots.length; i++) {
                            Side u = this.game.slots[i];
                            if (!u.isDisabled && u.kind != target) {
                                int s = u.selector.depths[target];
                                if (s == 2) {
                                    switch (u.ownerIndex) {
                                        case 2:
                                            this.relations[u.kind][self] += delta;
                                            if (delta < 0 && this.relations[u.kind][self] > 0) {
                                                this.relations[u.kind][self] = delta;
                                            } else if (delta > 0 && this.relations[u.kind][self] < 0) {
                                                this.relations[u.kind][self] = delta;
                                            }
                                            this.resetRelation(u.kind, self);
                                            int v = this.relations[u.kind][self];
                                            if (delta < 0 && v <= -50) {
                                                u.selector.markVisited(self);
                                            } else if (delta > 0 && v >= 50) {
                                                u.selector.unmarkVisited(self);
                                            }
                                            break;
                                        case 0:
                                        case 1:
                                            this.relations[u.kind][self] -= delta;
                                            if (delta < 0 && this.relations[u.kind][self] < 0) {
                                                this.relations[u.kind][self] = -delta;
                                            } else if (delta > 0 && this.relations[u.kind][self] > 0) {
                                                this.relations[u.kind][self] = -delta;
                                            }
                                            this.resetRelation(u.kind, self);
                                            v = this.relations[u.kind][self];
                                            if (delta < 0 && v >= 50) {
                                                u.selector.markVisited(self);
                                            } else if (delta > 0 && v <= -50) {
                                                u.selector.unmarkVisited(self);
                                            }
                                            break;
                                    }
                                } else if (s == 1) {
                                    // At depth 1, ownerIndex 0 or 1 follow only decreases and
                                    // unmark self at -50 or below. ownerIndex 2 opposes the change
                                    // as at depth 2, but with mark and unmark swapped.
                                    switch (u.ownerIndex) {
                                        case 0:
                                        case 1:
                                            if (delta < 0) {
                                                this.relations[u.kind][self] += delta;
                                                if (delta < 0 && this.relations[u.kind][self] > 0) {
                                                    this.relations[u.kind][self] = delta;
                                                } else if (delta > 0 && this.relations[u.kind][self] < 0) {
                                                    this.relations[u.kind][self] = delta;
                                                }
                                                this.resetRelation(u.kind, self);
                                                int v = this.relations[u.kind][self];
                                                if (delta < 0 && v <= -50) {
                                                    u.selector.unmarkVisited(self);
                                                } else if (delta > 0 && v >= 50) {
                                                    u.selector.markVisited(self);
                                                }
                                            }
                                            break;
                                        case 2:
                                            this.relations[u.kind][self] -= delta;
                                            if (delta < 0 && this.relations[u.kind][self] < 0) {
                                                this.relations[u.kind][self] = -delta;
                                            } else if (delta > 0 && this.relations[u.kind][self] > 0) {
                                                this.relations[u.kind][self] = -delta;
                                            }
                                            this.resetRelation(u.kind, self);
                                            int v = this.relations[u.kind][self];
                                            if (delta < 0 && v >= 50) {
                                                u.selector.unmarkVisited(self);
                                            } else if (delta > 0 && v <= -50) {
                                                u.selector.markVisited(self);
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // A final pass over every seat reapplies the role rules. It indexes rows by
                    // slot position while the steps above use u.kind, so the two must name the
                    // same row. ownerIndex 3 rows are raised to at least -20 everywhere. Toward
                    // the leader they are set to at least 100 when exactly one traitor remains
                    // with no loyal or thief unit, and capped at -50 when any loyal or thief unit
                    // is live or more than one traitor is; with none of the three left, that entry
                    // is untouched.
                    int size = this.game.slots.length;
                    for (int i = 0; i < size; i++) {
                        switch (this.game.slots[i].ownerIndex) {
                            case 3:
                                for (int j = 0; j < size; j++) {
                                    if (this.relations[i][j] < -20) {
                                        this.relations[i][j] = -20;
                                    }
                                }
                                if (this.loyalCount <= 0 && this.thiefCount <= 0 && this.traitorCount <= 1) {
                                    if (this.traitorCount == 1) {
                                        if (this.relations[i][this.leader.kind] < 100) {
                                            this.relations[i][this.leader.kind] = 100;
                                        }
                                    }
                                } else {
                                    if (this.relations[i][this.leader.kind] > -50) {
                                        this.relations[i][this.leader.kind] = -50;
                                    }
                                }
                                break;
                            // ownerIndex 2 always regards the leader at 100 or more and ownerIndex
                            // 1 at -100 or less; every seat's diagonal is reset to -100.
                            case 2:
                                if (this.relations[i][this.leader.kind] < 100) {
                                    this.relations[i][this.leader.kind] = 100;
                                }
                                break;
                            case 1:
                                if (this.relations[i][this.leader.kind] > -100) {
                                    this.relations[i][this.leader.kind] = -100;
                                }
                                break;
                        }
                        this.relations[i][i] = -100;
                    }
                }
            }
        }
    }

    /**
     * Clamps one entry in place. Callers pass ranges such as 50..200 or -200..-50 to force the
     * sign of the result.
     */
    private final void clampRelation(int a, int b, int lo, int hi) {
        if (this.relations[a][b] > hi) {
            this.relations[a][b] = hi;
        } else if (this.relations[a][b] < lo) {
            this.relations[a][b] = lo;
        }
    }

    // Bubble sort of the unit's cards by rank, ties broken by score
    protected static final void sortByScore(BattleUnit biz, BattleUnit[] bizes, MethodRewriter game, boolean descending) {
        // Sorts linkSet in place. A higher card rank moves earlier; equal ranks are ordered by
        // score, lower score first when descending is true and higher first otherwise. Scores are
        // computed once and swapped along with the entries, so scores[k] always belongs to entry
        // k. An empty linkSet is left unchanged.
        if (biz.linkSet.size > 0) {
            int[] scores = new int[biz.linkSet.size];
            for (int i = 0; i < scores.length; i++) {
                scores[i] = rankCell(biz, bizes, biz.linkSet.get(i), game);
            }
            int n = biz.linkSet.size;
            // Each pass bubbles the last unsettled entry into place, so n shrinks by one per pass;
            // a pass with no swap ends the loop early.
            while (n >= 0) {
                boolean sorted = true;
                for (int i = 1; i < n; i++) {
                    int ai1 = biz.linkSet.get(i - 1);
                    int r1 = GameState.cards[ai1].rank;
                    int s1 = scores[i - 1];
                    int ai2 = biz.linkSet.get(i);
                    int r2 = GameState.cards[ai2].rank;
                    int s2 = scores[i];
                    boolean swapped = false;
                    if (r2 > r1) {
                        swapped = true;
                    } else if (r2 == r1) {
                        if (descending) {
                            if (s1 > s2) {
                                swapped = true;
                            }
                        } else {
                            if (s1 < s2) {
                                swapped = true;
                            }
                        }
                    }
                    if (swapped) {
                        sorted = false;
                        biz.linkSet.set(ai2, i - 1);
                        biz.linkSet.set(ai1, i);
                        scores[i - 1] = s2;
                        scores[i] = s1;
                    }
                }
                if (sorted) {
                    break;
                }
                n--;
            }
        }
    }

    /**
     * Uses matchesCardOpt with flag false, so only tier 0 base cards of type 0 match.
     */
    protected static final boolean isCardMatch(int cardIndex, BattleUnit biz) {
        return matchesCardOpt(GameState.cards[cardIndex], biz, false);
    }

    protected static final boolean isOptionalCardAt(int cardIndex, BattleUnit biz, boolean flag) {
        return isOptionalCard(GameState.cards[cardIndex], biz, flag);
    }

    /**
     * Checks whether the SwitchChain's move from bizes[_this.tag] to bizes[target] is permitted.
     * Coverage is tested with param5 false, and the slotF typeId 10 exemption is allowed (param6
     * true).
     */
    public static final boolean armorAllows(SwitchChain _this, int target, BattleUnit[] bizes) {
        BattleUnit hi = bizes[target];
        return isAllowedMove(bizes[_this.tag], hi, _this.slots, _this.count, false, true);
    }

    /**
     * Same check for a BranchPeephole. Its target seat is _this.code, and its enabled flag is
     * passed to the coverage test.
     */
    public static final boolean actionAllows(BranchPeephole _this, BattleUnit[] enemies) {
        return isAllowedMove(enemies[_this.tag], enemies[_this.code], _this.slots, _this.level, _this.enabled, true);
    }

    /**
     * Decides whether the selector's blockState unit can absorb threshold. A unit with ownerIndex
     * 0 and depth at most 2 always gets false. In mode 2 a type 2 shield adds 1 to threshold, and
     * a type 3 shield then sets it to 1, overriding that increment. Without flag 32 or flag 64,
     * the answer is false.
     */
    public static final boolean canSustain(InstructionSelector _this, BattleUnit[] enemies, int threshold, byte mode) {
        boolean ok = false;
        BattleUnit ui = _this.blockState;
        if (ui.ownerIndex != 0 || ui.depth > 2) {
            if (mode == 2) {
                if (ui.slotE != null && ui.slotE.shieldType == 2) {
                    threshold += 1;
                }
            }
            if (ui.slotE != null && ui.slotE.shieldType == 3) {
                threshold = 1;
            }
            boolean hasScript = ui.hasFlagMatching(32, false);
            if (hasScript) {
                // Flag 32 adds optional and base type 3 linked cards to depth. Depth 2 with one
                // extra card against threshold 2 gives 3 > 2, so the result is true.
                int extra = countLinksExcept(ui, true, -1) + countBaseLinksExcept(ui, -1);
                ok = ui.depth + extra > threshold;
            } else {
                boolean hasScript64 = ui.hasFlagMatching(64, false);
                if (hasScript64) {
                    // Flag 64 needs the same test, and then over the units from filterAndSort(-49,
                    // enemies, false) the positive gaps between scriptOffset and linked card count
                    // must sum to at least twice threshold. A null or empty result sums to 0,
                    // which passes only for a threshold of 0 or less.
                    int extra = countLinksExcept(ui, true, -1) + countBaseLinksExcept(ui, -1);
                    ok = ui.depth + extra > threshold;
                    if (ok) {
                        BattleUnit[] others = _this.filterAndSort(-49, enemies, false);
                        int extra2 = 0;
                        if (others != null && others.length > 0) {
                            for (int i = 0; i < others.length; i++) {
                                BattleUnit u = others[i];
                                int v = u.scriptOffset - u.linkSet.size;
                                if (v > 0) {
                                    extra2 += v;
                                }
                            }
                        }
                        ok = extra2 >= threshold << 1;
                    }
                }
            }
        }
        return ok;
    }

    /**
     * When b holds a slotE card, the result is true only if a's slotF has typeId 1, or typeId 10
     * against a type 2 shield; an a without slotF gives false. When b has no slotE, the result is
     * preferDefault.
     */
    protected static final boolean hasPendingTarget(BattleUnit a, BattleUnit b, boolean preferDefault) {
        boolean res = false;
        if (b.slotE != null) {
            if (a.slotF != null) {
                if (a.slotF.typeId == 1) {
                    res = true;
                } else {
                    if (a.slotF.typeId == 10 && b.slotE.shieldType == 2) {
                        res = true;
                    }
                }
            }
        } else {
            res = preferDefault;
        }
        return res;
    }

    /**
     * Starts permissive and can only refuse. When hasCoverage fails, a type 1 shield on hi refuses
     * if allCellsClear holds, and a type 2 shield refuses rank 1; an hi without slotE passes this
     * step. Flag 45 on hi then refuses rank 1 unless param6 is true and ui's slotF has typeId 10.
     */
    private static boolean isAllowedMove(BattleUnit ui, BattleUnit hi, int[] path, int rank, boolean param5, boolean param6) {
        boolean allowed = true;
        if (!BattleAi.hasCoverage(ui, path, param5)) {
            if (hi.slotE == null) {
                allowed = true;
            } else {
                switch (hi.slotE.shieldType) {
                    case 1:
                        allowed = !BattleAi.allCellsClear(path, ui);
                        break;
                    case 2:
                        switch (rank) {
                            case 1:
                                allowed = false;
                                break;
                        }
                        break;
                }
            }
        }
        if (allowed) {
            boolean hasScript45 = hi.hasFlagMatching(45, false);
            if (hasScript45) {
                boolean hasSlotF = false;
                if (param6 && ui.slotF != null) {
                    if (ui.slotF.typeId == 10) {
                        hasSlotF = true;
                    }
                }
                if (hasSlotF) {
                    allowed = true;
                } else {
                    switch (rank) {
                        case 1:
                            allowed = false;
                            break;
                    }
                }
            }
        }
        return allowed;
    }

    /**
     * True only for a unit that BattleAi.isRetreating accepts, that can reach b with all three
     * distance options on, and whose target b passes isReady.
     */
    protected static final boolean canRetreatFrom(BattleUnit a, BattleUnit b, BattleUnit[] enemies) {
        boolean ok = false;
        if (BattleAi.isRetreating(a)) {
            ok = isSafeToAct(a, b, enemies, null, true, true, true, true);
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Compares src's reach from getMaxRange with the distance from calcDistance. Reach can become
     * unlimited only with a non-null path and an invisible src: always while state.isBurning, or
     * otherwise when the path has a blocking cell and state.isConfused is set. requireReady
     * additionally demands BattleAi.isReady(dst).
     */
    protected static final boolean isSafeToAct(BattleUnit src, BattleUnit dst, BattleUnit[] enemies, int[] path, boolean allowMove, boolean allowSkip, boolean allowBlock, boolean requireReady) {
        int av = BattleAi.getMaxRange(src, allowMove);
        int req = BattleAi.calcDistance(src, dst, enemies, allowSkip, allowBlock);
        if (path != null) {
            if (src.isInvisible) {
                boolean cnd1 = src.state.isBurning;
                if (cnd1) {
                    av = Integer.MAX_VALUE;
                } else {
                    boolean cnd2 = BattleAi.hasBlockingCell(path, true, src);
                    boolean cnd3 = cnd2 ? src.state.isConfused : false;
                    if (cnd3) {
                        av = Integer.MAX_VALUE;
                    }
                }
            }
        }
        boolean ok = av >= req;
        return requireReady ? ok && BattleAi.isReady(dst) : ok;
    }

    /**
     * The tier test short-circuits, so the SmartExpressCard cast runs only for tier 5 cards; the
     * other isCardType helpers follow the same pattern.
     */
    protected static final boolean isCardType9(Card card) {
        return card.tier == 5 && ((SmartExpressCard) card).type == 9;
    }

    /**
     * Base type 1 always matches. Otherwise flag 33 defers to isAvailableCard, flag 6 to
     * isCardKind(card, false), and a unit with neither flag never matches.
     */
    protected static final boolean matchesCardAt(Card card, BattleUnit biz) {
        boolean flag = (card.tier == 0) && (((BaseCard) card).type == 1);
        if (flag) {
            return true;
        }
        boolean hasScript33 = biz.hasFlagMatching(33, false);
        if (hasScript33) {
            flag = BattleAi.isAvailableCard(card, biz);
        } else {
            flag = biz.hasFlagMatching(6, false);
            if (flag) {
                flag = BattleAi.isCardKind(card, false);
            }
        }
        return flag;
    }

    /**
     * Base type 0 always matches. With flag true, flag 3 adds cards that isNotSpecial accepts, and
     * without flag 3, flag 6 adds cards that isCardKind(card, true) accepts.
     */
    protected static final boolean matchesCardOpt(Card card, BattleUnit biz, boolean flag) {
        boolean flag0 = (card.tier == 0) && (((BaseCard) card).type == 0);
        if (flag0) {
            return true;
        }
        if (flag) {
            boolean hasScript = biz.hasFlagMatching(3, false);
            if (hasScript) {
                flag0 = BattleAi.isNotSpecial(card, biz);
            } else {
                flag0 = biz.hasFlagMatching(6, false);
                if (flag0) {
                    flag0 = BattleAi.isCardKind(card, true);
                }
            }
        }
        return flag0;
    }

    /**
     * True when at least one non-disabled unit holds a slotB card; an empty array gives false.
     */
    protected static final boolean anyPending(BattleUnit[] bizes) {
        boolean any = false;
        for (int i = 0; i < bizes.length; i++) {
            BattleUnit b = bizes[i];
            if (!b.isDisabled) {
                if (b.slotB != null) {
                    any = true;
                    break;
                }
            }
        }
        return any;
    }

    /**
     * For each card index, records the kind of the unit in src with the highest cardScore; the
     * strict comparison keeps the earlier unit on a tie. Returns null when either input is null or
     * empty. others only feeds anyPending, which is computed once for all cards.
     */
    protected static final byte[] pickBest(int[] cardIndices, BattleUnit[] src, BattleUnit[] others, MethodRewriter game) {
        byte[] result = null;
        boolean empty = src == null || src.length <= 0;
        boolean emptyList = cardIndices == null || cardIndices.length <= 0;
        if (empty || emptyList) {
            result = null;
        } else {
            result = new byte[cardIndices.length];
            boolean globalPending = anyPending(others);
            for (int i = 0; i < cardIndices.length; i++) {
                int idx = cardIndices[i];
                int best = Integer.MIN_VALUE;
                for (int j = 0; j < src.length; j++) {
                    BattleUnit biz = src[j];
                    int s = cardScore(biz, idx, globalPending, game);
                    if (s > best) {
                        result[i] = biz.kind;
                        best = s;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Bubble sorts biz.linkSet in place into descending cardScore and returns the scores in the
     * new order. Only a strictly higher score moves forward, so equal scores keep their order. The
     * builders call it first and then scan from the end, which visits the lowest-scored cards
     * first.
     */
    protected static final int[] sortIndicesByScore(BattleUnit biz, BattleUnit[] src, MethodRewriter game) {
        int[] scores = new int[biz.linkSet.size];
        boolean pending = anyPending(src);
        for (int i = 0; i < scores.length; i++) {
            scores[i] = cardScore(biz, biz.linkSet.get(i), pending, game);
        }
        for (int n = biz.linkSet.size; n >= 0; n--) {
            boolean done = true;
            for (int i = 1; i < n; i++) {
                int ai1 = biz.linkSet.get(i - 1);
                int s1 = scores[i - 1];
                int ai2 = biz.linkSet.get(i);
                int s2 = scores[i];
                if (s2 > s1) {
                    biz.linkSet.set(ai2, i - 1);
                    biz.linkSet.set(ai1, i);
                    scores[i - 1] = s2;
                    scores[i] = s1;
                    done = false;
                }
            }
            if (done) break;
        }
        return scores;
    }

    /**
     * Sorts cards in place into descending score. When labels is given, its entries are swapped in
     * step so each label stays with its card, which requires labels to be at least as long as
     * cards.
     */
    protected static final int[] sortByScoreWith(BattleUnit a, BattleUnit[] slots, int[] cards, byte[] labels, MethodRewriter game) {
        int[] scores = new int[cards.length];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = cardScore(a, cards[i], anyPending(slots), game);
        }
        for (int n = cards.length; n >= 0; n--) {
            boolean done = true;
            for (int i = 1; i < n; i++) {
                int ai1 = cards[i - 1];
                int s1 = scores[i - 1];
                int ai2 = cards[i];
                int s2 = scores[i];
                if (s2 > s1) {
                    cards[i - 1] = ai2;
                    cards[i] = ai1;
                    if (labels != null) {
                        byte bb = labels[i - 1];
                        labels[i - 1] = labels[i];
                        labels[i] = bb;
                    }
                    scores[i - 1] = s2;
                    scores[i] = s1;
                    done = false;
                }
            }
            if (done) break;
        }
        return scores;
    }

    /**
     * Same descending sort for CardInfo nodes, each scored by its value.
     */
    protected static final int[] sortCards(BattleUnit a, BattleUnit[] slots, CardInfo[] nodes, MethodRewriter game) {
        int[] scores = new int[nodes.length];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = cardScore(a, nodes[i].value, anyPending(slots), game);
        }
        for (int n = nodes.length; n >= 0; n--) {
            boolean done = true;
            for (int i = 1; i < n; i++) {
                CardInfo ai1 = nodes[i - 1];
                int s1 = scores[i - 1];
                CardInfo ai2 = nodes[i];
                int s2 = scores[i];
                if (s2 > s1) {
                    nodes[i - 1] = ai2;
                    nodes[i] = ai1;
                    scores[i - 1] = s2;
                    scores[i] = s1;
                    done = false;
                }
            }
            if (done) break;
        }
        return scores;
    }

    /**
     * Keeps the units that have none of the listed flags, in input order. Returns null rather than
     * an empty array when bizes is null or nothing is kept.
     */
    protected static final BattleUnit[] filterUnits(int[] scripts, BattleUnit[] bizes) {
        BattleUnit[] result = null;
        if (bizes != null) {
            ObjectList tmp = new ObjectList();
            for (int i = 0; i < bizes.length; i++) {
                BattleUnit b = bizes[i];
                boolean keep = true;
                for (int j = 0; j < scripts.length; j++) {
                    if (b.hasFlagMatching(scripts[j], false)) {
                        keep = false;
                        break;
                    }
                }
                if (keep) {
                    tmp.add(b);
                }
            }
            if (tmp.size > 0) {
                result = new BattleUnit[tmp.size];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (BattleUnit) tmp.get(i);
                }
            }
        }
        return result;
    }

    /**
     * Counts every linked base card of type 3.
     */
    protected static final int countLinkedAll(BattleUnit biz) {
        return countBaseLinksExcept(biz, -1);
    }

    /**
     * Returns a BranchRule with target -1 for the lowest-scored base card of type 2, or null when
     * ui has none.
     */
    protected static final BranchRule buildBlock(Side ui, BattleUnit[] enemies, MethodRewriter game) {
        sortIndicesByScore(ui, enemies, game);
        int idx = -1;
        for (int i = ui.linkSet.size - 1; i >= 0; i--) {
            idx = ui.linkSet.get(i);
            Card card = GameState.cards[idx];
            if (card.tier != 0) continue;
            if (((BaseCard) card).type != 2) continue;
            else {
                BranchRule act = new BranchRule(ui.kind, (byte) -1, idx);
                return act;
            }
        }
        BranchRule act = null;
        return act;
    }

    /**
     * Bubble sorts in place by descending depth; units of equal depth keep their order, and null
     * or empty input is ignored.
     */
    protected static final void sortUnitsByPriority(BattleUnit[] bizes) {
        if (bizes != null && bizes.length > 0) {
            for (int n = bizes.length; n >= 0; n--) {
                boolean sorted = true;
                for (int i = 1; i < n; i++) {
                    BattleUnit a = bizes[i - 1];
                    BattleUnit b = bizes[i];
                    if (b.depth > a.depth) {
                        sorted = false;
                        bizes[i - 1] = b;
                        bizes[i] = a;
                    }
                }
                if (sorted) break;
            }
        }
    }

    protected static final boolean isBaseType3(int cardIndex) {
        Card card = GameState.cards[cardIndex];
        boolean flag = (card.tier == 0) && (((BaseCard) card).type == 3);
        return flag;
    }

    protected static final boolean matchesCardAtIndex(int cardIndex, BattleUnit biz) {
        return matchesCardAt(GameState.cards[cardIndex], biz);
    }

    protected static final boolean isCardType2(Card card) {
        return card.tier == 5 && ((SmartExpressCard) card).type == 2;
    }

    /**
     * Base type 2 always counts; with flag true, flag 35 also admits cards that
     * BattleAi.isHostileCard accepts.
     */
    protected static final boolean isOptionalCard(Card card, BattleUnit biz, boolean flag) {
        boolean flag0 = (card.tier == 0) && (((BaseCard) card).type == 2);
        if (flag0) return flag0;
        if (flag) {
            flag0 = biz.hasFlagMatching(35, false);
            if (flag0) {
                flag0 = BattleAi.isHostileCard(card, biz);
            }
        }
        return flag0;
    }

    /**
     * Like buildBlock, but for base type 3, and returns a CompareOp without a type code.
     */
    protected static final CompareOp buildCompare(Side ui, BattleUnit[] enemies, MethodRewriter game) {
        sortIndicesByScore(ui, enemies, game);
        int idx = -1;
        for (int i = ui.linkSet.size - 1; i >= 0; i--) {
            idx = ui.linkSet.get(i);
            Card card = GameState.cards[idx];
            if (card.tier != 0) continue;
            if (((BaseCard) card).type != 3) continue;
            else {
                CompareOp act = new CompareOp(ui.kind, idx);
                return act;
            }
        }
        CompareOp act = null;
        return act;
    }

    protected static final boolean isCardType1(Card card) {
        return card.tier == 5 && ((SmartExpressCard) card).type == 1;
    }

    /**
     * Builds a new Side for each live unit and copies its fields and each BattleUnitState field
     * one by one. A disabled entry is placed in the result as the same object.
     */
    protected static final BattleUnit[] copyUnits(BattleUnit[] src) {
        BattleUnit[] copies = new BattleUnit[src.length];
        for (int i = 0; i < src.length; i++) {
            if (src[i].isDisabled) {
                copies[i] = src[i];
                continue;
            }
            BattleUnit u = src[i];
            BattleUnit c = new Side(null, null, u.kind);
            c.ownerIndex = u.ownerIndex;
            c.script = u.script;
            c.isInvisible = u.isInvisible;
            c.depth = u.depth;
            c.scriptOffset = u.scriptOffset;
            BattleUnitState s = u.state;
            BattleUnitState t = c.state;
            t.name = s.name;
            t.spent = s.spent;
            t.isPaused = s.isPaused;
            t.isActive = s.isActive;
            t.phase = s.phase;
            t.frame = s.frame;
            t.lastFrame = s.lastFrame;
            t.hasChanged = s.hasChanged;
            t.lifeCounter = s.lifeCounter;
            t.energy = s.energy;
            t.mana = s.mana;
            t.rage = s.rage;
            t.shield = s.shield;
            t.isFrozen = s.isFrozen;
            t.isPoisoned = s.isPoisoned;
            t.locked = s.locked;
            t.isRooted = s.isRooted;
            t.isConfused = s.isConfused;
            t.isBlinded = s.isBlinded;
            t.isBurning = s.isBurning;
            t.wasHit = s.wasHit;
            t.needsRefresh = s.needsRefresh;
            t.powerBonus = s.powerBonus;
            t.speedBonus = s.speedBonus;
            t.attackBonus = s.attackBonus;
            t.defenseBonus = s.defenseBonus;
            t.evadeBonus = s.evadeBonus;
            t.accuracyBonus = s.accuracyBonus;
            t.healthBonus = s.healthBonus;
            t.luckBonus = s.luckBonus;
            t.critBonus = s.critBonus;
            t.magicBonus = s.magicBonus;
            t.resistBonus = s.resistBonus;
            t.hasCharge = s.hasCharge;
            t.drawCount = s.drawCount;
            t.armed = s.armed;
            t.pending = s.pending;
            t.marked = s.marked;
            t.isDirty = s.isDirty;
            // Slot cards and linkSet are object references assigned directly, so the copy shares
            // them with the source; sorting the copy's linkSet reorders the source's as well.
            c.slotB = u.slotB;
            c.slotBIndex = u.slotBIndex;
            c.slotA = u.slotA;
            c.slotAIndex = u.slotAIndex;
            c.slotG = u.slotG;
            c.slotGIndex = u.slotGIndex;
            c.slotC = u.slotC;
            c.slotCIndex = u.slotCIndex;
            c.slotD = u.slotD;
            c.slotDIndex = u.slotDIndex;
            c.slotF = u.slotF;
            c.slotFIndex = u.slotFIndex;
            c.slotE = u.slotE;
            c.slotEIndex = u.slotEIndex;
            c.isMarked = u.isMarked;
            c.linkSet = u.linkSet;
            copies[i] = c;
        }
        return copies;
    }

    protected static final boolean isCardType4(Card card) {
        return card.tier == 5 && ((SmartExpressCard) card).type == 4;
    }

    /**
     * True when a's attitude toward b is strictly positive; 0 counts as not favored.
     */
    private final boolean isFavored(int a, int b) {
        return this.relations[a][b] > 0;
    }

    protected static final boolean isCardType3(Card card) {
        return card.tier == 5 && ((SmartExpressCard) card).type == 3;
    }

    /**
     * Clamps to the default range of -200 to 200 after propagation has changed an entry.
     */
    private final void resetRelation(int a, int b) {
        clampRelation(a, b, -200, 200);
    }

    protected static final boolean isCardType0(Card card) {
        return card.tier == 5 && ((SmartExpressCard) card).type == 0;
    }

    protected static final boolean isCardType14(Card card) {
        return card.tier == 5 && ((SmartExpressCard) card).type == 14;
    }

    protected static final boolean isCardTier2(Card card) {
        return card.tier == 2;
    }

    /**
     * Updates the role counters when the unit in seat leaves play, then rewrites relations for the
     * endgame that remains; only mode 0 does anything. The seat's ownerIndex decides which live
     * counter drops, so each seat should be reported once. lord is game.defaultSlot, and the first
     * rewrite leaves its row and column untouched.
     */
    public final void onSeatChanged(byte seat) {
        if (this.game.mode == 0) {
            switch (this.game.slots[seat].ownerIndex) {
                case 1:
                    this.loyalCount--;
                    break;
                case 3:
                    this.traitorCount--;
                    break;
                case 2:
                    this.thiefCount--;
                    // A departing ownerIndex 2 unit is unmarked as visited in every selector,
                    // including those of disabled seats.
                    for (int i = 0; i < this.game.slots.length; i++) {
                        this.game.slots[i].selector.unmarkVisited(seat);
                    }
                    break;
            }
            String str = new StringBuilder().append("loyalNums: ").append(this.loyalCount).append(" thiefNums:").append(this.thiefCount).append(" traitorNums:").append(this.traitorCount).toString();
            byte lord = this.game.defaultSlot;
            // With no traitor and no loyal unit left, every row except the lord's is flagged
            // cacheLoaded and forced to at most -100 toward every seat but the lord. The lord
            // rises to at least 100 toward each live ownerIndex 2 unit.
            if (this.traitorCount <= 0 && this.loyalCount <= 0) {
                for (int i = 0; i < this.relations.length; i++) {
                    if (i != lord) {
                        this.game.slots[i].selector.cacheLoaded = true;
                        for (int j = 0; j < this.relations[i].length; j++) {
                            if (j != lord && this.relations[i][j] > -100) {
                                this.relations[i][j] = -100;
                            }
                        }
                    }
                }
                for (int i = 0; i < this.game.slots.length; i++) {
                    BattleUnit u = this.game.slots[i];
                    if (!u.isDisabled && u.ownerIndex == 2) {
                        if (this.relations[lord][u.kind] < 100) {
                            this.relations[lord][u.kind] = 100;
                        }
                    }
                }
            }
            // With no loyal or thief unit left and exactly one ownerIndex 3 unit ever seated, the
            // first live ownerIndex 3 unit and the lord are each set to at least 100 toward the
            // other.
            if (this.loyalCount <= 0 && this.thiefCount <= 0 && this.sideThreeCount == 1) {
                for (int i = 0; i < this.game.slots.length; i++) {
                    BattleUnit u = this.game.slots[i];
                    if (!u.isDisabled) {
                        if (u.ownerIndex == 3) {
                            if (this.relations[u.kind][lord] < 100) {
                                this.relations[u.kind][lord] = 100;
                            }
                            break;
                        }
                    }
                }
                for (int i = 0; i < this.game.slots.length; i++) {
                    BattleUnit u = this.game.slots[i];
                    if (!u.isDisabled) {
                        if (u.ownerIndex == 3) {
                            if (this.relations[lord][u.kind] < 100) {
                                this.relations[lord][u.kind] = 100;
                            }
                            break;
                        }
                    }
                }
            }
            // check1 holds when two of the three live counters are 1 and the third is 0, for
            // example one loyal and one thief. Every live non-lord seat then regards every other
            // non-lord seat at 100 or more.
            boolean check1 = this.loyalCount == 1 && this.thiefCount == 1 && this.traitorCount == 0;
            if (!check1) {
                check1 = this.loyalCount == 1 && this.thiefCount == 0 && this.traitorCount == 1;
            }
            if (!check1) {
                check1 = this.loyalCount == 0 && this.thiefCount == 1 && this.traitorCount == 1;
            }
            if (check1) {
                for (int i = 0; i < this.relations.length; i++) {
                    if (i != lord) {
                        if (!this.game.slots[i].isDisabled) {
                            for (int j = 0; j < this.relations[i].length; j++) {
                                if (i == j) {
                                    continue;
                                }
                                if (j != lord) {
                                    if (this.relations[i][j] < 100) {
                                        this.relations[i][j] = 100;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reasserts -100 on the diagonal for every seat.
            for (int i = 0; i < this.relations.length; i++) {
                this.relations[i][i] = -100;
            }
        }
    }

    /**
     * Turns an observed packet into attitude changes, only in mode 0. Each case casts the packet
     * to the class tied to its opcode and calls adjustRelation or adjustRelationClamped with a
     * source seat first and an affected seat second; what changes is the affected seat's view of
     * the source. Several cases read neighbouring queue entries through codeAt, packetAt, cardAt
     * or peekCard, so the queue must hold the expected packet type at that position. Opcodes
     * without a case are ignored.
     */
    public final void record(Packet _this) {
        if (this.game.mode == 0) {
            switch (_this.opcode) {
                case 5: {
                    BranchPeephole s = (BranchPeephole) _this;
                    Side ui = this.game.slots[s.tag];
                    Side hi = this.game.slots[s.code];
                    // If the source favours any backup target of hi, hi gains 20 toward the source
                    // and the remaining checks are skipped.
                    BattleUnit[] bis = BattleAi.getBackupTargets(hi, ui, this.game.slots, -1);
                    boolean skipRest = false;
                    if (bis != null && bis.length > 0) {
                        for (int i = 0; i < bis.length; i++) {
                            if (isFavored(s.tag, bis[i].kind)) {
                                skipRest = true;
                                adjustRelation(s.tag, s.code, 20);
                                break;
                            }
                        }
                    }
                    // Otherwise it acts only when the queue entry at 1 has code 4. A flag 40
                    // target blocks the change when its selector has any score above 49, except
                    // when it has no linked cards and no terrain type 0. A flag 32 target blocks
                    // it when its depth exceeds actionScore.
                    if (!skipRest && this.game.actionQueue.codeAt(1) == 4) {
                        boolean ok = true;
                        if (hi.hasFlagMatching(40, false)) {
                            if (hi.linkSet.size <= 0) {
                                if (BattleAi.hasTerrainType(hi, 0)) {
                                    boolean flag45 = hi.selector.anyScoreAbove(49);
                                    ok = !flag45;
                                } else {
                                    ok = true;
                                }
                            } else {
                                boolean flag45 = hi.selector.anyScoreAbove(49);
                                ok = !flag45;
                            }
                        } else if (hi.hasFlagMatching(32, false)) {
                            int score = actionScore(s, s.code, this.game);
                            ok = hi.depth <= score;
                        }
                        if (ok) {
                            // An accepted action raises hi's view of the source to at least 50.
                            // For a level other than 1, the change is skipped when hi has
                            // ownerIndex 2 and is marked while the leader is marked with depth at
                            // most 2; that break leaves the whole switch.
                            if (s.level == 1) {
                                adjustRelationClamped(s.tag, s.code, 50, 50, 200);
                            } else {
                                if (hi.ownerIndex == 2) {
                                    if (hi.isMarked) {
                                        if (this.leader.isMarked) {
                                            if (this.leader.depth <= 2) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                adjustRelationClamped(s.tag, s.code, 50, 50, 200);
                            }
                        }
                    }
                    break;
                }
                case 7: {
                    BranchRule s = (BranchRule) _this;
                    // Forces the affected seat's view of the source into -200..-50.
                    adjustRelationClamped(s.value0, s.value1, -50, -200, -50);
                    break;
                }
                case 8: {
                    InvokeOp2 s = (InvokeOp2) _this;
                    // Skipped when the next queue entry has code 131.
                    if (this.game.actionQueue.codeAt(1) != 131) {
                        adjustRelationClamped(s.typeId, s.mode7, 50, 50, 200);
                    }
                    break;
                }
                case 9: {
                    SwitchOp s = (SwitchOp) _this;
                    Side hi = this.game.slots[s.sub];
                    // When origin is a slot index: origin equal to hi's slotAIndex or slotGIndex
                    // lowers hi's view by 50 with ceiling 0. Any other slot raises it by 30 with
                    // floor 0, unless it is hi's slotB, or hi's type 3 slotE shield at depth 2 or
                    // less. With origin -1, the +30 applies unless hi.hasTargetLink holds or hi
                    // has such a low-depth type 3 shield.
                    if (s.origin != -1) {
                        if (s.origin != hi.slotAIndex && s.origin != hi.slotGIndex) {
                            boolean ok = false;
                            if (s.origin == hi.slotBIndex) {
                                ok = true;
                            } else if (hi.slotE != null && hi.slotE.shieldType == 3) {
                                if (hi.depth <= 2) {
                                    if (s.origin == hi.slotEIndex) {
                                        ok = true;
                                    }
                                }
                            }
                            if (!ok) {
                                adjustRelationClamped(s.kind, s.sub, 30, 0, 200);
                            }
                        } else {
                            adjustRelationClamped(s.kind, s.sub, -50, -200, 0);
                        }
                    } else {
                        boolean ok = hi.hasTargetLink();
                        if (!ok && (hi.depth > 2 || hi.slotE == null || hi.slotE.shieldType != 3)) {
                            adjustRelation(s.kind, s.sub, 30);
                        }
                    }
                    break;
                }
                case 10: {
                    MoveOp s = (MoveOp) _this;
                    // Same rules as opcode 9, with max as the slot index and tag and code as the
                    // source and affected seats.
                    Side hi = this.game.slots[s.code];
                    if (s.max != -1) {
                        if (s.max != hi.slotAIndex && s.max != hi.slotGIndex) {
                            boolean ok = false;
                            if (s.max == hi.slotBIndex) {
                                ok = true;
                            } else if (hi.slotE != null && hi.slotE.shieldType == 3) {
                                if (hi.depth <= 2) {
                                    if (s.max == hi.slotEIndex) {
                                        ok = true;
                                    }
                                }
                            }
                            if (!ok) {
                                adjustRelationClamped(s.tag, s.code, 30, 0, 200);
                            }
                        } else {
                            adjustRelationClamped(s.tag, s.code, -50, -200, 0);
                        }
                    } else {
                        boolean ok = hi.hasTargetLink();
                        if (!ok && (hi.depth > 2 || hi.slotE == null || hi.slotE.shieldType != 3)) {
                            adjustRelation(s.tag, s.code, 30);
                        }
                    }
                    break;
                }
                case 16: {
                    StoreOp2 s = (StoreOp2) _this;
                    // When kind and left are the same seat, right's view of kind rises by 20.
                    // Otherwise left's view rises by 20, and so does right's, unless needsMove
                    // holds for right: then right's view rises if right dislikes left, drops by 20
                    // if right favours left, and stays unchanged if right's view of left is
                    // exactly 0.
                    if (s.kind == s.left) {
                        adjustRelation(s.kind, s.right, 20);
                    } else {
                        adjustRelation(s.kind, s.left, 20);
                        Side x = this.game.slots[s.right];
                        boolean cnd1 = BattleAi.needsMove(x, this.game.slots, this.game.mode, false);
                        boolean cnd2 = relations[s.right][s.left] < 0;
                        if (cnd1) {
                            if (cnd2) {
                                adjustRelation(s.kind, s.right, 20);
                            } else if (this.isFavored(s.right, s.left)) {
                                adjustRelation(s.kind, s.right, -20);
                            }
                        } else {
                            adjustRelation(s.kind, s.right, 20);
                        }
                    }
                    break;
                }
                case 18: {
                    FieldOp2 s = (FieldOp2) _this;
                    adjustRelationClamped(s.typeId, s.subType3, 50, 50, 200);
                    break;
                }
                case 29: {
                    CompareJump s = (CompareJump) _this;
                    // Opcodes 29, 30, 53, 111 and 113 apply fixed hostile steps with ceiling 0;
                    // which packet fields name the source and affected seats differs per class.
                    adjustRelationClamped(s.tag, s.code, -20, -200, 0);
                    break;
                }
                case 30: {
                    BranchOp2 s = (BranchOp2) _this;
                    adjustRelationClamped(s.start, s.kind, -20, -200, 0);
                    break;
                }
                case 45: {
                    CondJumpOp s = (CondJumpOp) _this;
                    adjustRelationClamped(s.typeA, s.typeB, 50, 50, 200);
                    break;
                }
                case 50: {
                    ArithOp s = (ArithOp) _this;
                    adjustRelationClamped(s.typeId, s.subType4, -30, -200, 0);
                    break;
                }
                case 53: {
                    LoopOp s = (LoopOp) _this;
                    adjustRelationClamped(s.target, s.kind, -20, -200, 0);
                    break;
                }
                case 54: {
                    DispatchOp s = (DispatchOp) _this;
                    // Only ready dispatches count. The target gains 20 toward the source, with
                    // floor 0, unless the slot was its type 3 slotE shield while depth is below
                    // scriptOffset, or the target has flag 23 and hasAnyAt(s.slot) holds.
                    if (s.ready) {
                        Side hi = this.game.slots[s.typeB];
                        boolean cnd1 = false;
                        if (hi.depth < hi.scriptOffset) {
                            if (hi.slotE != null) {
                                if (hi.slotE.shieldType == 3) {
                                    if (hi.slotEIndex == s.slot) {
                                        cnd1 = true;
                                    }
                                }
                            }
                        }
                        boolean cnd2 = hi.hasFlagMatching(23, false);
                        if (cnd2) {
                            cnd2 = hi.hasAnyAt(s.slot);
                        }
                        if (!cnd1 && !cnd2) {
                            adjustRelationClamped(s.typeA, s.typeB, 20, 0, 200);
                        }
                    }
                    break;
                }
                case 55: {
                    IndexedStore s = (IndexedStore) _this;
                    // rank selects the Base predicate that decides between a friendly and a
                    // hostile change. Cases 3, 5 and 7 also change, in the opposite direction, the
                    // view of the seat named by the card from peekCard.
                    switch (s.rank) {
                        case 0: {
                            BattleUnit biz = this.game.slots[s.group];
                            if (Base.isNotOfType(s.index, biz)) {
                                adjustRelationClamped(s.kind, s.group, 50, 50, 200);
                            } else {
                                adjustRelationClamped(s.kind, s.group, -30, -200, 0);
                            }
                            break;
                        }
                        case 2: {
                            BattleUnit biz = this.game.slots[s.group];
                            if (Base.isNotDefensive(s.index, biz)) {
                                // When the entry at 2 has code 102, its LoopOp seat takes the
                                // clamped change, and the group's change shrinks to a ±20 step
                                // within the default bounds.
                                if (this.game.actionQueue.codeAt(2) == 102) {
                                    LoopOp e = (LoopOp) this.game.actionQueue.packetAt(2);
                                    adjustRelation(s.kind, s.group, -20);
                                    adjustRelationClamped(s.kind, e.kind, -30, -200, 0);
                                } else {
                                    adjustRelationClamped(s.kind, s.group, -30, -200, 0);
                                }
                            } else {
                                if (this.game.actionQueue.codeAt(2) == 102) {
                                    LoopOp e = (LoopOp) this.game.actionQueue.packetAt(2);
                                    adjustRelation(s.kind, s.group, 20);
                                    adjustRelationClamped(s.kind, e.kind, 30, 50, 200);
                                } else {
                                    adjustRelationClamped(s.kind, s.group, 50, 50, 200);
                                }
                            }
                            break;
                        }
                        case 1: {
                            BattleUnit biz = this.game.slots[s.group];
                            // A graded cell makes the group friendly (at least 50); otherwise its
                            // view is forced into -200..-50.
                            if (Base.isGradedCell(s.index, biz)) {
                                adjustRelationClamped(s.kind, s.group, 50, 50, 200);
                            } else {
                                adjustRelationClamped(s.kind, s.group, -50, -200, -50);
                            }
                            break;
                        }
                        case 3: {
                            // peekCard must return a PutRule here; its value1 seat receives the
                            // change opposite to the group's.
                            PutRule e = (PutRule) this.game.actionQueue.peekCard();
                            BattleUnit biz = this.game.slots[s.group];
                            if (Base.isNotStunned(s.index, biz)) {
                                adjustRelationClamped(s.kind, s.group, -30, -200, 0);
                                adjustRelationClamped(s.kind, e.value1, 50, 50, 200);
                            } else {
                                adjustRelationClamped(s.kind, s.group, 30, 0, 200);
                                adjustRelationClamped(s.kind, e.value1, -30, -200, 0);
                            }
                            break;
                        }
                        case 4: {
                            BattleUnit biz = this.game.slots[s.group];
                            if (Base.isCellOccupied(s.index, biz)) {
                                adjustRelationClamped(s.kind, s.group, -30, -200, 0);
                            } else {
                                adjustRelationClamped(s.kind, s.group, 30, 0, 200);
                            }
                            break;
                        }
                        case 5: {
                            ValueOp e = (ValueOp) this.game.actionQueue.peekCard();
                            BattleUnit biz = this.game.slots[s.group];
                            if (Base.isNotFlyer(s.index, biz)) {
                                adjustRelationClamped(s.kind, s.group, -30, -200, 0);
                                adjustRelationClamped(s.kind, e.group, 50, 50, 200);
                            } else {
                                adjustRelationClamped(s.kind, s.group, 30, 0, 200);
                                adjustRelationClamped(s.kind, e.group, -30, -200, 0);
                            }
                            break;
                        }
                        case 6: {
                            BattleUnit biz = this.game.slots[s.group];
                            if (Base.isNotMoving(s.index, biz)) {
                                adjustRelationClamped(s.kind, s.group, 50, 50, 200);
                            } else {
                                adjustRelationClamped(s.kind, s.group, -30, -200, 0);
                            }
                            break;
                        }
                        case 7: {
                            CallOp2 e = (CallOp2) this.game.actionQueue.peekCard();
                            BattleUnit biz = this.game.slots[s.group];
                            if (Base.isFlyerCell(s.index, biz)) {
                                adjustRelationClamped(s.kind, s.group, -30, -200, 0);
                                adjustRelationClamped(s.kind, e.subType2, 50, 50, 200);
                            } else {
                                adjustRelationClamped(s.kind, s.group, 30, 0, 200);
                                adjustRelationClamped(s.kind, e.subType2, -30, -200, 0);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 56: {
                    ValueOp s = (ValueOp) _this;
                    // active decides between +30 with floor 0 and -30 with ceiling 0.
                    if (s.active) {
                        adjustRelationClamped(s.kind, s.group, 30, 0, 200);
                    } else {
                        adjustRelationClamped(s.kind, s.group, -30, -200, 0);
                    }
                    break;
                }
                case 57: {
                    NopRule s = (NopRule) _this;
                    // Each seat in payload0 gains 20 toward the source with floor 0; opcode 60
                    // below mirrors this with -20 and ceiling 0.
                    for (int i = 0; i < s.payload0.length; i++) {
                        adjustRelationClamped(s.value0, s.payload0[i], 20, 0, 200);
                    }
                    break;
                }
                case 60: {
                    SwitchDispatch s = (SwitchDispatch) _this;
                    for (int i = 0; i < s.payload1.length; i++) {
                        adjustRelationClamped(s.value0, s.payload1[i], -20, -200, 0);
                    }
                    break;
                }
                case 63: {
                    SlotOp s = (SlotOp) _this;
                    adjustRelationClamped(s.kind, s.mode5, -50, -200, -50);
                    break;
                }
                case 64: {
                    IncJump s = (IncJump) _this;
                    adjustRelationClamped(s.tag, s.code, -50, -200, -50);
                    break;
                }
                case 66: {
                    GotoOp s = (GotoOp) _this;
                    // The primary seat's view of the source rises to at least 50. When the
                    // secondary seat does not needsMove but the primary does, the primary's view
                    // of the secondary also rises by 20.
                    adjustRelationClamped(s.typeId, s.primary, 50, 50, 200);
                    Side u = this.game.slots[s.secondary];
                    Side t = this.game.slots[s.primary];
                    boolean cnd1 = BattleAi.needsMove(u, this.game.slots, this.game.mode, false);
                    boolean cnd2 = BattleAi.needsMove(t, this.game.slots, this.game.mode, false);
                    if (!cnd1) {
                        if (cnd2) {
                            adjustRelation(s.secondary, s.primary, 20);
                        }
                    }
                    break;
                }
                case 70: {
                    // Acts only when the entry at 1 is a LoopOp (code 102). An enabled ValueBranch
                    // lowers that seat's view of the source by 20 with ceiling 0; a disabled one
                    // raises it by 30 with floor 0.
                    if (this.game.actionQueue.codeAt(1) == 102) {
                        LoopOp c = (LoopOp) this.game.actionQueue.packetAt(1);
                        ValueBranch r = (ValueBranch) _this;
                        if (r.enabled) {
                            adjustRelationClamped(r.kind, c.kind, -20, -200, 0);
                        } else {
                            adjustRelationClamped(r.kind, c.kind, 30, 0, 200);
                        }
                    }
                    break;
                }
                case 82: {
                    LoadDispatch e = (LoadDispatch) _this;
                    // The sign depends on the parity of e.step. Codes 35, 38 and 138 treat odd
                    // steps as hostile, and the other codes treat even steps as hostile. Where a
                    // third seat is named, its view of e.first moves the opposite way by 20,
                    // unless e.first is the affected seat itself.
                    int f = this.game.actionQueue.codeAt(1);
                    switch (f) {
                        case 32: {
                            CallChain c = (CallChain) this.game.actionQueue.packetAt(1);
                            if (e.step % 2 == 0) {
                                adjustRelationClamped(e.first, c.code, -50, -200, -50);
                            } else {
                                adjustRelationClamped(e.first, c.code, 50, 50, 200);
                            }
                            break;
                        }
                        case 35: {
                            LoopRule c = (LoopRule) this.game.actionQueue.packetAt(1);
                            if (e.step % 2 == 1) {
                                adjustRelationClamped(e.first, c.value2, -50, -200, -50);
                            } else {
                                adjustRelationClamped(e.first, c.value2, 50, 50, 200);
                            }
                            break;
                        }
                        case 38: {
                            ArrayLoopRule c = (ArrayLoopRule) this.game.actionQueue.packetAt(1);
                            if (e.step % 2 == 1) {
                                adjustRelationClamped(e.first, c.value2, -50, -200, -50);
                            } else {
                                adjustRelationClamped(e.first, c.value2, 50, 50, 200);
                            }
                            break;
                        }
                        case 41: {
                            ArrayOp c = (ArrayOp) this.game.actionQueue.packetAt(1);
                            if (e.step % 2 == 0) {
                                adjustRelationClamped(e.first, c.typeId, -50, -200, -50);
                            } else {
                                adjustRelationClamped(e.first, c.typeId, 50, 50, 200);
                            }
                            break;
                        }
                        case 46: {
                            InvokeOp2 c = (InvokeOp2) this.game.actionQueue.packetAt(1);
                            if (e.step % 2 == 0) {
                                adjustRelationClamped(e.first, c.mode7, -50, -200, -50);
                                if (e.first != c.mode7) {
                                    adjustRelation(e.first, c.typeId, 20);
                                }
                            } else {
                                adjustRelationClamped(e.first, c.mode7, 50, 50, 200);
                                if (e.first != c.mode7) {
                                    adjustRelation(e.first, c.typeId, -20);
                                }
                            }
                            break;
                        }
                        case 28: {
                            MoveOp c = (MoveOp) this.game.actionQueue.packetAt(1);
                            Side u = this.game.slots[c.code];
                            if (!u.hasTargetLink()) {
                                if (e.step % 2 == 0) {
                                    adjustRelationClamped(e.first, c.code, -50, -200, -50);
                                    if (e.first != c.code) {
                                        adjustRelation(e.first, c.tag, 20);
                                    }
                                } else {
                                    adjustRelationClamped(e.first, c.code, 50, 50, 200);
                                    if (e.first != c.code) {
                                        adjustRelation(e.first, c.tag, -20);
                                    }
                                }
                            }
                            break;
                        }
                        case 22: {
                            SwitchOp c = (SwitchOp) this.game.actionQueue.packetAt(1);
                            Side u = this.game.slots[c.sub];
                            if (!u.hasTargetLink()) {
                                if (e.step % 2 == 0) {
                                    adjustRelationClamped(e.first, c.sub, -50, -200, -50);
                                    if (e.first != c.sub) {
                                        adjustRelation(e.first, c.kind, 20);
                                    }
                                } else {
                                    adjustRelationClamped(e.first, c.sub, 50, 50, 200);
                                    if (e.first != c.sub) {
                                        adjustRelation(e.first, c.kind, -20);
                                    }
                                }
                            }
                            break;
                        }
                        // For code 150, an even step is hostile only toward an unmarked seat; a
                        // marked seat is treated as on an odd step.
                        case 150: {
                            SwitchOp2 c = (SwitchOp2) this.game.actionQueue.packetAt(1);
                            BattleUnit u = this.game.slots[c.extraA];
                            if (e.step % 2 == 0) {
                                if (!u.isMarked) {
                                    adjustRelationClamped(e.first, c.extraA, -50, -200, -50);
                                    if (e.first != c.extraA) {
                                        adjustRelation(e.first, c.typeId, 20);
                                    }
                                } else {
                                    adjustRelationClamped(e.first, c.extraA, 50, 50, 200);
                                    if (e.first != c.extraA) {
                                        adjustRelation(e.first, c.typeId, -20);
                                    }
                                }
                            } else {
                                adjustRelationClamped(e.first, c.extraA, 50, 50, 200);
                                if (e.first != c.extraA) {
                                    adjustRelation(e.first, c.typeId, -20);
                                }
                            }
                            break;
                        }
                        case 143: {
                            StoreJump2 c = (StoreJump2) this.game.actionQueue.packetAt(1);
                            if (e.step % 2 == 0) {
                                adjustRelationClamped(e.first, c.kind, -50, -200, -50);
                            } else {
                                adjustRelationClamped(e.first, c.kind, 50, 50, 200);
                            }
                            break;
                        }
                        case 145: {
                            StoreOp c = (StoreOp) this.game.actionQueue.packetAt(1);
                            if (e.step % 2 == 0) {
                                adjustRelationClamped(e.first, c.mode, -50, -200, -50);
                                if (e.first != c.mode) {
                                    adjustRelation(e.first, c.kind, 20);
                                }
                            } else {
                                adjustRelationClamped(e.first, c.mode, 50, 50, 200);
                                if (e.first != c.mode) {
                                    adjustRelation(e.first, c.kind, -20);
                                }
                            }
                            break;
                        }
                        case 51: {
                            StoreOp2 c = (StoreOp2) this.game.actionQueue.packetAt(1);
                            // Code 51 moves right's view of e.first by 30 within the default
                            // bounds, down on even steps and up on odd ones; c.kind's view moves
                            // the opposite way by 20 only when e.first is neither right nor left.
                            if (e.step % 2 == 0) {
                                adjustRelation(e.first, c.right, -30);
                                if (e.first != c.right) {
                                    if (e.first != c.left) {
                                        adjustRelation(e.first, c.kind, 20);
                                    }
                                }
                            } else {
                                adjustRelation(e.first, c.right, 30);
                                if (e.first != c.right) {
                                    if (e.first != c.left) {
                                        adjustRelation(e.first, c.kind, -20);
                                    }
                                }
                            }
                            break;
                        }
                        case 42: {
                            // Code 42 moves tag's view of e.first by 30, down on even steps and up
                            // on odd ones.
                            IncrementOp c = (IncrementOp) this.game.actionQueue.packetAt(1);
                            if (e.step % 2 == 0) {
                                adjustRelation(e.first, c.tag, -30);
                            } else {
                                adjustRelation(e.first, c.tag, 30);
                            }
                            break;
                        }
                        case 138: {
                            // Code 138 reads its entry through cardAt rather than packetAt.
                            FlushRule c = (FlushRule) this.game.actionQueue.cardAt(1);
                            if (e.step % 2 == 1) {
                                adjustRelationClamped(e.first, c.value0, -50, -200, -50);
                            } else {
                                adjustRelationClamped(e.first, c.value0, 50, 50, 200);
                            }
                            break;
                        }
                        case 29: {
                            IterRule c = (IterRule) this.game.actionQueue.packetAt(1);
                            if (e.step % 2 == 0) {
                                adjustRelationClamped(e.first, c.value1, -50, -200, -50);
                            } else {
                                adjustRelationClamped(e.first, c.value1, 50, 50, 200);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 85: {
                    StoreConstant s = (StoreConstant) _this;
                    adjustRelationClamped(s.kind, s.mode, 50, 50, 200);
                    break;
                }
                case 87: {
                    StoreOp s = (StoreOp) _this;
                    BattleUnit hi = this.game.slots[s.mode];
                    // A marked ownerIndex 2 seat gains toward the source only while the leader is
                    // unmarked or deeper than 2; every other seat always gains.
                    if (hi.ownerIndex == 2) {
                        if (!hi.isMarked) {
                            adjustRelationClamped(s.kind, s.mode, 50, 50, 200);
                        } else if (!this.leader.isMarked) {
                            adjustRelationClamped(s.kind, s.mode, 50, 50, 200);
                        } else if (this.leader.depth > 2) {
                            adjustRelationClamped(s.kind, s.mode, 50, 50, 200);
                        }
                    } else {
                        adjustRelationClamped(s.kind, s.mode, 50, 50, 200);
                    }
                    break;
                }
                case 89: {
                    SwitchOp2 s = (SwitchOp2) _this;
                    // Each listed seat changes its view of the source: a marked seat loses 30 with
                    // ceiling 0, and an unmarked one rises to at least 50.
                    for (int i = 0; i < s.payload.length; i++) {
                        BattleUnit biz = this.game.slots[s.payload[i]];
                        if (biz.isMarked) {
                            adjustRelationClamped(s.typeId, biz.kind, -30, -200, 0);
                        } else {
                            adjustRelationClamped(s.typeId, biz.kind, 50, 50, 200);
                        }
                    }
                    break;
                }
                case 92: {
                    ConditionalJump s = (ConditionalJump) _this;
                    // An enabled jump raises the code seat's view of the source to at least 50; a
                    // disabled one lowers it by 20 within the default bounds.
                    if (s.enabled) {
                        adjustRelationClamped(s.kind, s.code, 50, 50, 200);
                    } else {
                        adjustRelation(s.kind, s.code, -20);
                    }
                    break;
                }
                case 109: {
                    CallOp2 s = (CallOp2) _this;
                    BattleUnit hi = this.game.slots[s.subType2];
                    // Targets with flag 60 ignore this opcode entirely.
                    boolean flag60 = hi.hasFlagMatching(60, false);
                    if (!flag60) {
                        if (s.enabled) {
                            adjustRelationClamped(s.typeId, s.subType2, 50, 50, 200);
                        } else {
                            adjustRelationClamped(s.typeId, s.subType2, -30, -200, 0);
                        }
                    }
                    break;
                }
                case 111: {
                    FieldOp s = (FieldOp) _this;
                    adjustRelationClamped(s.kind, s.mode2, -30, -200, 0);
                    break;
                }
                case 113: {
                    FlagRule s = (FlagRule) _this;
                    adjustRelationClamped(s.value0, s.value1, -30, -200, 0);
                    break;
                }
                case 115: {
                    RegisterStore s = (RegisterStore) _this;
                    // flagB 2 raises the view by 30 within the default bounds; any other value
                    // lowers it by 30 with ceiling 0.
                    if (s.flagB == 2) {
                        adjustRelation(s.kind, s.flagA, 30);
                    } else {
                        adjustRelationClamped(s.kind, s.flagA, -30, -200, 0);
                    }
                    break;
                }
                case 135: {
                    OpcodeDispatch s = (OpcodeDispatch) _this;
                    // The affected seat here is always game.defaultSlot.
                    if (s.flag) {
                        adjustRelationClamped(s.tag, this.game.defaultSlot, -30, -200, 0);
                    } else {
                        adjustRelation(s.tag, this.game.defaultSlot, 20);
                    }
                    break;
                }
                case 136: {
                    ReturnOp3 s = (ReturnOp3) _this;
                    BattleUnit hi = this.game.slots[s.level];
                    // A target that wasHit turns hostile (-200..-50). Otherwise an index of 2 or
                    // less makes it friendly (at least 50), and a higher index costs 20.
                    boolean flag1 = hi.state.wasHit;
                    if (flag1) {
                        adjustRelationClamped(s.kind, s.level, -50, -200, -50);
                    } else if (s.index <= 2) {
                        adjustRelationClamped(s.kind, s.level, 50, 50, 200);
                    } else {
                        adjustRelation(s.kind, s.level, -20);
                    }
                    break;
                }
                case 152: {
                    StackOp s = (StackOp) _this;
                    // Every seat in extra loses 20 toward the source, with ceiling 0.
                    for (int i = 0; i < s.extra.length; i++) {
                        adjustRelationClamped(s.typeId, s.extra[i], -20, -200, 0);
                    }
                    break;
                }
                case 161: {
                    SwitchJump s = (SwitchJump) _this;
                    // Always a friendly step of 30 within the default bounds.
                    adjustRelation(s.kind, s.group, 30);
                    break;
                }
            }
        }
    }

    /**
     * Allocates a size by size relations matrix and seeds it from each seat's ownerIndex and the
     * game mode. It then counts roles and lets every selector prepare around the leader.
     * game.slots must hold at least size seats. At least one seat must have ownerIndex 0, since
     * leader.kind is read at the end.
     */
    public final void initialize(int size) {
        // Array.newInstance with two dimensions yields a zero-filled rectangular int[size][size];
        // a row that the mode below does not seed keeps these zeros.
        this.relations = (int[][]) Array.newInstance(int.class, new int[]{size, size});
        switch (this.game.mode) {
            case 0: {
                for (int i = 0; i < size; i++) {
                    BattleUnit u = this.game.slots[i];
                    switch (u.ownerIndex) {
                        case 0:
                            // With 3 or fewer seats, ownerIndex 0 starts at 100 toward everyone;
                            // with more, at 0.
                            int rv = size <= 3 ? 100 : 0;
                            for (int j = 0; j < size; j++) {
                                this.relations[i][j] = rv;
                            }
                            this.leader = game.slots[i];
                            break;
                        case 2:
                            // ownerIndex 2 always starts at 100 toward ownerIndex 0, and at 100
                            // toward the others only with 4 or fewer seats, otherwise 0.
                            int tv = size <= 4 ? 100 : 0;
                            for (int j = 0; j < size; j++) {
                                BattleUnit other = this.game.slots[j];
                                if (other.ownerIndex == 0) {
                                    this.relations[i][j] = 100;
                                } else {
                                    this.relations[i][j] = tv;
                                }
                            }
                            break;
                        case 3:
                            int kv;
                            // ownerIndex 3 starts at 100 toward ownerIndex 0 only with 2 or fewer
                            // seats, otherwise -100. Toward the others it starts at 100 with 6 or
                            // fewer seats, otherwise 0.
                            if (size <= 2) {
                                kv = 100;
                            } else {
                                kv = -100;
                            }
                            int uv = size <= 6 ? 100 : 0;
                            for (int j = 0; j < size; j++) {
                                BattleUnit other = this.game.slots[j];
                                if (other.ownerIndex == 0) {
                                    this.relations[i][j] = kv;
                                } else {
                                    this.relations[i][j] = uv;
                                }
                            }
                            break;
                        case 1:
                            // ownerIndex 1 always starts at -100 toward ownerIndex 0, and toward
                            // the rest by the same 6-seat rule as ownerIndex 3.
                            int lv = size <= 6 ? 100 : 0;
                            for (int j = 0; j < size; j++) {
                                BattleUnit other = this.game.slots[j];
                                if (other.ownerIndex == 0) {
                                    this.relations[i][j] = -100;
                                } else {
                                    this.relations[i][j] = lv;
                                }
                            }
                            break;
                    }
                    // Each seat regards itself at -100, the value that adjustRelationClamped and
                    // onSeatChanged reassert.
                    this.relations[i][i] = -100;
                }
                break;
            }
            case 1:
            // Modes 1 and 3 seed only ownerIndex 0 (100 toward all) and ownerIndex 2 (100 toward
            // ownerIndex 0, -100 toward the rest); rows of ownerIndex 1 and 3 stay 0.
            case 3: {
                for (int i = 0; i < size; i++) {
                    BattleUnit u = this.game.slots[i];
                    switch (u.ownerIndex) {
                        case 0:
                            for (int j = 0; j < size; j++) {
                                this.relations[i][j] = 100;
                            }
                            this.leader = game.slots[i];
                            break;
                        case 2:
                            for (int j = 0; j < size; j++) {
                                BattleUnit other = this.game.slots[j];
                                if (other.ownerIndex == 0) {
                                    this.relations[i][j] = 100;
                                } else {
                                    this.relations[i][j] = -100;
                                }
                            }
                            break;
                    }
                    this.relations[i][i] = -100;
                }
                break;
            }
            case 2: {
                // Mode 2 splits the seats into two camps, ownerIndex 0 or 1 against the rest.
                // ownerIndex 0 and 1 rows are -100 toward their own camp and 100 toward the other,
                // ownerIndex 2 rows are the reverse, and ownerIndex 3 rows stay 0.
                for (int i = 0; i < size; i++) {
                    BattleUnit u = this.game.slots[i];
                    if (u.ownerIndex == 0) {
                        this.leader = game.slots[i];
                    }
                    switch (u.ownerIndex) {
                        case 0:
                        case 1:
                            for (int j = 0; j < size; j++) {
                                BattleUnit other = this.game.slots[j];
                                if (other.ownerIndex == 0 || other.ownerIndex == 1) {
                                    this.relations[i][j] = -100;
                                } else {
                                    this.relations[i][j] = 100;
                                }
                            }
                            break;
                        case 2:
                            for (int j = 0; j < size; j++) {
                                BattleUnit other = this.game.slots[j];
                                if (other.ownerIndex == 0 || other.ownerIndex == 1) {
                                    this.relations[i][j] = 100;
                                } else {
                                    this.relations[i][j] = -100;
                                }
                            }
                            break;
                    }
                    this.relations[i][i] = -100;
                }
                break;
            }
        }
        // The counters are reset before counting, so repeated calls do not accumulate; the side
        // counts include disabled seats and the live counts do not.
        this.loyalCount = 0;
        this.sideOneCount = 0;
        this.thiefCount = 0;
        this.sideTwoCount = 0;
        this.traitorCount = 0;
        this.sideThreeCount = 0;
        for (int i = 0; i < this.game.slots.length; i++) {
            BattleUnit u = this.game.slots[i];
            switch (u.ownerIndex) {
                case 1:
                    this.sideOneCount++;
                    if (!u.isDisabled) {
                        this.loyalCount++;
                    }
                    break;
                case 2:
                    this.sideTwoCount++;
                    if (!u.isDisabled) {
                        this.thiefCount++;
                    }
                    break;
                case 3:
                    this.sideThreeCount++;
                    if (!u.isDisabled) {
                        this.traitorCount++;
                    }
                    break;
            }
        }
        // Reads leader.kind, which throws NullPointerException if no seat had ownerIndex 0; every
        // selector then prepares with that kind.
        byte leaderSlot = this.leader.kind;
        for (int i = 0; i < size; i++) {
            this.game.slots[i].selector.prepareSlots(leaderSlot);
        }
    }
}
