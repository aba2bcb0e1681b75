/*
 * Description box for the selected card: draws a translucent black rectangle (alpha 90) over its
 * bounds, then the TitledLabel contents on top.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.Container;

final class DimOverlay extends TitledLabel {
    final BattlePanel panel;
    DimOverlay(BattlePanel parent, int width, Container container) {
    	super(width, container);
    	this.panel = parent;
    }
    @Override
    public final void draw(Canvas canvas, Paint paint) {
        paint.setARGB(90, 0, 0, 0);
        canvas.drawRect(x, y, right, bottom, paint);
        super.draw(canvas, paint);
    }
}
