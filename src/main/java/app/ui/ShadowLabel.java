/*
 * A TitledLabel that first fills its bounds with black at alpha 90 on the shared paint, then draws
 * the label over it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Container;

final class ShadowLabel extends TitledLabel
{
	final CardPickDialog	owner;

	ShadowLabel(CardPickDialog owner, int maxWidth, Container parent)
	{
		super(maxWidth, parent);
		this.owner = owner;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint)
	{
		paint.setARGB(90, 0, 0, 0);
		canvas.drawRect(x, y, right, bottom, paint);
		super.draw(canvas, paint);
	}
}
