/*
 * Displays one row of yellow text centred over frame 1 of spriteJ. The constructor keeps only the
 * first wrapped line that fits in width minus 50 at size 14. moveTo recomputes where the text
 * goes, and draw paints the sprite and then the text on top of it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.GameUtils;
import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;

public final class MessageLabel extends IndexedSprite {
	private String text;
	private TextStyle font = TextStyle.forSize(14);
	private int textX;
	private int textY;

	public MessageLabel( Container owner, String text ) {
		super(owner, ItemSprites.spriteJ);
		// Any text beyond the first wrapped line is dropped; the full text is kept only when
		// wrapping returns no lines.
		String[] textLines = GameUtils.wrapTextByLines(text, width - 50, font);
		if (textLines != null && textLines.length > 0) {
			this.text = textLines[0];
		} else {
			this.text = text;
		}
		setIndex(1);
	}

	@Override
	public void draw( Canvas canvas, Paint paint ) {
		super.draw(canvas, paint);
		paint.setColor(0xffffe062);// 黄色
		paint.setTextSize(font.getTextSize());
		canvas.drawText(text, textX, textY, paint);
	}

	@Override
	public void moveTo( int newX, int newY ) {
		super.moveTo(newX, newY);
		if (text != null)
			textX = x + (width - font.measureWidth(text) >> 1);
		// The baseline is set 6 pixels below the top, adjusted by the font's ascent.
		textY = (int)(y + 6 - font.getAscent());
	}
	
}
