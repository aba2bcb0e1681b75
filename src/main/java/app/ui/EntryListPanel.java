/*
 * Shows one General's item sprite in a left column with its skills as wrapped labels beside it.
 * setEntries rebuilds the labels and height, and moveTo positions them. draw needs entries to be
 * set, and reset clears it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import game.card.General;
import game.card.SkillInfo;

public final class EntryListPanel extends WidgetContainer {
    protected General entries;

    public EntryListPanel() {
        super(null);
        this.setEnabled(false);
    }

    @Override
	public final void draw(final Canvas canvas, final Paint paint) {
        ItemSprites.drawItemPlain(this.entries.generalId, this.x, this.y + 7, canvas, paint);
        super.draw(canvas, paint);
    }

    public final void setEntries(final General g) {
        this.entries = g;
        this.height = 8;
        this.clear();
        final SkillInfo[] skills = this.entries.skills;
        for (int i = 0; i < skills.length; ++i) {
            // Each label's width leaves 73 pixels of the panel for the sprite column.
            final WrappedTextLabel label = new WrappedTextLabel(this.width - 70 - 3);
            label.setItem(skills[i]);
            this.height += label.height + 4;
            this.addChild(label);
        }
        // The height is raised to 47 before the trailing gap comes off, so even a short list
        // leaves the panel at least 43 high.
        if (this.height < 47) {
            this.height = 47;
        }
        this.height -= 4;
    }

    @Override
	public final void moveTo(final int x, final int y) {
        super.moveTo(x, y);
        int yy = y + 4;
        final int x1 = x + 2;
        for (int count = this.getChildCount(), n = 0; n < count; ++n) {
            final Widget child = this.getChild(n);
            // Labels start 83 right of the panel's x: the 2-pixel inset, 71 for the sprite and a
            // 10-pixel gap.
            child.moveTo(x1 + 71 + 10, yy);
            yy += child.height + 4;
        }
    }

    public final void reset() {
        this.width = 290;
        this.entries = null;
        this.setVisible(false);
    }
}
