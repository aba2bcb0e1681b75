package app.slots;

/**
 * Which generals the player owns, by general id (buyGeneralTable; tier-0 generals are always
 * owned).
 */
public final class GeneralFlags {

	public boolean[] unlocked = new boolean[48];

	/** Whether any general of the given tier (1 天罡, 2 特别, 3 地煞) is owned. */
	public final boolean isPurchased(int tier) {
		for (int i = 0; i < this.unlocked.length && i < app.game.GameState.tactics.length; ++i) {
			if (this.unlocked[i] && app.game.GameState.tactics[i].tier == tier) {
				return true;
			}
		}
		return false;
	}
}
