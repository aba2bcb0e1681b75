/*
 * Main menu that fades in over two timed phases and routes button presses to other screens.
 * updateProgress first raises fadeInAlpha over 500 for the background and top row. It then
 * restarts its clock for a 400-long second phase that gates the three centered mode buttons and
 * the version label, and when that phase ends it starts the update check once. If no session node
 * exists when state 2 arrives, a name prompt runs on its own thread, and four of the buttons do
 * nothing until a node exists.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.DialogListener;
import com.rentenix.manager.TextLabel;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

import app.game.GameState;
import app.game.ShareStatusHandler;

public final class TitleScreen extends Container implements DialogListener
{
	private final Widget			continueButton;
	private final Widget			newGameButton;
	private final Widget			onlineButton;
	private final Widget			exitButton;
	private final Widget			recordButton;
	private final Widget			battleButton;
	private final Widget			profileButton;
	private Widget					moreButton;
	private TextLabel				versionLabel;
	/**
	 * Stays true from construction until the update-check thread is started, so that thread starts
	 * only once.
	 */
	private boolean					introStarted;
	/**
	 * fadeInAlpha is the paint alpha for every child drawn. fadeOutAlpha serves only as a gate:
	 * the mode buttons show once it is above 0.
	 */
	private int						fadeInAlpha;
	private int						fadeOutAlpha;

	public TitleScreen()
	{
		super.setDurations(900, 0);
		continueButton = new ImageWidget(this, R.drawable.wanjiaxinxi);
		continueButton.moveTo(30, 24);
		addChild(continueButton);
		newGameButton = new ImageWidget(this, R.drawable.youxibangzhu);
		newGameButton.moveTo(85, 24);
		addChild(newGameButton);
		onlineButton = new ImageWidget(this, R.drawable.youxishezhi);
		onlineButton.moveTo(361, 24);
		addChild(onlineButton);
		exitButton = new ImageWidget(this, 2130837846);
		exitButton.moveTo(414, 24);
		addChild(exitButton);
		int w = GameView.getDesignWidth();
		recordButton = new ImageWidget(this, R.drawable.danrenmoshi);
		// Centers three equal buttons with two 4-pixel gaps; a design width of 480 and a button
		// width of 120 give x = (480 - 8 - 360) >> 1 = 56.
		recordButton.moveTo((w - 8 - recordButton.width * 3) >> 1, 224);
		addChild(recordButton);
		profileButton = new ImageWidget(this, R.drawable.duorenmoshi);
		profileButton.moveTo(recordButton.right + 4, recordButton.y);
		addChild(profileButton);
		battleButton = new ImageWidget(this, R.drawable.kapaishangcheng);
		battleButton.moveTo(profileButton.right + 4, recordButton.y);
		addChild(battleButton);
		versionLabel = new TextLabel(this, "版本: " + GameState.getAppTitle(),
			TextStyle.forSize(12));
		versionLabel.alignX = 2;
		versionLabel.alignY = 2;
		versionLabel.setEnabled(false);
		versionLabel.moveTo((w - versionLabel.width) >> 1, 280);
		addChild(versionLabel);
		moreButton = new ImageWidget(this, R.drawable.fenxiangpinglun);
		moreButton.moveTo(w - moreButton.width - 3, 239);
		addChild(moreButton);
		introStarted = true;
	}

	@Override
	public final void onEvent(int layoutId, int result)
	{
		// Result 1 from the exit confirmation, which is shown with id 1, closes this screen.
		if (layoutId == 1 &&
			result == 1)
		{
			detachFromParent();
		}
	}

	@Override
	public final void onChildAdded(Widget w, int childId)
	{
		// Called with a child widget and dispatches on which button it is. Continue, record,
		// profile and battle act only when a session node exists.
		super.onChildAdded(w, childId);
		if (w == continueButton)
		{
			if (GameState.session.node != null)
			{
				new HeroInfoPanel(true, true, true,
					GameState.session.node, null).detach();
			}
		}
		else if (w == newGameButton)
		{
			new CardCollectionScreen().detach();
		}
		else if (w == onlineButton)
		{
			new OptionsScreen().detach();
		}
		else if (w == exitButton)
		{
			MessageDialog.getInstance().show(this, 1, "退出游戏?");
		}
		else if (w == recordButton)
		{
			if (GameState.session.node != null)
			{
				new ModeSelectScreen().detach();
			}
		}
		else if (w == profileButton)
		{
			if (GameState.session.node != null)
			{
				new NetworkMenuScene().detach();
			}
		}
		else if (w == battleButton)
		{
			if (GameState.session.node != null)
			{
				ShopScreen2 s = new ShopScreen2();
				s.setListener((CardPickListener)null);
				s.detach();
			}
		}
		else if (w == moreButton)
		{
			// Passes the activity, a map carrying the app name and a ShareStatusHandler to an
			// external share API.
			HashMap map = new HashMap();
			map.put("appName", "三国Kill");
			ShareStatusHandler handler = new ShareStatusHandler();
			com.umeng.api.c.a_2.a(GameActivity.getInstance(), map, handler);
		}
	}

	@Override
	protected final boolean updateProgress(long elapsed, long time, boolean exiting)
	{
		super.updateProgress(elapsed, time, exiting);
		if (fadeInAlpha < 0xFF)
		{
			// A linear ramp; 250 after startTime gives (int)(250 / 500 * 255) = 127.
			fadeInAlpha = (int)((time - startTime) / 500.0F * 255.0F);
			if (fadeInAlpha >= 0xFF)
			{
				fadeInAlpha = 0xFF;
				// Restarts the clock for the second phase and calls setPosition on the three mode
				// buttons: one button width to the left, down to the bottom edge, and out to the
				// right edge.
				startTime = time;
				recordButton.setPosition(recordButton.x - recordButton.width,
					recordButton.y, false);
				profileButton.setPosition(profileButton.x,
					profileButton.bottom, false);
				battleButton.setPosition(battleButton.right, battleButton.y,
					false);
			}
		}
		else
		{
			fadeOutAlpha = (int)((time - startTime) / 400.0F * 255.0F);
			// Because the test is a strict >, the phase ends only on a frame after the ramp passes
			// 255; that frame returns false instead of true.
			if (fadeOutAlpha > 0xFF)
			{
				fadeOutAlpha = 0xFF;
				if (introStarted)
				{
					introStarted = false;
					new Thread(new ReportDialogRunner(this)).start();
				}
				return false;
			}
		}
		return true;
	}

	@Override
	protected final void onStateChanged(int state)
	{
		// State 1 resets both ramps, so the intro replays from transparent.
		if (state == 1)
		{
			fadeInAlpha = 0;
			fadeOutAlpha = 0;
		}
		else if (state == 2)
		{
			if (GameState.session.node == null)
			{
				new Thread(new DialogThread(this)).start();
			}
		}
	}

	@Override
	protected final void drawSelf(Canvas canvas, Paint paint)
	{
	}

	@Override
	protected final void drawChildren(Canvas canvas, Paint paint)
	{
		// Every child drawn here uses fadeInAlpha. drawSelf is empty because the background is
		// drawn in this method under that alpha.
		paint.setAlpha(fadeInAlpha);
		Bitmap bmp = BitmapCache.getBitmap(R.drawable.zhucaidanbeijing);
		if (bmp != null)
		{
			canvas.drawBitmap(bmp, 0, 0, paint);
		}
		continueButton.draw(canvas, paint);
		newGameButton.draw(canvas, paint);
		onlineButton.draw(canvas, paint);
		exitButton.draw(canvas, paint);
		if (fadeOutAlpha > 0)
		{
			recordButton.draw(canvas, paint);
			profileButton.draw(canvas, paint);
			battleButton.draw(canvas, paint);
			versionLabel.draw(canvas, paint);
		}
		moreButton.draw(canvas, paint);
	}

	@Override
	public final boolean isModal()
	{
		// Shows the same exit confirmation as the exit button and returns true.
		MessageDialog.getInstance().show(this, 1, "退出游戏?");
		return true;
	}
}
