package game.slots;

import app.game.GameState;

/**
 * The tip shown under a card's title when its tile is tapped in the route tree (TileBoard), by
 * GameState.generals index. Each tip is the card's own description.
 */
public final class Tips {
	public static final String[] texts = new String[GameState.generals.length];

	static {
		for (int i = 0; i < texts.length; i++) {
			texts[i] = GameState.generals[i].description;
		}
	}

	private Tips() {
	}
}
