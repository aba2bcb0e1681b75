/*
 * Builds an equipment card whose typeId, from 0 to 10, chooses the name and rule text set by the
 * constructor's switch; any other typeId throws after the superclass constructor has already run.
 */
package game.card;

public final class Weapon extends Card {

	/**
	 * Holds 11 values, matching the count of typeIds the constructor accepts.
	 */
	public static final int[] VALUES = {30, 30, 20, 30, 30, 30, 30, 30, 30, 20, 30};

	public final int range;
	public final int typeId;

	/**
	 * 武器
	 */
	public Weapon(int suit, int rank, int color, int typeId, int range,
			int cost) {
		super(suit, rank, color, cost);

		this.typeId = typeId;
		// range is stored as given, with no check on its value.
		this.range = range;
		switch(typeId) {
		case 0:
			name = "诸葛连弩";
			description = "出牌阶段，你可以使用任意张【杀】。";
			break;
		case 1:
			name = "青釭剑";
			description = "锁定技，每当你使用【杀】攻击一名角色时，无视该角色的防具。";
			break;
		case 2:
			name = "雌雄双剑";
			description = "你使用【杀】，指定了一名异性角色为目标后，在【杀】结算前，你可以令对方选" +
					"择一项：自己弃一张手牌或者让你从牌堆摸一张牌。";
			break;
		case 3:
			name = "贯石斧";
			description = "目标角色使用【闪】抵消你使用【杀】的效果时，你可以弃两张牌，则【杀】依然" +
					"造成伤害。";
			break;
		case 4:
			name = "青龙偃月";
			description = "当你使用的【杀】被【闪】抵消时，你可以立即对相同的目标再使用一张【杀】，直" +
					"到【杀】生效或你不愿意出了为止。";
			break;
		case 5:
			name = "丈八蛇矛";
			description = "当你需要使用（或打出）一张【杀】时，你可以将两张手牌当一张【杀】使用（或打出）。";
			break;
		case 6:
			name = "方天画戟";
			description = "当你使用的【杀】是你的最后一张手牌时，你可以为这张【杀】指定至多三名目标角色，然后按行动顺序结算之。";
			break;
		case 7:
			name = "麒麟弓";
			description = "你使用【杀】对目标角色造成伤害时，你可以将其装备区里的一匹马弃置。";
			break;
		case 8:
			name = "寒冰剑";
			description = "当你使用【杀】造成伤害时,你可以防止此次伤害,改为弃置该目标角色的两张牌。";
			break;
		case 9:
			name = "古锭刀";
			description = "锁定技，当你使用的【杀】造成伤害时，若指定目标没有手牌，则该伤害+1。";
			break;
		case 10:
			name = "朱雀羽扇";
			description = "你可以将你的任一普通【杀】当作具火焰伤害的【杀】来使用。";
			break;
		default:
			throw new IllegalArgumentException("the Weapon id is invalid!");
		}
	}

	/**
	 * 复制此牌
	 *
	 * @return Card
	 */
	@Override
	public final Card copy() {
		// Rebuilds through the constructor with the same fields, so name and description are set
		// again by the switch rather than copied.
		return new Weapon(this.suit, this.rank, this.tier,
						  this.typeId, this.range, this.cost);
	}
}
