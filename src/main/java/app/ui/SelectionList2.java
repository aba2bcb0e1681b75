/*
 * Grid container for CardItem2 entries that keeps at most one of them selected and reports it to
 * its TeamSelectPanel owner.
 */
package app.ui;

import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class SelectionList2 extends WidgetContainer {

	public SelectionList2(TeamSelectPanel panel) {
		super(null);
		this.owner = panel;
	}

	// lays the items out in rows of five
	@Override
	public final void addChild(Widget child) {
		int index = getChildCount();
		// The grid slot comes from the current child count: index 7, with 60 by 80 items, is
		// column 2, row 1, at (235, 116).
		child.moveTo(113 + (child.width + 1) * (index % 5), (child.height + 3) * (index / 5) + 33);
		super.addChild(child);
	}

	@Override
	protected final void onChildInserted(Widget child, int index) {
		super.onChildInserted(child, index);
		if (owner.selectedItem != null && owner.selectedItem != child)
			owner.selectedItem.selected5 = false;
		CardItem2 item = (CardItem2) child;
		// Tapping the selected item again clears the owner's selection.
		item.selected5 = !item.selected5;
		if (item.selected5)
			owner.selectedItem = item;
		else
			owner.selectedItem = null;
	}

	final TeamSelectPanel owner;
}
