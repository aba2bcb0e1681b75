/*
 * Draws one line of white size-12 text centred over the popup_bg1 bitmap. The widget takes the
 * bitmap's size and is created disabled. draw uses the text position that moveTo last cached, so
 * moveTo must run before the text lands in place.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

/**
 * 带背景图的文字标签
 * 
 */
final class LabelButton extends Widget {

    final TileBoard owner;

    String text;

    TextStyle font;

    int textX;

    int textY;

    public LabelButton(TileBoard owner, Container parent, String text) {
        super(parent);
        this.owner = owner;

        this.setEnabled(false);
        this.text = text;
        this.font = TextStyle.forSize(12);

        Bitmap bitmap = BitmapCache.getBitmap(R.drawable.popup_bg1);
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // 绘制背景
        Bitmap bitmap = BitmapCache.getBitmap(R.drawable.popup_bg1);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x, y, paint);
        }

        // 绘制文字
        paint.setColor(Color.WHITE);
        paint.setTextSize(this.font.getTextSize());
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, textX, textY, paint);
    }

    @Override
    public void moveTo(int left, int top) {
        super.moveTo(left, top);

        // Subtraction binds before the shift, so this is half the free width: width 100 and a text
        // 60 px wide give left + 20. textY centres a box of the text size, then subtracts the
        // ascent to reach the baseline.
        this.textX = left + (width - font.measureWidth(text) >> 1);
        this.textY = top + (height - font.getTextSize() >> 1)
                - (int) font.getAscent();
    }
}
