/*
 * Two-state tab whose sprite frame shows whether it is checked: frame 1 when checked, frame 0
 * otherwise.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.SpriteSheet;

public final class TabButton extends IndexedSprite {
	public TabButton(Container parent, SpriteSheet ss) {
		super(parent, ss);
		// Starts unchecked, so frame 0 shows from construction.
		setChecked(false);
	}

	public final void setChecked(boolean flag) {
		checked = flag;
		if (checked) {
			setIndex(1);
		} else {
			setIndex(0);
		}
	}

	boolean checked;
}
