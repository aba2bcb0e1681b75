/*
 * Holds LoadoutScene's cards and keeps at most one selected. When a card is reported through
 * onChildInserted, the previous selection is cleared and the reported card's flag is toggled, so
 * reporting the same card twice deselects it. Every child must be a HighlightedCard because of the
 * cast.
 */
package app.ui;

import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class SlotSelector extends WidgetContainer {
	final LoadoutScene owner;
	HighlightedCard selected2;
	
	SlotSelector(LoadoutScene owner){
		super(null);
		this.owner = owner;
	}
	
	@Override
	protected void onChildInserted( Widget child, int dupCount ) {
		super.onChildInserted(child, dupCount);
		if(selected2!=null&&selected2!=child)
			selected2.selected = false;
		selected2 = (HighlightedCard) child;
		selected2.selected = !selected2.selected;
	}
	
}
