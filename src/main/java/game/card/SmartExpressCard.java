/*
 * Builds a trick card of one of fifteen kinds, chosen by a type number from 0 to 14. The
 * constructor first passes suit, rank, tier and cost to Card. A switch then fills the inherited
 * name and description text and fixes whether the card is delayed. copy rebuilds an equal card
 * from the same five values, so the switch runs again and yields the same text and flag.
 */
package game.card;

public final class SmartExpressCard extends Card
{
    // one weight per card type, indexed by type
    public final static int[] weights = {30, 40, 50, 50, 40, 70, 30, 10, 20, 40, 20, 10, 10, 10, 30};
    /**
     * Only 0 to 14 can be stored here, because the constructor's switch throws for any other
     * value; that range also matches the fifteen entries of weights, so type can index it.
     */
    public final int type;
    /**
     * True only for types 10, 11 and 13, whose descriptions place the card in a judgment area to
     * resolve in a later judgment phase; every other valid type sets false.
     */
    public final boolean delayed;

    public SmartExpressCard(int suit, int rank, int tier, int type, int cost)
    {
        // Card's constructor runs before the switch, so the inherited state is set up before name
        // and description, which are inherited fields, are written below.
        super(suit, rank, tier, cost);

        this.type = type;

        // Every case assigns delayed, and the default throws instead, so the final field is always
        // definitely assigned when the constructor returns, as Java requires; for example type 11
        // gives delayed true and type 5 gives false.
        switch (type)
        {
            case 0:
                name = "决斗";
                description = "出牌阶段，对除你外任意一名角色使用。" +
                        "由目标角色先开始，你和他/她轮流打出一张〔杀〕。〔决斗〕" +
                        "对首先不出〔杀〕的一方造成1点伤害，而另一方视为此伤害的来源。" +
                        "◆使用〔决斗〕有可能让自己受伤，关于来源的解释请参看基本概念章节的“伤害和来源”段落。";
                delayed = false;
                break;
            case 1:
                name = "过河拆桥";
                description = "出牌阶段，对除你外任意一名角色使用。" +
                        "你选择该角色的手牌（随机选择一张）、装备区或判定区里的一张牌，该角色弃置这张牌。" +
                        "◆尽管目标角色判定区里的牌不属于他/她，你依然可以令他/她弃置那张牌。";
                delayed = false;
                break;
            case 2:
                name = "顺手牵羊";
                description = "出牌阶段，对除你以外，与你距离1以内的一名角色使用。" +
                        "你选择并获得该角色的手牌（随机选择）、装备区或判定区里的一张牌。" +
                        "◆使用顺手牵羊时，注意你装备区里的马和目标角色装备区里的马，有关距离的说明参看基本概念章节的“玩家间的距离”段落。";
                delayed = false;
                break;
            case 3:
                name = "万箭齐发";
                description = "出牌阶段，对除你以外的所有角色使用。" +
                        "按行动顺序结算～除非目标角色打出一张〔闪〕，否则该角色受到〔万箭齐发〕对其造成的1点伤害。" +
                        "◆你必须指定除你外的所有角色为目标，然后他们（从你的下家开始）依次选择是否打出〔闪〕。";
                delayed = false;
                break;
            case 4:
                name = "南蛮入侵";
                description = "出牌阶段，对除你以外的所有角色使用。" +
                        "按行动顺序结算～除非目标角色打出一张〔杀〕，否则该角色受到〔南蛮入侵〕对其造成的1点伤害。" +
                        "◆你必须指定除你外的所有角色为目标，然后他们依次（从你的下家开始）选择是否打出〔杀〕。";
                delayed = false;
                break;
            case 5:
                name = "无中生有";
                description = "出牌阶段，对你自己使用，摸两张牌。";
                delayed = false;
                break;
            case 6:
                name = "桃园结义";
                description = "出牌阶段，对所有角色使用。" +
                        "按行动顺序结算～目标角色回复1点体力。" +
                        "◆这张牌会让包括你在内的角色各回复1点体力。";
                delayed = false;
                break;
            case 7:
                name = "五谷丰登";
                description = "出牌阶段，对所有角色使用。" +
                        "你从牌堆亮出等同于现存角色数量的牌，然后按行动顺序结算～目标角色选择并获得其中的一张。" +
                        "◆这张牌会让包括你在内的角色每人各从一定数量的牌里挑选一张加入手牌。";
                delayed = false;
                break;
            case 8:
                name = "借刀杀人";
                description = "出牌阶段，对除你外，装备区里有武器牌的一名角色A使用，A需对你指定的一名角色B使用一张〔杀〕，否则你获得A装备区里的武器。" +
                        "◆A使用〔杀〕时，角色技能和武器技能可以照常发动。";
                delayed = false;
                break;
            case 9:
                name = "无懈可击";
                description = "在目标锦囊生效前，抵消其对一名角色产生的效果。" +
                        "◆〔无懈可击〕是一张可以在其他锦囊开始结算时使用的锦囊，它只能抵消目标锦囊对一名指定角色产生的效果。" +
                        "◆〔无懈可击〕本身也是锦囊，所以也可以被抵消。" +
                        "◆ 特别的，当〔无懈可击〕抵消〔闪电〕的效果后，〔闪电〕不会被弃置，而是继续传递给下家（见〔闪电〕段落）。";
                delayed = false;
                break;
            case 10:
                name = "乐不思蜀";
                description = "出牌阶段，对除你外，任意一名角色使用，将〔乐不思蜀〕横置于该角色的判定区里。" +
                        "〔乐不思蜀〕于该角色的判定阶段开始结算，其效果是：该角色进行一次判定，除非判定结果为红桃，否则跳过其出牌阶段。" +
                        "◆若判定结果为红桃则没有事发生。";
                delayed = true;
                break;
            case 11:
                name = "闪电";
                description = "出牌阶段，对你使用，将〔闪电〕横置于你的判定区里。" +
                        "〔闪电〕于你的下个判定阶段开始结算，其效果是：目标角色进行一次判定，若判定结果为黑桃2～9的牌，则〔闪电〕对该角色造成3点伤害，弃置〔闪电〕。" +
                        "若判定结果不在此范围，将〔闪电〕移动至下家的判定区里。" +
                        "◆〔闪电〕的目标可能会不断的进行改变，直到它生效。若它被抵消，则将它直接移动到下家的判定区里（而不是判定后再移动）。" +
                        "◆〔闪电〕造成的伤害没有来源。";
                delayed = true;
                break;
            case 12:
                name = "铁锁连环";
                description = "连环，出牌阶段使用，选择一至两个角色，分别横置或重置这些角色。（被横置的角色处于【连环状态】）。" +
                        "重铸，出牌阶段，你可以从手里弃掉这张牌，然后摸一张牌。";
                delayed = false;
                break;
            case 13:
                name = "兵粮寸断";
                description = "出牌阶段，对除你以外，与你距离为1以内的角色使用（横置于该角色的判定区内）" +
                        "若其判定的结果不为梅花，则跳过该角色的摸牌阶段。";
                delayed = true;
                break;
            case 14:
                name = "火攻";
                description = "出牌阶段，对任一有手牌的角色使用。" +
                        "目标角色展示一张手牌，若你弃置一张与之相同花色的手牌，则你对目标角色造成一点火焰伤害。";
                delayed = false;
                break;
            // A type such as -1 or 15 stops construction with IllegalArgumentException, so no
            // instance can carry a type outside the bounds of weights.
            default:
                throw new IllegalArgumentException("the SmartExpress id is invalid!");
        }
    }

    @Override
    public final Card copy()
    {
        // The copy takes its name, description and delayed from the switch again rather than from
        // this object, so any later change to this card's inherited name or description is not
        // carried over.
        return new SmartExpressCard(suit, rank,tier,type, cost);
    }
}
