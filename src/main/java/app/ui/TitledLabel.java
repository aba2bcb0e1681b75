/*
 * Draws a label and, on the same line, a value that wraps: the value's first line fits the space
 * beside the label and later lines use the full width beneath. setLabelAndValue splits the text
 * and sets height. moveTo then stores the baseline positions in layout using labelWidth, so it
 * must follow any label change for the value to line up. draw only reads those positions.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.ObjectList;
import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

public class TitledLabel extends Widget {

	/**
	 * Every instance shares this buffer and each call clears it, so the lines are copied out
	 * before setLabelAndValue returns.
	 */
	private static final ObjectList lineBuffer = new ObjectList();
	
	private static TextStyle font = TextStyle.forSize(12);
	/**
	 * The row pitch for wrapped lines: at size 12 it is 12 + 11 / 5 + 1 = 15.
	 */
	private static final int lineHeight = font.getTextSize() + (font.getTextSize() - 1) / 5 + 1;
	
	protected String label;
    protected String value;
	
	protected int labelWidth;
	
	protected int labelColor;
	protected int valueColor;
	
	protected String[] extraLines;
	
	/**
	 * Baseline origins: [0] for the label, [1] for the first value line and [2] for the first
	 * extra line.
	 */
	private int[][] layout;
	
	private boolean shaded;
	
	public TitledLabel(int paragraphWidth, Container parent) {
		super(parent);
		
		setEnabled(false);
		
	    width = paragraphWidth;
		
	    labelColor = 0xffffa800;
	    valueColor = 0xffffffff;
	    
	    layout = new int[3][2];
	    
	    shaded = false;
	}
	
	@Override
	public void draw(Canvas device, Paint brush) {
		if (shaded == true)
		{
			brush.setARGB(90, 0, 0, 0);
			device.drawRect(x, y, right, bottom, brush);
		}

		brush.setTextSize(font.getTextSize()); 
		
		brush.setColor(labelColor);
		device.drawText(label, layout[0][0], layout[0][1], brush);
		
		brush.setColor(valueColor);
		device.drawText(value, layout[1][0], layout[1][1], brush);
		
		
		if (extraLines != null)
		{
			for (int i = 0, line = 0 + layout[2][1]; i < extraLines.length; ++ i)
			{
				device.drawText(extraLines[i], 0 + layout[2][0], line, brush);
				line += lineHeight;
			}
		}
	}
	
	/**
	 * The first line may be width minus the label and a 10-pixel gap, and later lines the whole
	 * width. Each character is measured in turn; once the running width passes the limit, the text
	 * before that character becomes a line and the character starts the next. An empty value gives
	 * one empty line. Height is one font size plus lineHeight per extra line, so a two-line value
	 * is 12 + 15 = 27.
	 */
	public final void setLabelAndValue(String aLabel, String aValue) {
		
		label = aLabel;
		
		labelWidth = font.measureWidth(label);
		
		final int width1 = width - labelWidth - 5 * 2;
		final int width2 = width;
		
		TextStyle f = font;
		ObjectList lines = lineBuffer;
		lines.clear();

		final int cnt = aValue.length();
		int currLine = 1;
		int width = 0, ls = 0;
	    
	    String[] chars = new String[cnt];	
	    for (int i = 0; i < chars.length; ++ i) {
	        chars[i] = aValue.substring(i, i + 1);
	    }

	    // After a line break the current character is measured again
	    // on the new line, so the index only advances without a break.
		int i = 0;
		while (i < cnt) {
		    width += f.measureWidth(chars[i]);
			
			if (i != chars.length - 1) {
	            // Take care of the long words
	            // by breaking them up into smaller chunks.
	            if (currLine == 1 &&
	                    width > width1) {
	                lines.add(aValue.substring(ls, i));
	                width = 0;
	                currLine += 1;
	                ls = i;
	            } else if (width > width2) {
	                lines.add(aValue.substring(ls, i));
	                width = 0;
	                currLine += 1;
	                ls = i;
	            } else {
	                ++ i;
	            }
		    }
			else {
		        // If the last character overflows, the index steps back one, so the final two
		        // characters start the new line, which the loop then emits whole.
		        if (currLine == 1 &&
		                width > width1) {
		            i -= 1;
		            lines.add(aValue.substring(ls, i));
		            width = 0;
		            currLine += 1;
		            ls = i;
		        } else if (width > width2) {
		            i -= 1;
		            lines.add(aValue.substring(ls, i));
		            width = 0;
		            currLine += 1;
		            ls = i;
		        } else {
		            lines.add(aValue.substring(ls,cnt));
		            break;
		        }
		    }
		}
		
		if (lines.size == 0)
			lines.add(aValue);
		value = (String) lines.get(0);
		
		if (lines.size > 1)
		{
			extraLines = new String[lines.size - 1];
			for (int j = 0; j < extraLines.length; ++ j)
				extraLines[j] = (String) lines.get(j + 1);
		}
		else
		{
			extraLines = null;
		}
		
		height = font.getTextSize();
		if (extraLines != null)
			height += extraLines.length * lineHeight;
	}
	
	@Override
	public final void moveTo(int left, int top) {
		super.moveTo(left, top);
		
		layout[0][0] = left;
		layout[0][1] = top - (int) font.getAscent();
		layout[1][0] = left + labelWidth + 5 * 2;
		layout[1][1] = top - (int) font.getAscent();
		layout[2][0] = left;
		layout[2][1] = top + lineHeight - (int) font.getAscent();
	}
}
