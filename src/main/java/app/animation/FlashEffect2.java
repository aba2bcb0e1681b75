/*
 * Wraps a fixed sprite sheet in SpriteEffect; if the sheet cannot load, the stack trace is printed
 * and null goes to the base.
 */
package app.animation;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class FlashEffect2 extends SpriteEffect {
    public FlashEffect2() {
        super(sheet());
    }
    private static final SpriteSheet sheet() {
        try {
            return new SpriteSheet(2130837704, 5, 8, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
