/*
 * On/off status label whose text and colours follow enabled3: green with white text when on, grey
 * with light grey text when off. setEnabled2 changes the flag and the text together, and drawing
 * uses whichever was set last.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

public final class ToggleLabel extends Widget {
	
	private static TextStyle font = TextStyle.forSize(12);
	
	public boolean enabled3;
	private int textX, textY;
	private String label;
	
	public ToggleLabel(Container container) {
		super(container);
		// Must run before the width is measured, because label is null until this call sets it.
		this.setEnabled2(false);
		// The size is fixed here from the off text, with 6 px padding on each side; later label
		// changes do not resize it.
		this.width = font.measureWidth(label) + 12;
		this.height = font.getTextSize() + 12;
	}
	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (enabled3) {
			paint.setColor(0xFF007817);
        	canvas.drawRect(x, y, right, bottom, paint);
        	paint.setColor(0xFFFFFFFF);
		}
		else {
			paint.setColor(0xFF424242);
        	canvas.drawRect(x, y, right, bottom, paint);
        	paint.setColor(0xFFA9A9A9);
		}
        paint.setTextSize(font.getTextSize());
        canvas.drawText(label, textX, textY, paint);
	}
	@Override
	public final void moveTo(int x, int y) {
		super.moveTo(x, y);
		this.textX = x + 6;
		// Converts the 6 px top inset into a baseline by subtracting the font ascent.
		this.textY = y + 6 - (int)font.getAscent();
	}
	
	public final void setEnabled2(boolean value) {
		this.enabled3 = value;
		if (value) {
			label = "随机位置已开启";
		}
		else {
			label = "随机位置已关闭";
		}
	}
}
