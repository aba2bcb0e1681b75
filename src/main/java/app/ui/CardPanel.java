/*
 * Grid of buyable card items for the shop. Each item passed to onChildInserted has its flashing
 * flag toggled and is handed to selectCard as a shop-panel pick.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class CardPanel extends WidgetContainer
{
	final ShopScreen2 shop;
	
	public CardPanel(ShopScreen2 uiParent, Container parent)
	{
		super(parent);
		this.shop = uiParent;
	}
	
	@Override
	public final void addChild(Widget child)
	{
		// Six columns from x 123 and y 13, spaced width+7 apart and height+5 apart. For example,
		// count 7 lands in column 1, row 1.
		int count = this.getChildCount();
		int w = 7 + child.width;
		int x = 123 + w * (count % 6);
		int h = 5 + child.height;
		int y = 13 + h * (count / 6);
		
		child.moveTo(x, y);
		super.addChild(child);
	}
	
	@Override
	protected final void onChildInserted(Widget child, int i)
	{
		super.onChildInserted(child, i);
		CardItem item = (CardItem)child;
		item.flashing = !item.flashing;
		this.shop.selectCard(item, true);
	}
}
