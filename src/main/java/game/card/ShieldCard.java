/*
 * Builds an equipment card whose name and description come from shieldType 0 to 3, passing suit,
 * rank, tier and cost to Card. An unknown type throws. copy() rebuilds the card from its stored
 * fields.
 */
package game.card;

public final class ShieldCard extends Card {
    public static final int[] costs = {80, 80, 80, 30};
    public final int shieldType;
    public ShieldCard(int suit, int rank, int tier, int shieldType, int cost) {
        super(suit, rank, tier, cost);
        this.shieldType = shieldType;
        switch (this.shieldType) {
            case 0:
                this.name = "八卦阵";
                this.description = "每当你需要使用（或打出）一张〔闪〕时，你可以进行一次判定：若结果为红色，则视为你使用（或打出）了一张〔闪〕；若为黑色，则你仍可以从手牌里使用（或打出）。◆由八卦使用或打出的闪，并非从你的手牌中使用或打出。";
                break;
            case 1:
                this.name = "仁王盾";
                this.description = "抵御黑色杀的攻击。";
                break;
            case 2:
                this.name = "藤甲";
                this.description = "锁定技，南蛮入侵、万箭齐发和普通杀对你无效。每次受到火焰伤害时，该伤害＋1。";
                break;
            case 3:
                this.name = "白银狮子";
                this.description = "锁定技，每次你受到伤害时，最多承受1点伤害（防止多余的伤害）；当你失去装备区里的白银狮子时，你回复1点体力值。";
                break;
            // Unlike AttackCard, an out-of-range type stops construction here instead of leaving
            // the text unset.
            default:
                throw new IllegalArgumentException("the Shield id is invalid!");
        }
    }

    @Override
    public final Card copy() {
        // Passing shieldType back in makes the switch set the same name and description on the new
        // card.
        return new ShieldCard(this.suit, this.rank, this.tier, this.shieldType, this.cost);
    }
}
