/*
 * Builds one of four horse cards picked by type, setting a per-type name and a shared description,
 * and forwards suit, rank, tier and cost to Card; copy rebuilds the card from these fields.
 */
package game.card;

public final class DefenceHorse extends Card {

	public static final int[] BONUSES = { 21, 21, 21, 21 };

	public final int type, range;
	
	public DefenceHorse(int suit, int rank, int tier, int type, int range, int bargainCost) {
		super(suit, rank, tier, bargainCost);
		this.type = type;
		this.range = range;
		// Accepted types are 0 to 3, and all four share one description string; any other value
		// throws IllegalArgumentException, so copy only ever rebuilds with a type that already
		// passed this check.
		switch (type) {
		case 0: this.name = "\u7684\u5362"; this.description = "\u5176\u4ed6\u89d2\u8272\u8ba1\u7b97\u4e0e\u4f60\u7684\u8ddd\u79bb\u65f6\uff0c\u59cb\u7ec8\u52a0\u4e00\u3002"; break;
		case 1: this.name = "\u722a\u9ec4\u98de\u7535"; this.description = "\u5176\u4ed6\u89d2\u8272\u8ba1\u7b97\u4e0e\u4f60\u7684\u8ddd\u79bb\u65f6\uff0c\u59cb\u7ec8\u52a0\u4e00\u3002"; break;
		case 2: this.name = "\u7edd\u5f71"; this.description = "\u5176\u4ed6\u89d2\u8272\u8ba1\u7b97\u4e0e\u4f60\u7684\u8ddd\u79bb\u65f6\uff0c\u59cb\u7ec8\u52a0\u4e00\u3002"; break;
		case 3: this.name = "\u9a85\u9a9d"; this.description = "\u5176\u4ed6\u89d2\u8272\u8ba1\u7b97\u4e0e\u4f60\u7684\u8ddd\u79bb\u65f6\uff0c\u59cb\u7ec8\u52a0\u4e00\u3002"; break;
		default: throw new IllegalArgumentException("the DefenceHorse id is invalid!");
		}
	}

	@Override
	public final Card copy() {
		return new DefenceHorse(suit, rank, tier, type, range, cost);
	}
	
}
