/*
 * Image widget using the fanhui drawable that keeps its RoomScreen and accepts touches up to 5
 * pixels outside its bounds on every side.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import app.util.GameUtils;
import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;

final class BackButton extends ImageWidget {
	final RoomScreen room;
	
	BackButton(RoomScreen room, Container parent) {
		super(parent, R.drawable.fanhui);
		this.room = room;
	}
	
	@Override
	public final boolean hitTest(int x, int y) {
		return GameUtils.inRect(super.x - 5, super.y - 5, super.width + 10, super.height + 10, x, y);
	}
}
