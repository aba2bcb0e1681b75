/*
 * Shows a 51 by 74 card image with a dimmed caption box along its bottom edge and a check mark
 * above it. When its movement ends, it hands itself to the card bar of GameState.popupAd. setText
 * must run before the first draw, because draw walks the wrapped lines that setText stores.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import app.util.GameUtils;
import com.rentenix.manager.GameView;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

public final class MessageBubble extends Widget {
	
	private static final TextStyle font = TextStyle.forSize(12);
	
	public MessageBubble(int id, boolean checked) {
		super(null);
		
		width = 51;
		height = 74;
		
		iconId = id;
		toggled = checked;
	}
	
	@Override
	public final void animate (long currTime, boolean exactDrawn, boolean swapAb, float easeOut)
	{
		super.animate(currTime, exactDrawn, swapAb, easeOut);

        // This is checked after super.animate has updated the motion. While not moving, the bubble
        // removes itself from that bar and passes itself to selectOption with -1.
        if (moving == false)
        {
            SelectionScene castCheck = GameState.popupAd.cardBar;
            castCheck.removeChild(this);
            castCheck.selectOption(-1, this);
		}
	}	
	
	@Override
	public final void draw(Canvas canvas, Paint brush) {		
		ItemSprites.drawItem(iconId, x, y, canvas, brush);
		
		GameView.drawDimRect(canvas, x + boxLeft, y + boxTop,
		    x + boxRight, y + boxBottom);

        brush.setColor(0xffffffff);
        int font_size = font.getTextSize();
        brush.setTextSize(font_size);
        int line_height = font_size + 1;
		
		for (int i = 0, line = y + textY; i < lines.length; ++i)
		{
		    canvas.drawText(lines[i], x + textX, line, brush);
			line += line_height;
		}
		
		// Frame 0 of the check icons marks a toggled bubble and frame 1 an untoggled one, drawn 21
		// pixels above the top.
		if (toggled == true)
			ItemSprites.checkIcons.drawFrame(0, x + 5, y - 21, canvas, brush);
		else
			ItemSprites.checkIcons.drawFrame(1, x + 5, y - 21, canvas, brush);
	}
	
	int iconId;	
	boolean toggled;
	
	String[] lines;
	int boxLeft, boxTop, boxRight, boxBottom;
	int textX, textY;
	
	/**
	 * The box grows up from the bottom by one font size plus one pixel per line. Three lines at
	 * size 12 put boxTop at 74 - 39 = 35, and the first baseline sits below that by the font
	 * ascent.
	 */
	public final void setText(String text) {
		lines = GameUtils.wrapTextByLines(text, width - 2, font);
		
		boxLeft = 0;
		boxRight = width;
		boxTop = height - lines.length * (font.getTextSize() + 1);
		boxBottom = height;
		
		textX = 1;
		textY = boxTop - (int) font.getAscent();
	}
}
