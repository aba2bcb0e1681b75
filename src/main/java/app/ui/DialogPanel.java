/*
 * Lists a General's skills as stacked wrapped labels on a translucent dark box, optionally under a
 * title. setWidth sets the width that setContent gives each new label, so it should be called
 * first. setContent computes the height from the labels, and moveTo stacks them with the same
 * 4-pixel margins and gaps that this height assumes.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import com.rentenix.manager.GameView;
import com.rentenix.manager.TextLabel;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import game.card.General;
import game.card.SkillInfo;

public final class DialogPanel extends WidgetContainer {
    public DialogPanel() {
        super(null);
        this.setEnabled(false);
    }

    @Override
	public final void draw(final Canvas canvas, final Paint paint) {
        // Alpha 90 of 255 keeps the scene visible beneath the box.
        paint.setARGB(90, 0, 0, 0);
        canvas.drawRect(this.x, this.y, this.right, this.bottom, paint);
        super.draw(canvas, paint);
    }

    public final void setContent(BattleUnit actor, General g, final String title) {
        this.clear();
        // The 8 covers the 4-pixel top and bottom margins, each child adds its height plus a
        // 4-pixel gap, and the final subtraction drops the gap after the last child. A 16-high
        // title and one 14-high label give 8 + 20 + 18 - 4 = 42.
        this.height = 8;

        if (title != null) {
            final TextLabel text = new TextLabel(null, title, -1, -1, TextStyle.forSize(16));
            this.addChild(text);
            this.height += text.height + 4;
        }

        if (actor != null) {
            SkillInfo[] skills = g.skills;
            for (int i = 0; i < skills.length; ++i) {
                final SkillInfo skill = skills[i];
                // With an actor, only skills matched by one of the actor's flags are listed, and
                // lord skills must also pass BattleAi.canUseAbility for the current game mode.
                boolean include = actor.hasFlagMatching(skill.id, true);
                if (include && skill.lordSkill) {
                    include = BattleAi.canUseAbility(actor, skill.id, GameState.gameMode);
                }
                if (include) {
                    // Labels are 4 narrower than the panel, matching the 2-pixel left inset in
                    // moveTo and leaving the same on the right.
                    final WrappedTextLabel label = new WrappedTextLabel(this.width - 4);
                    label.setItem(skill);
                    this.height += label.height + 4;
                    this.addChild(label);
                }
            }
        }
        else {
            SkillInfo[] skills = g.skills;
            for (int i = 0; i < skills.length; ++i) {
                final WrappedTextLabel label = new WrappedTextLabel(this.width - 4);
                label.setItem(skills[i]);
                this.height += label.height + 4;
                this.addChild(label);
            }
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
            child.moveTo(x1, yy);
            yy += child.height + 4;
        }
    }

    public final void setWidth(final int width) {
        if (width <= 0) {
            // A width of zero or less means two thirds of the design width, so 480 gives 320. The
            // panel is hidden after every resize.
            this.width = GameView.getDesignWidth() * 2 / 3;
        }
        else {
            this.width = width;
        }
        this.setVisible(false);
    }
}
