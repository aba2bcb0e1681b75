package app.slots;

import com.rentenix.database.GameDbHelper;

/**
 * The tactic and extreme cards (奇策卡, 极限卡) the player holds, per index of
 * GameState.generals, and the tactic cards used in the current match.
 */
public final class Inventory {

	/** Cards held per index (scoreCardTable). */
	public int[] counts = new int[24];
	/** Cards bought per index (buyScoreCardTable). */
	public int[] bought = new int[24];

	// Uses in the current match, one counter per pair of tactic card ids (0/6, 1/7, ...).
	public int basicCount;
	public int horseCount;
	public int forbidCount;
	public int threeCount;
	public int frenzyCount;
	public int escapeCount;
	public int rescueCount;
	public int eyeCount;
	public int otherCount;

	/** One more card held, saved at once. */
	public final void markOwned(int index) {
		++this.counts[index];
		GameDbHelper.getInstance().addScoreCard(index);
	}

	/** A one-shot card was used up, saved at once. */
	public final void discard(int index) {
		if (this.counts[index] > 0) {
			--this.counts[index];
		}
		GameDbHelper.getInstance().decrementScoreCard(index);
	}

	/** Clears the uses counted in a match. */
	public final void reset() {
		this.basicCount = 0;
		this.horseCount = 0;
		this.forbidCount = 0;
		this.threeCount = 0;
		this.frenzyCount = 0;
		this.escapeCount = 0;
		this.rescueCount = 0;
		this.eyeCount = 0;
		this.otherCount = 0;
	}

	/**
	 * Whether the tactic card may still be used in this match: each pair of ids shares one
	 * counter, which may not reach the card's usesPerTurn (its limit per match).
	 */
	public final boolean canUse(game.card.TacticCard card) {
		int used;
		switch (card.cardId) {
		case 0:
		case 6:
			used = this.basicCount;
			break;
		case 1:
		case 7:
			used = this.horseCount;
			break;
		case 2:
		case 8:
			used = this.forbidCount;
			break;
		case 3:
		case 9:
			used = this.threeCount;
			break;
		case 4:
		case 10:
			used = this.frenzyCount;
			break;
		case 5:
		case 11:
			used = this.escapeCount;
			break;
		case 12:
		case 13:
			used = this.rescueCount;
			break;
		case 14:
			used = this.eyeCount;
			break;
		default:
			used = this.otherCount;
			break;
		}
		return used < card.usesPerTurn;
	}
}
