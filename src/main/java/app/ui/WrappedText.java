/*
 * Shows an icon of one of three types at the top left, with wrapped text beside it starting 61
 * pixels in (the 51-wide icon plus a 10-pixel gap). setText splits the text into lines no wider
 * than width - 61 and sets height, and moveTo stores the icon and text origins in layout; draw
 * reads both. Lines beyond those that fit beside the 74-pixel icon are kept apart and make the
 * widget taller.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.ObjectList;
import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;
import game.card.JixianCard;
import game.card.TacticCard;

public final class WrappedText extends Widget {

	/**
	 * Every instance shares this buffer and each setText clears it, so the lines are copied into
	 * arrays before setText returns.
	 */
	private static final ObjectList lineBuffer = new ObjectList();
	
	private static TextStyle font = TextStyle.forSize(14);
	/**
	 * At size 14 this is 14 + 13 / 5 + 1 = 17.
	 */
	private static final int lineHeight = font.getTextSize() + (font.getTextSize() - 1) / 5 + 1;
	
	protected int iconId;
	protected int iconType;
	protected String title;
	protected String[] firstLines, secondLines;
	/**
	 * The number of lines that fit beside the icon: 74 / 14 = 5 at size 14.
	 */
	protected int maxLines;
		
	private int[][] layout;
	
	private JixianCard activeIcon = null;
	private TacticCard activeGlyph = null;
    
    protected final int backColor, textColor;
	
	public WrappedText(int paragraphWidth, Container parent) {
		super(parent);
		
		setEnabled(false);
		
		width = paragraphWidth;
		
		backColor = 0xffffe062;
		textColor = 0xffe0e0e0;
		
		layout = new int[3][2];
	}
	
	/**
	 * The two width limits are equal, so every line may be width - 61 wide, and a character that
	 * overflows starts the next line, as in TitledLabel. The first maxLines lines go to firstLines
	 * and the rest to secondLines. With overflow, height becomes lineHeight times the line count
	 * plus one, so 7 lines split 5 + 2 and give 17 * 8 = 136. Otherwise height stays 74 +
	 * lineHeight. Empty data leaves firstLines empty.
	 */
	public final void setText(int artId, int kind, String title, String data) {
		this.iconId = artId;
		this.iconType = kind;
		this.title = title;
		
		height = 74 + lineHeight;
		
		maxLines = 74 / font.getTextSize();
		
		final int width1 = width - 51 - 5 * 2;
		final int line1Max = maxLines;
		final int width2 = width - 51 - 5 * 2;
		
		TextStyle f = font;
		ObjectList lines = lineBuffer;
		lines.clear();

		final int cnt = data.length();
		int currLine = 1;
		int width = 0, ls = 0;

		String[] chars = new String[cnt];	
	    for (int i = 0; i < chars.length; ++ i) {
	        chars[i] = data.substring(i, i + 1);
	    }

	    // After a line break the current character is measured again
	    // on the new line, so the index only advances without a break.
		int i = 0;
		while (i < cnt) {
		    width += f.measureWidth(chars[i]);
			
			if (i != chars.length - 1) {
	            // Take care of the long words
	            // by breaking them up into smaller chunks.
	            if (currLine <= line1Max &&
	                    width > width1) {
	                width = 0;
	                lines.add(data.substring(ls, i));
	                currLine += 1;
	                ls = i;
	            } else if (width > width2) {
	                width = 0;
	                lines.add(data.substring(ls, i));
	                currLine += 1;
	                ls = i;
	            } else {
	                ++ i;
	            }
		    }
			else {
		        if (currLine <= maxLines &&
		                width > width1) {
		            i -= 1;
		            width = 0;
		            lines.add(data.substring(ls, i));
		            currLine += 1;
		            ls = i;
		        } else if (width > width2) {
		            i -= 1;
		            width = 0;
		            lines.add(data.substring(ls, i));
		            currLine += 1;
		            ls = i;
		        } else {
		            lines.add(data.substring(ls,cnt));
		            break;
		        }
		    }
		}
		
		if (lines.size > maxLines)
		{
			firstLines = new String[maxLines];
			for (int j = 0; j < firstLines.length; ++ j)
				firstLines[j] = (String) lines.get(j);
			
			secondLines = new String[lines.size - maxLines];
			for (int j = 0; j < secondLines.length; ++ j)
				secondLines[j] = (String) lines.get(maxLines + j);
		}
		else
		{
			firstLines = new String[lines.size];
			for (int j = 0; j < lines.size; ++ j)
				firstLines[j] = (String) lines.get(j);
			
			secondLines = null;
		}
		
		if (secondLines != null)
			height = lineHeight * (firstLines.length + secondLines.length) + lineHeight;
	}
	
	@Override
	public final void draw(Canvas device, Paint brush) {
		
		// Type 0 draws an item sprite, 1 draws an accessory from a JixianCard built from iconId,
		// and 2 draws armor from a TacticCard; any other value draws no icon. The card object is
		// built anew on each draw and the field is cleared afterwards.
		switch (iconType) {
			case 0:
				ItemSprites.drawItem(iconId, layout[0][0], layout[0][1], device, brush);
				break;
			case 1:
				activeIcon = new JixianCard(iconId);
				ItemSprites.drawAccessory(activeIcon, layout[0][0], layout[0][1], device, brush);
				activeIcon = null;
				break;
			case 2:								
				activeGlyph = new TacticCard(iconId);
				ItemSprites.drawArmor(activeGlyph, layout[0][0], layout[0][1], device, brush);
				activeGlyph = null;
				break;
			default:
				break;
		}
		
		brush.setTextSize(font.getTextSize()); 
		
		brush.setColor(textColor);
		brush.setTextSize(font.getTextSize());
		
		if (firstLines != null)
		{
			for (int i = 0, line = layout[1][1]; i < firstLines.length; ++ i)
			{
				device.drawText(firstLines[i], layout[1][0], line, brush);
				line += lineHeight;
			}
		}

		if (secondLines != null)
		{
			// The overflow lines continue directly below the first block, at the same x beside the
			// icon column.
			for (int i = 0, line = layout[1][1] + lineHeight * firstLines.length; i < secondLines.length; ++ i)
			{
				device.drawText(secondLines[i], layout[1][0], line, brush);
				line += lineHeight;
			}
		}
	}

	@Override
	public final void moveTo(int left, int top) {
		super.moveTo(left, top);
		
		layout[0][0] = left;
		layout[0][1] = top - (int) font.getAscent();
		// The text starts 61 pixels right of the left edge and 10 pixels below the icon's baseline
		// offset.
		layout[1][0] = left + 51 + 5 * 2;
		layout[1][1] = top - (int) font.getAscent() + 5 * 2;
		layout[2][0] = left;
		layout[2][1] = top + 74 + lineHeight - (int) font.getAscent() + 5 * 2;
	}
}
