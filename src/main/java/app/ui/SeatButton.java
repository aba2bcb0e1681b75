/*
 * Sprite-sheet button that keeps its RoomScreen and counts touches up to 5 pixels beyond its
 * bounds on each side as hits.
 */
package app.ui;

import app.util.GameUtils;
import com.rentenix.manager.Container;
import com.rentenix.manager.SpriteSheet;

final class SeatButton extends IndexedSprite {
	final RoomScreen room;
	
	SeatButton(RoomScreen room, Container parent, SpriteSheet sprite) {
		super(parent, sprite);
		this.room = room;
	}
	
	@Override
	public final boolean hitTest(int x, int y) {
		return GameUtils.inRect(super.x - 5, super.y - 5, super.width + 10, super.height + 10, x, y);
	}
}
