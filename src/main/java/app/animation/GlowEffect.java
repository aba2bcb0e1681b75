package app.animation;
import com.rentenix.sanguokill.md.R;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class GlowEffect extends SpriteEffect {

	public GlowEffect() {
		super(buildSprite());
	}

	/**
	 * A failed load yields null, and the effect then finishes at once and stays invisible.
	 */
	private static final SpriteSheet buildSprite() {
		SpriteSheet sprite = null;
		try {
			sprite = new SpriteSheet(R.drawable.tiesuolianhuandonghua, 20, 1, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sprite;
	}
}
