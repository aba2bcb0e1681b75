/*
 * Panel for browsing generals by tier, with three tabs above a frame. showCategory fills a
 * five-column grid with one tier's generals, sorts them by kingdom, and marks each one priced or
 * disabled by unlock state. A tab passed to onChildInserted clears the shop's general selection
 * and switches category. The grid is a GeneralSelectListener, which forwards its items to the
 * shop.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

import app.game.GameState;
import app.util.ObjectList;
import game.card.General;

final class GeneralPanel extends WidgetContainer
{
	final ShopScreen2 shop;

	TabButton tabStandard, tabRare, tabSpecial;

	WidgetContainer generalGrid;
	
	/**
	 * Holds the tab last passed to showCategory. onChildInserted ignores a tab equal to it, so the
	 * same tier is not rebuilt.
	 */
	TabButton selectedTab;

	public GeneralPanel(ShopScreen2 screen, Container parent)
	{
		super(parent);
		this.shop = screen;
		final ImageWidget panelFrame = this.frame = new ImageWidget(null, 2130837593);
		panelFrame.setEnabled(false);
		panelFrame.moveTo(115, 33);
		addChild(panelFrame);
		
		TabButton tb2 = this.tabStandard = new TabButton(null, ItemSprites.spriteAq);
		// Tabs are chained left to right, starting 3 units inside the frame and sitting just above
		// its top edge.
		tb2.moveTo(panelFrame.x + 3, panelFrame.y - tb2.height);
		addChild(tb2);
		tb2 = this.tabRare = new TabButton(null, ItemSprites.spriteAs);
		tb2.moveTo(this.tabStandard.right, this.tabStandard.y);
		addChild(tb2);
		tb2 = this.tabSpecial = new TabButton(null, ItemSprites.spriteAr);
		tb2.moveTo(this.tabRare.right, this.tabRare.y);
		addChild(tb2);
		
		// The grid is created after the frame and tabs, because showCategory reads frame's
		// position.
		this.generalGrid = new GeneralSelectListener(this);
		addChild(this.generalGrid);
		
		this.showCategory(0, this.tabStandard);
	}
	
	/**
	 * tag picks the tier: 0 gives tier 1, 1 gives tier 3, and 2 gives tier 2. Any other tag leaves
	 * the grid empty.
	 */
	private final void showCategory(int tag, TabButton tab)
	{
		if (this.selectedTab != null) this.selectedTab.setChecked(false);
		this.selectedTab = tab;
		this.selectedTab.setChecked(true);
		this.generalGrid.clear();
		ObjectList list = new ObjectList();
		
		General[] tactics;
		int i;
		switch (tag)
		{
			case 0:
			{
				tactics = GameState.tactics;
				
				for (i = 0; i < tactics.length; ++i)
				{
					General tacticCard = tactics[i];
					if (tacticCard.tier == 1) list.add(tacticCard);
				}

				break;
			}
			case 1:
			{
				tactics = GameState.tactics;

				for (i = 0; i < tactics.length; ++i)
				{
					General tacticCard = tactics[i];
					if (tacticCard.tier == 3) list.add(tacticCard);
				}
				
				break;
			}
			case 2:
			{
				tactics = GameState.tactics;

				for (i = 0; i < tactics.length; ++i)
				{
					General tacticCard = tactics[i];
					if (tacticCard.tier == 2) list.add(tacticCard);
				}
				
				break;
			}
		}
		
		//bubble sort by kingdom
		for (int end = list.size; end >= 0; --end)
		{
			// Each pass moves larger kingdoms toward the end and stops after a pass with no swap.
			// It swaps only on strictly greater, so generals of the same kingdom keep their filter
			// order.
			boolean equal = true;
			
			for (i = 1; i < end; ++i)
			{
				General e1 = (General)list.get(i - 1);
				General e2 = (General)list.get(i);
				if (e1.kingdom > e2.kingdom)
				{
					list.set(e2, i - 1);
					list.set(e1, i);
					equal = false;
				}
			}
			
			if (equal)
				break;
		}
		
		General general;
		GeneralItem item;
		
		int count = list.size;
		for (i = 0; i < count; ++i)
		{
			general = (General)list.get(i);
			item = new GeneralItem(general);
			
			// An already unlocked general is shown disabled with no price, and the others show
			// their cost.
			if (GameState.skillState.unlocked[general.generalId])
			{
				item.setEnabled(false);
			}
			else
			{
				item.setLabel("金币" + general.cost);
			}
			
			// The cell comes from the grid's current child count: 5 columns one item wide from
			// frame.x + 1, and rows item.height + 16 apart from frame.y + 20. tag is reused here
			// as x. For example, count 6 lands in column 1, row 1.
			int childCount = this.generalGrid.getChildCount();
			tag = item.width * (childCount % 5) + this.frame.x + 1;
			int h = item.height + 16;
			childCount /= 5;
			int ih = this.frame.y + 20 + childCount * h;
			item.moveTo(tag, ih);
			this.generalGrid.addChild(item);
		}
	}
	
	@Override
	protected final void onChildInserted(Widget child, int i)
	{
		super.onChildInserted(child, i);
		
		if (child == this.tabStandard)
		{
			// The shop's general selection is cleared before the grid is rebuilt, so no picked
			// item is left pointing at a removed widget.
			if (this.selectedTab != child)
			{
				this.shop.selectGeneral((GeneralItem)null);
				this.showCategory(0, this.tabStandard);
			}
		}
		else
		if (child == this.tabSpecial)
		{
			if (this.selectedTab != child)
			{
				this.shop.selectGeneral((GeneralItem)null);
				this.showCategory(2, this.tabSpecial);
			}
		}
		else
		{
			if (child == this.tabRare && this.selectedTab != child)
			{
				this.shop.selectGeneral((GeneralItem)null);
				this.showCategory(1, this.tabRare);
			}
		}
	}
	
	/**
	 * The frame image is assigned in the constructor. Its x and y anchor both the tabs and every
	 * grid cell.
	 */
	ImageWidget frame;

}
