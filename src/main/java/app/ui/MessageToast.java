/*
 * Singleton toast that centers its text on the design area and hides itself once its display time
 * runs out. Timing is pause-aware: elapsed holds the time shown before a pause, startTime3 marks
 * the start of the current running stretch, and tick compares their sum with duration.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameView;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.TimeListener;
import com.rentenix.manager.Updatable;

public final class MessageToast extends DialogWidget implements TimeListener, Updatable
{
	private static MessageToast	instance;
	private long				startTime3;
	private long				elapsed;
	private long				duration;
	private TextWidget			messageLabel;
	private boolean				hidden;

	private MessageToast()
	{
		super(true);
		super.setDurations(0, 0);
		{
			Bitmap bmp = BitmapCache.getBitmap(R.drawable.toast);
			if (bmp != null)
			{
				super.setSize(bmp.getWidth(), bmp.getHeight());
			}
		}
		hidden = true;
		messageLabel = new TextWidget(this, null, this.width - 20, 0xFFF5F5F5,
			TextStyle.forSize(TextStyle.smallTextSize));
		addChild(messageLabel);
		messageLabel.setEnabled(false);
		GameView.getInstance().addTimeListener(this);
	}

	public static final MessageToast getInstance()
	{
		if (instance == null)
		{
			instance = new MessageToast();
		}
		return instance;
	}

	public final void onPaused(long time)
	{
		// Adds the running stretch to elapsed, so time spent paused is not counted.
		elapsed += time - startTime3;
	}

	public final void show(String text)
	{
		showFor(text, 2000);
	}

	public final void showFor(String text, long interval)
	{
		if (text == null || text.length() <= 0)
		{
			return;
		}
		duration = interval;
		startTime3 = System.currentTimeMillis();
		elapsed = 0;
		int dw = GameView.getDesignWidth();
		int dh = GameView.getDesignHeight();
		messageLabel.setText(text);
		messageLabel.moveTo((dw - messageLabel.width) >> 1, (dh - messageLabel.height) >> 1);
		// a duration of -1 keeps the toast up until it is replaced
		if (interval == -1)
		{
			// No ticker is kept, so tick never hides the toast and isModal reports true.
			hidden = true;
			GameView.getInstance().removeTicker(this);
		}
		else if (hidden)
		{
			// Registers the ticker only when the toast was hidden, which avoids a second
			// registration while it is already showing.
			hidden = false;
			GameView.getInstance().addTicker(this);
		}
		detach();
	}

	public final boolean isVisible()
	{
		return !hidden;
	}

	public final void onResumed(long time)
	{
		startTime3 = time;
	}

	@Override
	protected final void drawSelf(Canvas canvas, Paint paint)
	{
		Bitmap bmp = BitmapCache.getBitmap(R.drawable.toast);
		if (bmp != null)
		{
			canvas.drawBitmap(bmp, posX, posY, paint);
		}
	}

	public final void tick(long time)
	{
		// For example: shown at 1000, paused at 1500 (elapsed 500), resumed at 5000. The tick at
		// 6500 sees 1500 + 500 = 2000 and hides a 2000-long toast.
		if ((time - startTime3) + elapsed >= duration)
		{
			hidden = true;
			GameView.getInstance().removeTicker(this);
			detachFromParent();
		}
	}

	public final boolean isModal()
	{
		return (this.duration == -1);
	}
}
