/*
 * Row of card tooltips driven by slot events. onInsert puts a new tooltip at the front of the row,
 * and onRemove adds one through addChild.
 */
package app.ui;

import app.slots.SlotListener;
import com.rentenix.manager.Container;

public final class CardChoiceList extends CardRow implements SlotListener
{
	public CardChoiceList(Container parent, int w)
	{
		super(parent, w, 74, false, 34, 53);

		this.resetMargins();
	}

	@Override
	public final void onInsert(int itemId)
	{
		//新加的卡
		synchronized (this)
		{	
			// Under the lock, the row is re-spaced by one step. The new tooltip is placed one step
			// left of x + scrollOffset and inserted at index 0.
			int w = this.computeStep(1);
			this.applySpacing(false, w);
			Tooltip tooltip = new Tooltip(null, itemId);
			tooltip.filled = true;
			tooltip.flashEnabled = this.itemFlashEnabled;
			tooltip.moveTo(this.x + this.scrollOffset - w, this.y + this.marginTop);
			super.insertChild(tooltip, 0);
		}
	}

	@Override
	public final void onRemove(int itemId)
	{
		this.addChild(new Tooltip(null, itemId));
	}
}
