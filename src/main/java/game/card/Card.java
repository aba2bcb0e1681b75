/*
 * Holds the state every card shares and builds its display titles from suit, rank and name,
 * caching each title on first request. Subclasses set name and description and implement copy.
 */
package game.card;

public abstract class Card {

	public static final String[] SUITS = { "\u65b9\u5757", "\u6885\u82b1", "\u7ea2\u6843", "\u9ed1\u6843" };

	public static final String[] RANKS = { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10",
			"J", "Q", "K" };

	public String name;

	public String description;

	protected String fullTitle;

	protected String shortTitle;

	/** 花色。 */
	public int suit;

	/** 点数。 */
	public int rank;

	/** 阶层。 */
	public int tier;

	public int cost;
	
	/** 是否锁定。 */
	public boolean locked;
	
	public Card(int suit, int rank, int tier, int bargainCost) {
		this.suit = suit;
		this.rank = rank;
		this.tier = tier;
		this.cost = bargainCost;
		this.locked = false;
	}

	public abstract Card copy();
	
	/** 带括号的标题，首次调用后缓存。 */
	public final String getFullTitle() {
		// The title is built once and then reused, so calling lock later does not change the
		// cached text. Unlocked cards index SUITS and RANKS directly, so suit must be 0 to 3 and
		// rank 0 to 12, where rank 10 gives J.
		if (fullTitle == null) {
			if (locked) {
				fullTitle = "\u3010\u9501\u5b9a\u724c " + name + "\u3011";
			} else {
				fullTitle = "\u3010" + SUITS[suit] + RANKS[rank] + "\u7684" + name + "\u3011";
			}
		}
		return fullTitle;
	}
	
	/** 不带括号的标题，首次调用后缓存。 */
	public final String getShortTitle() {
		if (shortTitle == null) {
			if (locked) {
				shortTitle = "\u9501\u5b9a\u724c " + name;
			} else {
				shortTitle = SUITS[suit] + RANKS[rank] + "\u7684" + name;
			}
		}
		return shortTitle;
	}
	
	public final void lock() {
		locked = true;
		suit = -1;
		rank = -1;
	}
	
}
