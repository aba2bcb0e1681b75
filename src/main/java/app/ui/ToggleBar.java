/*
 * Shows a fixed header image with two check boxes placed 115 and 252 px in from its left edge, and
 * keeps at most one of the boxes checked. The left box starts checked.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.WidgetContainer;
import com.rentenix.manager.Widget;

public final class ToggleBar extends WidgetContainer {
	/**
	 * A display-only header; the bar takes its size from this image, so it is added and measured
	 * before the boxes.
	 */
	ImageWidget headerButton = new ImageWidget(null,
			R.drawable.zhifufangshixuanze);
	CheckBox leftToggle;
	CheckBox rightToggle;

	public ToggleBar(Container parent) {
		super(parent);
		headerButton.setEnabled(false);
		addChild(headerButton);
		width = headerButton.width;
		height = headerButton.height;
		leftToggle = new CheckBox(30, 30);
		addChild(leftToggle);
		leftToggle.checked = true;
		rightToggle = new CheckBox(30, 30);
		addChild(rightToggle);
	}

	public void moveTo(int posX, int posY) {
		super.moveTo(posX, posY);
		headerButton.moveTo(posX, posY);
		leftToggle.moveTo(posX + 115, posY + 5);
		rightToggle.moveTo(posX + 252, posY + 5);
	}

	protected void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);
		if (child == leftToggle) {
			// Tapping a box flips it and clears the other one, so tapping the box that is already
			// checked leaves neither checked.
			leftToggle.checked = !leftToggle.checked;
			rightToggle.checked = false;
		} else if (child == rightToggle) {
			rightToggle.checked = !rightToggle.checked;
			leftToggle.checked = false;
		}
	}
}
