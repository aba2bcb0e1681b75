/*
 * Turns a card id from 0 to 15 into fixed values: whether the card persists after use, a usage
 * limit, a hand limit and paired ids, plus the inherited name, description and phase, with kind 1
 * passed to BaseCard2. Ids 6 to 11 repeat ids 0 to 5 with persistent true, handLimit 20 and phase
 * 10 instead of 8. Id 13 does the same for 12, with phase 15. isPairedWith checks another card's
 * id against this card's pairedIds, so each base id matches its persistent twin.
 */
package game.card;

public final class TacticCard extends BaseCard2 {
    public final int cardId;
    /**
     * True for ids 6 to 11 and 13, false for every other id.
     */
    public final boolean persistent;
    public final int usesPerTurn;
    /**
     * 20 exactly when persistent is true, 0 otherwise, for every id.
     */
    public final int handLimit;
    /**
     * Always holds the card's own id. A base id and its twin (0 and 6 through 5 and 11, and 12 and
     * 13) hold the same two ids, while 14 and 15 list only themselves.
     */
    public final int[] pairedIds;

    public TacticCard(int cardId) {
        super(1);
        this.cardId = cardId;
        // Each branch must assign every final field once, and the throwing default means ids
        // outside 0 to 15 never produce a card. Example: id 9 gives persistent true, usesPerTurn
        // 2, handLimit 20, pairedIds {3, 9} and phase 10.
        switch (cardId) {
            case 0 -> {
                this.persistent = false;
                this.usesPerTurn = 3;
                this.handLimit = 0;
                this.pairedIds = new int[]{0, 6};
                this.cardName = "木牛";
                // usesPerTurn has to be assigned earlier in the branch, because reading a blank
                // final field by its simple name before assignment does not compile. For id 0 the
                // text ends with 3次.
                this.description = "自己再从卡牌堆摸2张牌,出牌阶段使用,使用后消失(木牛每局限用" + usesPerTurn + "次)";
                this.phase = 8;
            }
            case 1 -> {
                this.persistent = false;
                this.usesPerTurn = 2;
                this.handLimit = 0;
                this.pairedIds = new int[]{1, 7};
                this.cardName = "流马";
                this.description = "自己的手牌上限+1,出牌阶段使用,使用后消失(流马每局限用" + usesPerTurn + "次)";
                this.phase = 8;
            }
            case 2 -> {
                this.persistent = false;
                this.usesPerTurn = 1;
                this.handLimit = 0;
                this.pairedIds = new int[]{2, 8};
                this.cardName = "禁术";
                this.description = "自己生命立刻恢复满,但下回合开始,回合结束时强制扣除1点血,1血不扣,出牌阶段使用,使用后消失";
                this.phase = 8;
            }
            case 3 -> {
                this.persistent = false;
                this.usesPerTurn = 2;
                this.handLimit = 0;
                this.pairedIds = new int[]{3, 9};
                this.cardName = "三思";
                this.description = "弃掉自己全部手牌和装备牌,并从卡牌堆摸相同数目的牌,出牌阶段使用,使用后消失(三思每局限用" + usesPerTurn + "次)";
                this.phase = 8;
            }
            case 4 -> {
                this.persistent = false;
                this.usesPerTurn = 1;
                this.handLimit = 0;
                this.pairedIds = new int[]{4, 10};
                this.cardName = "狂暴";
                this.description = "自己的杀和决斗造成的伤害+1(无法与裸衣叠加),但也无法使用闪来回避杀,出牌阶段使用,使用后消失";
                this.phase = 8;
            }
            case 5 -> {
                this.persistent = false;
                this.usesPerTurn = 1;
                this.handLimit = 0;
                this.pairedIds = new int[]{5, 11};
                this.cardName = "脱兔";
                this.description = "自己每次打出“闪”之后可立即摸一张牌,出牌阶段使用,使用后消失";
                this.phase = 8;
            }
            case 6 -> {
                this.persistent = true;
                this.usesPerTurn = 3;
                this.handLimit = 20;
                this.pairedIds = new int[]{0, 6};
                this.cardName = "木牛";
                this.description = "自己再从卡牌堆摸2张牌,出牌阶段使用,使用后不消失(木牛每局限用" + usesPerTurn + "次)";
                this.phase = 10;
            }
            case 7 -> {
                this.persistent = true;
                this.usesPerTurn = 2;
                this.handLimit = 20;
                this.pairedIds = new int[]{1, 7};
                this.cardName = "流马";
                this.description = "自己的手牌上限+1,出牌阶段使用,使用后不消失(流马每局限用" + usesPerTurn + "次)";
                this.phase = 10;
            }
            case 8 -> {
                this.persistent = true;
                this.usesPerTurn = 1;
                this.handLimit = 20;
                this.pairedIds = new int[]{2, 8};
                this.cardName = "禁术";
                this.description = "自己生命立刻恢复满,但下回合开始,回合结束时强制扣除1点血,1血不扣,出牌阶段使用,使用后不消失";
                this.phase = 10;
            }
            case 9 -> {
                this.persistent = true;
                this.usesPerTurn = 2;
                this.handLimit = 20;
                this.pairedIds = new int[]{3, 9};
                this.cardName = "三思";
                this.description = "弃掉自己全部手牌和装备牌,并从卡牌堆摸相同数目的牌,出牌阶段使用,使用后不消失(三思每局限用" + usesPerTurn + "次)";
                this.phase = 10;
            }
            case 10 -> {
                this.persistent = true;
                this.usesPerTurn = 1;
                this.handLimit = 20;
                this.pairedIds = new int[]{4, 10};
                this.cardName = "狂暴";
                this.description = "自己的杀和决斗造成的伤害+1(无法与裸衣叠加),但也无法使用闪来回避杀,出牌阶段使用,使用后不消失";
                this.phase = 10;
            }
            case 11 -> {
                this.persistent = true;
                this.usesPerTurn = 1;
                this.handLimit = 20;
                this.pairedIds = new int[]{5, 11};
                this.cardName = "脱兔";
                this.description = "自己每次打出“闪”之后可立即摸1张牌,出牌阶段使用,使用后不消失";
                this.phase = 10;
            }
            case 12 -> {
                this.persistent = false;
                this.usesPerTurn = 3;
                this.handLimit = 0;
                this.pairedIds = new int[]{12, 13};
                this.cardName = "还魂";
                this.description = "可以使濒死角色立即回复到1血,求救阶段使用,使用后消失(还魂每局限用" + usesPerTurn + "次)";
                // Unlike the other non-persistent base ids 0 to 5, id 12 uses phase 10 rather than
                // 8, and its twin 13 uses 15.
                this.phase = 10;
            }
            case 13 -> {
                this.persistent = true;
                this.usesPerTurn = 3;
                this.handLimit = 20;
                this.pairedIds = new int[]{12, 13};
                this.cardName = "还魂";
                this.description = "可以使濒死角色立即回复到1血,求救阶段使用,使用后不消失(还魂每局限用" + usesPerTurn + "次)";
                this.phase = 15;
            }
            case 14 -> {
                this.persistent = false;
                this.usesPerTurn = 1;
                this.handLimit = 0;
                // Only another id-14 card, this one included, counts as paired.
                this.pairedIds = new int[]{14};
                this.cardName = "心眼";
                this.description = "使用后本局可以通过点击摸牌堆查看游戏剩余的牌";
                this.phase = 10;
            }
            case 15 -> {
                this.persistent = false;
                this.usesPerTurn = 2;
                this.handLimit = 0;
                this.pairedIds = new int[]{15};
                this.cardName = "驰援";
                this.description = "可以更换一名和在场武将不冲突的武将,出牌阶段使用,使用后消失(驰援每局限用" + usesPerTurn + "次)";
                this.phase = 10;
            }
            default -> throw new IllegalArgumentException("invalid qice card id");
        }
    }

    /**
     * Returns true when other.cardId appears in this card's pairedIds. Example: id 1 against id 7
     * checks 1 (no), then 7 (yes), and returns true, while id 14 against 15 returns false. Paired
     * cards hold the same ids, so the answer is the same in either direction. A null other throws
     * NullPointerException, since every pairedIds is non-empty.
     */
    public final boolean isPairedWith(TacticCard other) {
        boolean matched = false;
        for (int i = 0; i < this.pairedIds.length; i++) {
            // matched is overwritten on each pass, so the break is what keeps a true result;
            // without it a later non-matching id would reset it to false.
            matched = (other.cardId == this.pairedIds[i]);
            if (matched) break;
        }
        return matched;
    }
}
