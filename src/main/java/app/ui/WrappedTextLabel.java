/*
 * Renders a skill as its name followed by its description wrapped to the widget width. The first
 * description line shares the name's row to its right, and later lines go below. wrapText measures
 * characters with a shared size-14 TextStyle, splits the description greedily and sets the height.
 * moveTo then computes the three text origins that draw uses, and it must run after wrapText for
 * the name offset to be correct.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.ObjectList;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;
import game.card.SkillInfo;

public final class WrappedTextLabel extends Widget {
    /**
     * Scratch list shared by all instances: wrapText clears and refills it, so its contents mean
     * something only within one call.
     */
    private static final ObjectList lineBuffer = new ObjectList();
    private static TextStyle font;

    static {
        WrappedTextLabel.font = TextStyle.forSize(14);
    }
    protected String text;
    protected int textWidth;
    protected String firstLine;
    protected String[] extraLines;
    protected final int primaryColor;
    /**
     * Text origins: row 0 for the name, row 1 for the first description line, and row 2 for the
     * first extra line, with later lines following at lineHeight steps.
     */
    private int[][] coords;
    protected final int secondaryColor;
    private static final int lineHeight;

    static {
        // Line pitch is the text size plus about a fifth of it as spacing; for size 14 that is 14
        // + 2 + 1 = 17.
        lineHeight = WrappedTextLabel.font.getTextSize() + (WrappedTextLabel.font.getTextSize() - 1) / 5 + 1;
    }

    public WrappedTextLabel(final int width) {
        super(null);
        this.setEnabled(false);
        this.width = width;
        this.primaryColor = -8094;
        this.secondaryColor = -1;
        this.coords = new int[3][2];
    }

    @Override
	public final void draw(final Canvas canvas, final Paint paint) {
        paint.setTextSize(WrappedTextLabel.font.getTextSize());
        paint.setColor(this.primaryColor);
        canvas.drawText(this.text, this.coords[0][0], this.coords[0][1], paint);
        paint.setColor(this.secondaryColor);
        canvas.drawText(this.firstLine, this.coords[1][0], this.coords[1][1], paint);
        if (this.extraLines != null) {
            int y = this.coords[2][1];
            for (int i = 0; i < this.extraLines.length; ++i) {
                canvas.drawText(this.extraLines[i], this.coords[2][0], y, paint);
                y += WrappedTextLabel.lineHeight;
            }
        }
    }

    public final void setItem(final SkillInfo item) {
        this.wrapText(item.name, item.description);
    }

    public final void wrapText(final String txt, final String str) {
        this.text = txt;
        this.textWidth = WrappedTextLabel.font.measureWidth(txt);
        // The first line shares its row with the title, so it is narrower
        final int limit1 = this.width - this.textWidth - 10;
        int limit2 = this.width;
        final TextStyle style = WrappedTextLabel.font;
        WrappedTextLabel.lineBuffer.clear();
        final int length = str.length();
        // Characters are measured one at a time, so line widths are sums of single-character
        // widths.
        final String[] array = new String[length];
        for (int k = 0; k < array.length; ++k) {
            array[k] = str.substring(k, k + 1);
        }
        int i = 0;
        int index = 0;
        int n = 0;
        int lineCount = 1;
        // After a break the current character is measured again as the start of the next line
        while (i < length) {
            // A line breaks before the character that pushes the running width past its limit:
            // limit1 for the first line and limit2 after. With limit1 at 130 and characters 14
            // wide, nine fit (126) and the tenth starts line two.
            n += style.measureWidth(array[i]);
            if (i != array.length - 1) {
                if (lineCount == 1 && n > limit1) {
                    WrappedTextLabel.lineBuffer.add(str.substring(index, i));
                    n = 0;
                    ++lineCount;
                    index = i;
                    continue;
                }
                if (n > limit2) {
                    WrappedTextLabel.lineBuffer.add(str.substring(index, i));
                    n = 0;
                    ++lineCount;
                    index = i;
                    continue;
                }
                ++i;
                continue;
            }
            // On the last character, an overflow backs i up by one so the final two characters
            // move to the new line together. If the last character fits, the rest of the string is
            // emitted and the loop ends.
            if (lineCount == 1 && n > limit1) {
                --i;
                WrappedTextLabel.lineBuffer.add(str.substring(index, i));
                n = 0;
                ++lineCount;
                index = i;
                continue;
            }
            if (n <= limit2) {
                WrappedTextLabel.lineBuffer.add(str.substring(index, length));
                break;
            }
            --i;
            WrappedTextLabel.lineBuffer.add(str.substring(index, i));
            n = 0;
            ++lineCount;
            index = i;
        }
        this.firstLine = (String)WrappedTextLabel.lineBuffer.get(0);
        if (WrappedTextLabel.lineBuffer.size > 1) {
            this.extraLines = new String[WrappedTextLabel.lineBuffer.size - 1];
            for (int k = 0; k < this.extraLines.length; ++k) {
                this.extraLines[k] = (String)WrappedTextLabel.lineBuffer.get(k + 1);
            }
        }
        else {
            this.extraLines = null;
        }
        // Height is one text row plus a full lineHeight per extra line, minus the spacing after
        // the last line. For size 14 and two extra lines that is 14 + 34 - 3 = 45.
        this.height = WrappedTextLabel.font.getTextSize();
        if (this.extraLines != null) {
            this.height += this.extraLines.length * WrappedTextLabel.lineHeight;
            this.height -= (WrappedTextLabel.font.getTextSize() - 1) / 5 + 1;
        }
    }

    @Override
	public final void moveTo(final int x, final int y) {
        super.moveTo(x, y);
        this.coords[0][0] = x;
        // Baselines are y minus the font ascent, so a negative ascent moves the baseline down and
        // keeps the top of the text near y.
        this.coords[0][1] = y - (int)WrappedTextLabel.font.getAscent();
        // The first description line starts 10 pixels after the name, the same 10 subtracted when
        // computing limit1.
        this.coords[1][0] = this.textWidth + x + 10;
        this.coords[1][1] = y - (int)WrappedTextLabel.font.getAscent();
        this.coords[2][0] = x;
        this.coords[2][1] = WrappedTextLabel.lineHeight + y - (int)WrappedTextLabel.font.getAscent();
    }
}
