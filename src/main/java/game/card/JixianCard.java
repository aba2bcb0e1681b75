/*
 * Turns a card id from 0 to 7 into a fixed name, description, phase and count, passing kind 0 to
 * BaseCard2. Every valid id gets phase 5. Any other id throws IllegalArgumentException, so no card
 * with an unknown id can be built.
 */
package game.card;

public final class JixianCard extends BaseCard2 {
    public final int cardId;
    /**
     * Ranges from 1 to 3 across the eight ids: 2 for ids 0, 1, 2 and 5, 3 for ids 3 and 4, and 1
     * for ids 6 and 7.
     */
    public final int count;

    public JixianCard(int cardId) {
        super(0);
        this.cardId = cardId;
        // count is final, so every case must assign it exactly once, and the throwing default is
        // what lets this compile. Example: id 3 gives phase 5 and count 3.
        switch (cardId) {
            case 0 -> {
                this.cardName = "黑暗";
                this.description = "本局内其他玩家的手牌数不显示(开局使用,使用后消失)";
                this.phase = 5;
                this.count = 2;
            }
            case 1 -> {
                this.cardName = "死斗";
                this.description = "本局内所有在决斗时失败的角色立即濒死(开局使用,使用后消失)";
                this.phase = 5;
                this.count = 2;
            }
            case 2 -> {
                this.cardName = "背水";
                this.description = "本局内所有角色，在仅剩一血时，出杀命中其它角色可令其立即濒死(开局使用,使用后消失)";
                this.phase = 5;
                this.count = 2;
            }
            case 3 -> {
                this.cardName = "绝境";
                this.description = "本局内所有角色出牌阶段无法使用【桃】(开局使用,使用后消失)";
                this.phase = 5;
                this.count = 3;
            }
            case 4 -> {
                this.cardName = "破绽";
                this.description = "本局内所有角色，在出【杀】被其它角色【闪】之后，在下一回合到来之前，无法使用【闪】(开局使用,使用后消失)";
                this.phase = 5;
                this.count = 3;
            }
            case 5 -> {
                this.cardName = "天择";
                this.description = "本局内所有角色，回合开始时扣两点血或恢复满生命值(两血以下不扣)，各50%概率，无视【白银狮子】(开局使用,使用后消失)";
                this.phase = 5;
                this.count = 2;
            }
            case 6 -> {
                this.cardName = "八门";
                this.description = "本局开始时，所有角色已处于【铁锁连环】状态(开局使用,使用后消失)";
                this.phase = 5;
                this.count = 1;
            }
            case 7 -> {
                this.cardName = "顺劈";
                this.description = "本局内所有角色，在【杀】成功后可以再出一次【杀】(开局使用,使用后消失)";
                this.phase = 5;
                this.count = 1;
            }
            default -> throw new IllegalArgumentException("invalid jixian card id");
        }
    }
}
