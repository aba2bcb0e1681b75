/*
 * A sprite whose frame follows its enabled state: frame 0 when enabled, frame 1 when disabled.
 */
package app.ui;

import com.rentenix.manager.Container;
import com.rentenix.manager.SpriteSheet;

public class ToggleOption extends IndexedSprite
{
    public ToggleOption(Container container, SpriteSheet spritesheet)
    {
        super(container, spritesheet);
    }

    @Override
    public final void setEnabled(boolean flag)
    {
        super.setEnabled(flag);
        if(flag)
            setIndex(0);
        else
            setIndex(1);
    }
}
