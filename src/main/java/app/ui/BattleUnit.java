/*
 * A BaseCard that only forwards its config id, hp and max hp to BaseCard.
 */
package app.ui;

/**
 * 战斗单位
 */
public final class BattleUnit extends BaseCard {

    public BattleUnit(int configId, int hp, int maxHp) {
        super(configId, hp, maxHp);
    }
}
