/*
 * Hands one fixed sprite sheet to SpriteEffect; a load error prints the stack trace and leaves the
 * base with a null sheet.
 */
package app.animation;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class RippleEffect extends SpriteEffect {
    public RippleEffect() {
        super(sheet());
    }
    private static final SpriteSheet sheet() {
        try {
            return new SpriteSheet(2130837657, 5, 3, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
