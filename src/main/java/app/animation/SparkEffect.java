/*
 * Plays the frames of one sprite sheet once through SpriteEffect; an IOException leaves the sheet
 * null, so the effect ends unseen on its first update.
 */
package app.animation;
import com.rentenix.sanguokill.md.R;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class SparkEffect extends SpriteEffect {

	public SparkEffect() {
		super(buildSprite());
	}

	private static final SpriteSheet buildSprite() {
		SpriteSheet sprite = null;
		try {
			sprite = new SpriteSheet(R.drawable.jinengdonghua, 5, 4);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sprite;
	}
}
