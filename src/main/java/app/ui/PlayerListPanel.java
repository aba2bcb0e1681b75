/*
 * Panel sized to its background image that lists player entries as Tooltip widgets in a child
 * container, which setPlayers rebuilds.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Rect;
import app.battle.BattleActions;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.WidgetContainer;
import com.rentenix.manager.Widget;

public final class PlayerListPanel extends ModalDialog {
	private Widget background;
	private final WidgetContainer list;
	
	public PlayerListPanel(Container parent, Rect bounds) {
		super(parent, bounds);
		Bitmap bg = BitmapCache.getBitmap(R.drawable.img_wait_part);
		if (bg != null) {
			super.setSize(bg.getWidth(), bg.getHeight());
		}
		super.moveTo(super.x, super.y);
		background = new ImageWidget(null, R.drawable.img_wait_part);
		background.setEnabled(false);
		background.moveTo(super.x, super.y);
		addChild(background);
		list = new PlayerListListener(this, parent);
		addChild(list);
	}
	
	/**
	 * appearances is indexed alongside kinds, and negative kinds are skipped without using a
	 * column, so the layout has no gaps. Up to three entries sit on the upper row 60 pixels apart,
	 * and the rest go below from a start further left: the fourth placed entry lands at x + 11, y
	 * + 113.
	 */
	public final void setPlayers(byte[] appearances, int[] kinds) {
		list.clear();
		int col = 0;
		for (int i = 0; i < kinds.length; i++) {
			int kind = kinds[i];
			if (kind < 0) {
				continue;
			}
			Tooltip tooltip = new Tooltip(null, kind);
			int x;
			int y;
			// Three entries on the first row, the rest on the second
			if (col < 3) {
				x = super.x + 41;
				y = super.y + 34;
				x += col * 60;
			} else {
				x = super.x + 11;
				x += (col - 3) * 60;
				y = super.y + 113;
			}
			tooltip.moveTo(x, y);
			tooltip.setText(BattleActions.getPlayerAt(appearances[i]).script.name);
			list.addChild(tooltip);
			col++;
		}
	}
}
