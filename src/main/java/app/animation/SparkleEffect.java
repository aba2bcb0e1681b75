/*
 * Feeds one fixed sprite sheet to SpriteEffect for playback; a load failure prints its trace and
 * supplies null.
 */
package app.animation;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class SparkleEffect extends SpriteEffect {
    public SparkleEffect() {
        super(sheet());
    }
    private static final SpriteSheet sheet() {
        try {
            return new SpriteSheet(2130837596, 22, 1, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
