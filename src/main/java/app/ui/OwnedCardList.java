/*
 * Row of the player's owned cards. Each item passed to onChildInserted goes to selectCard with
 * pick false, so a later switchTab keeps that selection.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;

final class OwnedCardList extends CardRow
{
	final ShopScreen2 shop;

	OwnedCardList(ShopScreen2 screen, Container parent, int w)
	{
		super(parent, w, 74, true, 53, 53);
		this.shop = screen;
	}

	@Override
	protected final void onChildInserted(Widget child, int i)
	{
		super.onChildInserted(child, i);
		CardItem item = (CardItem)child;
		this.shop.selectCard(item, false);
	}
}
