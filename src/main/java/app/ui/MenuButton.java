/*
 * Image button with a touch area grown by 5 pixels on each side, so a 30-pixel-wide image responds
 * across 40 pixels; BattleScreen opens MainMenuScreen from it.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import app.util.GameUtils;

import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;

final class MenuButton extends ImageWidget {
	final BattleScreen screen;

	MenuButton(BattleScreen screen, Container owner) {
		super(owner, R.drawable.caidanshezhi);
		this.screen = screen;
	}

	@Override
	public final boolean hitTest(int x, int y) {
		return GameUtils.inRect(this.x - 5, this.y - 5, width + 10,
				height + 10, x, y);
	}
}
