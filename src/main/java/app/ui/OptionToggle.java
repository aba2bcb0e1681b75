/*
 * Pairs two CheckBoxes over a background image and, through onChildInserted, keeps one of them
 * checked, the left one at the start. Choosing the unchecked box checks it, clears the other and
 * tells the listener; choosing the box that is already checked does nothing.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

public final class OptionToggle extends WidgetContainer {

	public OptionToggle(Container parent) {
		super(parent);
		background = new ImageWidget(null, R.drawable.lianjiefangshixuanze);
		background.setEnabled(false);
		addChild(background);
		// The container takes its size from the background image.
		width = background.width;
		height = background.height;

		optionLeft = new CheckBox(30, 30);
		addChild(optionLeft);
		optionLeft.checked = true;

		optionRight = new CheckBox(30, 30);
		addChild(optionRight);
	}

	@Override
	public final void moveTo(int x, int y) {
		// Children are placed relative to the new origin, with the boxes 107 and 252 px to the
		// right and 5 px down.
		super.moveTo(x, y);
		background.moveTo(x, y);
		optionLeft.moveTo(x + 107, y + 5);
		optionRight.moveTo(x + 252, y + 5);
	}

	@Override
	protected final void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);
		if (child == optionLeft) {
			if (!optionLeft.checked) {
				optionLeft.checked = true;
				optionRight.checked = false;
				// listener may be null; when present it is called with true.
				if (listener != null)
					listener.onToggleChanged(optionLeft, optionLeft.checked);
			}
		} else if (child == optionRight)
			if (!optionRight.checked) {
				optionRight.checked = true;
				optionLeft.checked = false;
				if (listener != null)
					listener.onToggleChanged(optionRight, optionRight.checked);
			}
	}

	ImageWidget background;
	CheckBox optionLeft, optionRight;
	ToggleListener listener;
}
