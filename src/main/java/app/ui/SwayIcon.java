/*
 * Lucky-sign pot icon that, on each animate frame, shifts its y position by the next entry of a
 * 12-step offset table. The table sums to zero, so the icon sways and returns to its starting
 * height after every full cycle.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;

final class SwayIcon extends ImageWidget {

	int[] offsets = new int[] { -1, -2, -3, -3, -2, -1, 1, 2, 3, 3, 2, 1 };

	int	index;

	final HeroInfoPanel	p;

	SwayIcon(HeroInfoPanel b, Container p) {
		super(p, R.drawable.qiantong);

		this.p = b;
	}

	@Override
	public final void animate(long elapsedTime, boolean paused, boolean bottom, float ratio) {
		// Wrapping before the read keeps index inside the table; the first frame uses offset -1.
		if (index >= offsets.length)
			index = 0;

		super.y += offsets[index];

		index++;
	}
}
