/*
 * A 51 by 74 card widget that draws the sprite for its kind, or the sprite for -1 as an empty
 * slot, and can add a pulsing tint and a caption box. The pulse advances once per draw call, so
 * its speed follows the drawing rate. setText wraps a caption and turns on the box; without
 * setText no text is drawn.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.GameUtils;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

public class Tooltip extends Widget { 
	private static final TextStyle font = TextStyle.forSize(12);
	
	public int kind;

	public boolean filled;
	public boolean flashing, flashEnabled;
	public boolean showEmpty;
	
	public int red, green, blue, alpha5;
	
	boolean alphaRising;
	
	String[] lines;
	
	int boxLeft, boxTop, boxRight, boxBottom;
	int textX, textY;
	
	boolean hasText;
	
	public Tooltip(Container parent, int id) {
		super(parent);
		
		width = 51;
		height = 74;
		
		kind = id;
		filled = true;
		
		flashing = false;
		flashEnabled = false;
		
		showEmpty = true;
		
		red = 255;
		green = 255;
		blue = 0;
		
		alpha5 = 0;
		
		alphaRising = true;
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint) {
		
		// A filled card that is disabled is dimmed over its whole rectangle, and an unfilled card
		// shows the empty-slot sprite only when showEmpty is set.
		if (filled)
		{
			ItemSprites.drawItem(kind, x, y, canvas, paint);
			if (!enabled)
			{
				GameView.drawDimRect(canvas, x, y, right, bottom);
			}
		}
		else if (showEmpty == true)
		{
			ItemSprites.drawItem(-1, x, y, canvas, paint);
		}

		// The tint needs both flashing and flashEnabled. Alpha climbs by 10 to a cap of 128, then
		// falls by 10 to a floor of 63: 0, 10, ..., 120, 128, 118, ..., 68, 63. alpha5 is kept
		// between flashes, so a new flash resumes where the last one stopped.
		if (flashing && flashEnabled)
		{
			if (alphaRising == true)
			{
				alpha5 += 10;
				if (alpha5 > 128)
				{
					alpha5 = 128;
					alphaRising = false;
				}
			}
			else
			{
				alpha5 -= 10;
				if (alpha5 < 63)
				{
					alpha5 = 63;
					alphaRising = true;
				}
			}
			
			paint.setARGB(alpha5, red, green, blue);
			canvas.drawRect(x, y, right, bottom, paint);
		}
		
		if (hasText)
			drawTextBox(canvas, paint);
	}
	
	/**
	 * Uses the same bottom-anchored caption layout as MessageBubble, except that the box starts
	 * one pixel in from the left edge.
	 */
	public final void setText(String text) {
		lines = GameUtils.wrapTextByLines(text, width - 2, font);
		
		boxLeft = 1;
		boxRight = width;
		boxTop = height - lines.length * (font.getTextSize() + 1);
		boxBottom = height;
		
		textX = 1;
		textY = boxTop - (int) font.getAscent();
		
		hasText = true;
	}
	
	public final void drawTextBox(Canvas canvas, Paint paint) {
		GameView.drawDimRect(canvas, x + boxLeft, y + boxTop,
			x + boxRight, y + boxBottom);
		
		int font_size = font.getTextSize();
		int line_height = font_size + 1;

		paint.setColor(0xffffffff);
		paint.setTextSize(font_size);
		
		for (int i = 0, line = y + textY; i < lines.length; ++ i)
		{
			canvas.drawText(lines[i], x + textX, line, paint);
			line += line_height;
		}
	}
}
