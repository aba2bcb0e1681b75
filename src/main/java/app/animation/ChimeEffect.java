/*
 * Plays a single fixed sprite sheet through SpriteEffect; a load failure prints the stack trace
 * and passes null to the base.
 */
package app.animation;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class ChimeEffect extends SpriteEffect {
    public ChimeEffect() {
        super(sheet());
    }
    private static final SpriteSheet sheet() {
        try {
            return new SpriteSheet(2130837699, 16, 1, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
