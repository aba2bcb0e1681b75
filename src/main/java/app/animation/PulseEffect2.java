/*
 * Drives one fixed sprite sheet through SpriteEffect; if construction throws, the stack trace is
 * printed and null is passed on.
 */
package app.animation;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class PulseEffect2 extends SpriteEffect {
    public PulseEffect2() {
        super(sheet());
    }
    private static final SpriteSheet sheet() {
        try {
            return new SpriteSheet(2130837646, 29, 1, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
