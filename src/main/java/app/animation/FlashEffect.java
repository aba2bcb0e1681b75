package app.animation;
import com.rentenix.sanguokill.md.R;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class FlashEffect extends SpriteEffect {

	public FlashEffect() {
		super(buildSprite());
	}

	/**
	 * A failed load yields null, and the effect then finishes at once and stays invisible.
	 */
	private static final SpriteSheet buildSprite() {
		SpriteSheet sprite = null;
		try {
			sprite = new SpriteSheet(R.drawable.jiaxuedonghua, 5, 3, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sprite;
	}
}
