/*
 * Small disabled label drawn as a black box with yellow text, sized to the text plus 16 px of
 * width and 8 px of height.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

public final class MessageTag extends Widget {
	
	private String text;
	private static TextStyle font = TextStyle.forSize(14);
	private int textX, textY;
	
	public MessageTag(String text) {
		super(null);
		setEnabled(false);
		this.text = text;
		this.width = font.measureWidth(text) + 16;
		this.height = font.getTextSize() + 8;
	}
	@Override
	public final void draw(Canvas canvas, Paint paint) {
		paint.setColor(Color.BLACK);
		canvas.drawRect(x, y, right, bottom, paint);
		paint.setColor(0xFFFFE062);
		paint.setTextSize(font.getTextSize());
		canvas.drawText(text, textX, textY, paint);
	}
	
	@Override
	public final void moveTo(int x, int y) {
		super.moveTo(x, y);
		// The text is inset 9 px from the left edge of the box.
		this.textX = x + 9;
		// Converts the 4 px top inset into a baseline by subtracting the font ascent.
		this.textY = y + 4 - (int)font.getAscent();
	}
}
