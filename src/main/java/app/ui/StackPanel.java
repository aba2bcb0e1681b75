/*
 * Panel 100 pixels wide with a translucent black background that stacks its children downward each
 * time it is moved.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

// 纵向排列子控件的面板
public final class StackPanel extends WidgetContainer {
	public StackPanel() {
		super(null);

		this.width = 100;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		{
			// Alpha 0x5a keeps the background see-through.
			paint.setARGB(0x5a, 0x00, 0x00, 0x00);
			canvas.drawRect(this.x, this.y, this.right, this.bottom, paint);
		}
		
		super.draw(canvas, paint);
	}

	@Override
	public final void moveTo(int x, int y) {
		// Children are positioned only here, 2 pixels in and 4 pixels apart, so ones added after
		// the last moveTo stay put until it is called again; the panel's height is not changed.
		super.moveTo(x, y);

		x += 2;
		final int count = getChildCount();
		y += 4;
		for (int i = 0; i < count; ++i) {
			final Widget child = getChild(i);
			child.moveTo(x, y);
			y += child.height + 4;
		}
	}
}
