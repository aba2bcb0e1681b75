/*
 * Builds an attack card whose display name and description are chosen by attackType, passing the
 * other values to the BaseCard constructor. copy() creates a new card from the stored fields, so
 * the same switch picks the text again.
 */
package game.card;

public final class AttackCard extends BaseCard {
    public static final int[] levels = {20, 21, 30};
    public final int attackType;
    public AttackCard(int suit, int rank, int tier, int type, int cost, int attackType) {
        super(suit, rank, tier, type, cost);
        this.attackType = attackType;
        // Only attackType 0, 1 and 2 set text; any other value matches no case and throws nothing,
        // so name and description keep whatever BaseCard gave them.
        switch (this.attackType) {
            case 0:
                this.name = "杀";
                this.description = "出牌时机：出牌阶段。使用目标：除你外，你攻击范围内的一名角色。作用效果：【杀】对目标角色造成1点伤害。";
                break;
            case 1:
                this.name = "雷杀";
                this.description = "出牌时机：出牌阶段。使用目标：除你外，你攻击范围内的一名角色。作用效果：【杀】对目标角色造成1点伤害。这张杀所造成的伤害为雷电伤害。";
                break;
            case 2:
                this.name = "火杀";
                this.description = "出牌时机：出牌阶段。使用目标：除你外，你攻击范围内的一名角色。作用效果：【杀】对目标角色造成1点伤害。这张杀所造成的伤害为火焰伤害。";
                break;
        }
    }

    @Override
    public final Card copy() {
        return new AttackCard(this.suit, this.rank, this.tier, this.type, this.cost, this.attackType);
    }
}
