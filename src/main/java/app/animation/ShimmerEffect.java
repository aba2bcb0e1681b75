/*
 * Plays a single fixed sprite sheet via SpriteEffect; when loading throws, the trace is printed
 * and the base is given null.
 */
package app.animation;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class ShimmerEffect extends SpriteEffect {
    public ShimmerEffect() {
        super(sheet());
    }
    private static final SpriteSheet sheet() {
        try {
            return new SpriteSheet(2130837691, 5, 4, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
