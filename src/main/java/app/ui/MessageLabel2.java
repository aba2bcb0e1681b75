/*
 * A list entry that draws one line of text over the message sprite, showing frame 0 and one text
 * colour when enabled and frame 1 and another when disabled.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.GameUtils;
import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;

public final class MessageLabel2 extends IndexedSprite {
    private TextStyle textStyle = TextStyle.forSize(12);
    private String text;

    public MessageLabel2(Container container, String str) {
        super(container, ItemSprites.messageSprite);
        // Only the first wrapped line is kept, wrapped to the sprite width minus 50; if wrapping
        // yields nothing, the raw string is shown.
        String[] wrapTextByLines = GameUtils.wrapTextByLines(str, this.width - 50, this.textStyle);
        if (wrapTextByLines != null && wrapTextByLines.length > 0) {
            this.text = wrapTextByLines[0];
        } else {
            this.text = str;
        }
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        super.draw(canvas, paint);
        if (this.enabled) {
            paint.setColor(-7829368);
        } else {
            paint.setColor(-657931);
        }
        paint.setTextSize(this.textStyle.getTextSize());
        // Subtracting ascent puts the text's top 6 pixels below the sprite's top, 20 pixels in.
        canvas.drawText(this.text, this.x + 20, this.y + 6 - paint.ascent(), paint);
    }

    @Override
    public final void setEnabled(boolean z) {
        super.setEnabled(z);
        if (!z) {
            setIndex(1);
        } else {
            setIndex(0);
        }
    }
}
