package com.rentenix.manager;

/**
 * Objects the engine's widgets share.
 */
final class Globals {

	/**
	 * The sound a widget restarts when it is selected. The game ships no click sound (R has no
	 * raw resource for one), so this one stays silent.
	 */
	static final Click sound = new Click();

	static final class Click {
		final void stop() {
		}

		final void play() {
		}
	}
}
