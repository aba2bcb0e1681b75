/*
 * Highlights at most one BattleUnit among its children and shows that unit's details in the
 * panel's unitInfo. Each call flips the given unit's flag and clears the flag on all others. A
 * second call for the same unit therefore removes the highlight and hides the info.
 */
package app.ui;

import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

final class UnitListView extends WidgetContainer {

    UnitListView(TeamPlacementPanel panel) {
        super(null);
        this.panel = panel;
    }

    @Override
    protected final void onChildInserted(Widget w, int index) {
        super.onChildInserted(w, index);
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            // The cast expects every child to be a BattleUnit.
            BattleUnit unit = (BattleUnit) getChild(i);
            if (unit == w)
            {
                unit.highlighted = !unit.highlighted;
                if (unit.highlighted)
                {
                    panel.unitInfo.setContent(null, unit.data, null);
                    panel.unitInfo.setVisible(true);
                    // The value is a y coordinate: it lines the bottom of unitInfo up with the
                    // bottom of leftButton, at x 5.
                    int x = panel.leftButton.bottom - panel.unitInfo.height;
                    panel.unitInfo.moveTo(5, x);
                }
                else
                {
                    panel.unitInfo.setVisible(false);
                }
                continue;
            }
            unit.highlighted = false;
        } 
    }

    final TeamPlacementPanel panel;
}
