/*
 * Horizontal slider that maps the knob's left edge linearly from minX..maxX onto
 * minValue..maxValue and reports changes to one OffsetListener along with its id. minX and maxX
 * are set only in moveTo, so the slider must be positioned before values are set or read. Drags
 * move the knob freely, and release snaps it to the position of the truncated value.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.Widget;

public final class Slider extends Widget
{
	private int							listenerId;
	private OffsetListener				listener;
	private int							barX;
	private int							barY;
	private int							knobX;
	private int							knobY;
	private int							minX;
	private int							maxX;
	private int							minValue;
	private int							maxValue;
	int									trackImageId;
	int									knobImageId;

	public Slider(Container parent, int trackImageId)
	{
		super(parent);
		this.trackImageId = trackImageId;
		this.knobImageId = R.drawable.huadonganniu;
		{
			Bitmap bmp = BitmapCache.getBitmap(trackImageId);
			if (bmp != null)
			{
				this.width = bmp.getWidth();
			}
		}
		{
			Bitmap bmp = BitmapCache.getBitmap(R.drawable.huadonganniu);
			if (bmp != null)
			{
				this.height = bmp.getHeight() + 2;
			}
		}
		minValue = 0;
		maxValue = 100;
	}

	private void clampKnob()
	{
		if (knobX < minX)
		{
			knobX = minX;
		}
		else if (knobX > maxX)
		{
			knobX = maxX;
		}
	}

	public final int getValue()
	{
		// For example, minX 105, maxX 275 and knobX 190 over a 0 to 100 range: 85 / 170 = 0.5
		// gives 50, and the int cast truncates.
		float diff = knobX - minX;
		float rt = diff / (maxX - minX);
		return (minValue + ((int)((maxValue - minValue) * rt)));
	}

	public final void setValue(int value)
	{
		if (value < minValue)
		{
			value = minValue;
		}
		else if (value > maxValue)
		{
			value = maxValue;
		}
		// With the same bounds, a clamped value of 25 gives 105 + (int)(0.25 * 170) = 147.
		float diff = (float)(value - minValue) / (maxValue - minValue);
		knobX = minX + (int)(diff * (maxX - minX));
		clampKnob();
		if (listener != null)
		{
			listener.onOffsetChanged(listenerId, value);
		}
	}

	public final void setListener(int id, OffsetListener listener)
	{
		listenerId = id;
		this.listener = listener;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint)
	{
		Bitmap bar = BitmapCache.getBitmap(trackImageId);
		if (bar != null)
		{
			canvas.drawBitmap(bar, barX, barY, paint);
		}
		Bitmap bmp = BitmapCache.getBitmap(knobImageId);
		if (bmp != null)
		{
			canvas.drawBitmap(bmp, knobX, knobY, paint);
		}
	}

	@Override
	public final boolean onTouch(int action, int x, int y)
	{
		// The knob moves only on touches the base class accepts; the touch x becomes the knob's
		// left edge before clamping.
		boolean reply = super.onTouch(action, x, y);
		if (reply)
		{
			if (action == MotionEvent.ACTION_MOVE)
			{
				knobX = x;
				clampKnob();
				if (listener != null)
				{
					listener.onOffsetChanged(listenerId, getValue());
				}
			}
			else if (action == MotionEvent.ACTION_DOWN)
			{
				knobX = x;
				clampKnob();
				if (listener != null)
				{
					listener.onOffsetChanged(listenerId, getValue());
				}
			}
			else if (action == MotionEvent.ACTION_UP)
			{
				// On release the knob is re-placed from its truncated value, which also notifies
				// the listener once more.
				setValue(getValue());
			}
		}
		return reply;
	}

	@Override
	public final void moveTo(int x, int y)
	{
		super.moveTo(x, y);
		Bitmap bar = BitmapCache.getBitmap(trackImageId);
		this.barX = x;
		if (bar != null)
		{
			// Centers the track vertically; the knob starts 5 right of x and 1 below y.
			barY = y + ((height - bar.getHeight()) >> 1);
		}
		knobX = x + 5;
		knobY = y + 1;
		Bitmap thumb = BitmapCache.getBitmap(knobImageId);
		minX = knobX;
		if (thumb != null)
		{
			// The right limit keeps the knob 5 inside the right edge, matching the 5 on the left.
			maxX = right - thumb.getWidth() - 5;
		}
	}

	public final void setRange(int min, int max)
	{
		// An empty or reversed range is widened to min + 1, so setRange(5, 5) gives 5 to 6 and the
		// divisions stay nonzero. The knob does not move.
		if (min >= max)
		{
			max = min + 1;
		}
		minValue = min;
		maxValue = max;
	}
}
