/*
 * A titled label drawn over a translucent black rectangle that covers its bounds; it keeps a
 * reference to the settings panel that created it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Container;

final class PanelBackdrop extends TitledLabel {

	PanelBackdrop(SettingsPanel settingspanel, int i, Container container) {
		super(i, container);
		owner = settingspanel;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		paint.setARGB(90, 0, 0, 0);
		canvas.drawRect(x, y, right, bottom, paint);
		super.draw(canvas, paint);
	}

	final SettingsPanel owner;
}
