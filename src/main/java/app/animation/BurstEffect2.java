/*
 * Plays one fixed sprite sheet through the SpriteEffect base; if loading throws, the stack trace
 * is printed and the base receives null.
 */
package app.animation;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class BurstEffect2 extends SpriteEffect {
    public BurstEffect2() {
        super(sheet());
    }
    private static final SpriteSheet sheet() {
        try {
            return new SpriteSheet(2130837614, 15, 1, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
