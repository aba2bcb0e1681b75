/*
 * Holds the battle menu's candidate slots and turns each click on a slot into a flip of that
 * slot's showOverlay flag.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class BattleUnitSelector extends WidgetContainer
{

    BattleUnitSelector(BattleMenu menu, Container c) {
        super(c);
        this.menu = menu;
    }

    /** 单选模式下点击即确认 */
    @Override
    public final void onChildInserted(Widget w, int i)
    {
        super.onChildInserted(w, i);
        if (w instanceof SelectableSlot)
        {
            SelectableSlot ad = (SelectableSlot)w;
            // Flipping rather than setting lets a second click undo a pick.
            ad.showOverlay = !ad.showOverlay;
            if (menu.mode == 1) {
            	BattleMenu.confirmSelection();
            }
        }
    }

    final BattleMenu menu;
}
