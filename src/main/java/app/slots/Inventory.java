package app.slots;

import com.rentenix.database.GameDbHelper;

/**
 * The tactic and extreme cards (奇策卡, 极限卡) the player holds, per index of
 * GameState.generals. The uses in a match are counted on each seat's BattleUnitState.
 */
public final class Inventory {

	/** Cards held per index (scoreCardTable). */
	public int[] counts = new int[24];
	/** Cards bought per index (buyScoreCardTable). */
	public int[] bought = new int[24];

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
}
