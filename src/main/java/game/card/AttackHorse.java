/*
 * Builds one of three horse cards picked by type, which fixes its name and description, while
 * suit, rank, tier and cost go straight to Card; copy rebuilds an equal card from the stored
 * fields.
 */
package game.card;

public final class AttackHorse extends Card {

	public static final int[] THRESHOLDS = { 20, 20, 20 };

	public final int type, range;
	
	public AttackHorse(int suit, int rank, int tier, int type, int range, int bargainCost) {
		super(suit, rank, tier, bargainCost);
		this.type = type;
		this.range = range;
		// Types 0 to 2 differ only in name and share one description string, and any other type
		// throws IllegalArgumentException.
		switch (type) {
		case 0: this.name = "\u7d2b\u9a8d"; this.description = "\u4f60\u8ba1\u7b97\u4e0e\u5176\u4ed6\u89d2\u8272\u7684\u8ddd\u79bb\u65f6\uff0c\u59cb\u7ec8\u51cf\u4e00\u3002"; break;
		case 1: this.name = "\u8d64\u5154"; this.description = "\u4f60\u8ba1\u7b97\u4e0e\u5176\u4ed6\u89d2\u8272\u7684\u8ddd\u79bb\u65f6\uff0c\u59cb\u7ec8\u51cf\u4e00\u3002"; break;
		case 2: this.name = "\u5927\u5b9b"; this.description = "\u4f60\u8ba1\u7b97\u4e0e\u5176\u4ed6\u89d2\u8272\u7684\u8ddd\u79bb\u65f6\uff0c\u59cb\u7ec8\u51cf\u4e00\u3002"; break;
		default: throw new IllegalArgumentException("the AttackHorse id is invalid!");
		}
	}

	@Override
	public final Card copy() {
		return new AttackHorse(suit, rank, tier, type, range, cost);
	}
	
}
