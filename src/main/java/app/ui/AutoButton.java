/*
 * Auto-play toggle sprite whose touch area extends 5 pixels past every edge; BattleScreen sets its
 * frame index to 1 while auto-play is on and 0 otherwise.
 */
package app.ui;

import app.util.GameUtils;

import com.rentenix.manager.Container;
import com.rentenix.manager.SpriteSheet;

final class AutoButton extends IndexedSprite {
	final BattleScreen screen;

	AutoButton(BattleScreen screen, Container owner, SpriteSheet animation) {
		super(owner, animation);
		this.screen = screen;
	}

	@Override
	public final boolean hitTest(int x, int y) {
		return GameUtils.inRect(this.x - 5, this.y - 5, width + 10,
				height + 10, x, y);
	}
}
