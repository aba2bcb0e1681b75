/*
 * Grid container for general items. Each item passed to onChildInserted is forwarded to the shop's
 * selectGeneral through the panel's shop reference.
 */
package app.ui;

import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class GeneralSelectListener extends WidgetContainer
{
	final GeneralPanel panel;
	
	GeneralSelectListener(GeneralPanel panel)
	{
		super(null);
		this.panel = panel;
	}
	
	@Override
	protected final void onChildInserted(Widget child, int i)
	{
		super.onChildInserted(child, i);
		GeneralItem item = (GeneralItem)child;
		panel.shop.selectGeneral(item);
	}
}
