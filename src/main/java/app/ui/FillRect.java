/*
 * A widget of the size given at construction whose only drawing is a dimmed rectangle from (x, y)
 * to (right, bottom), drawn through GameView.drawDimRect.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;

public final class FillRect extends Widget {

	public FillRect(Container parent, int width, int height) {
		super(parent);
		this.width = width;
		this.height = height;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		GameView.drawDimRect(canvas, x, y, right, bottom);
	}
}
