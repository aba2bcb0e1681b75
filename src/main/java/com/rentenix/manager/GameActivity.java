/*
 * Hosts the game. onCreate sets up a full-screen window with no title and builds a GameView sized
 * to the display. It then attaches the lifecycle listener, starts the bitmap cache and the loop
 * thread, and publishes itself through getInstance. The back key and finish() go to the view's
 * screen stack first, and the activity finishes only when that stack is empty. Pause and resume
 * are passed on to the view. Activity results go to one optional listener.
 */
package com.rentenix.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Process;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import app.game.GameLifecycle;
import app.game.PointsChangeHandler;
import app.ui.BlankScene;

import net.youmi.android.appoffers.YoumiOffersManager;

public class GameActivity extends Activity {

	private static GameActivity instance;

	private ActivityResultListener listener;

	private AudioManager audioManager;

	private boolean skipNextResume;

	public final static GameActivity getInstance() {
		return instance;
	}

	/**
	 * Tells the view's lifecycle listener about the exit before the process is ended.
	 */
	public final void exitGame() {
		GameView.getInstance().onExit();
		try {
			Process.killProcess(Process.myPid());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.finish();
	}

	/**
	 * GameView.onBackPressed returns false only when no screen is on the stack, so the activity
	 * finishes only then.
	 */
	public final void finish() {
		if (GameView.getInstance().onBackPressed())
			return;
		super.finish();
	}

	/**
	 * The back key goes through finish() as above: Android 12 and later no longer finish a task's
	 * root activity on back, so the default would bypass the screen stack.
	 */
	@Override
	public final void onBackPressed() {
		finish();
	}

	/**
	 * Clamps to 10..100 and maps to a window brightness of 0.1..1.0, e.g. 5 becomes 0.1. It also
	 * keeps the screen on.
	 */
	public final void setScreenBrightness(int value) {
		if (value < 10)
			value = 10;
		if (value > 100)
			value = 100;
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams lpn = win.getAttributes();
		lpn.screenBrightness = value / 100f;
		win.setAttributes(lpn);
	}

	public final void setListener(ActivityResultListener l) {
		listener = l;
	}

	/**
	 * The listener sees each result before the default handling, and setting a new listener
	 * replaces the old one.
	 */
	@Override
	public final void onActivityResult(int reqCode, int resCode, Intent data) {
		if (listener != null) {
			listener.onActivityResult(reqCode, resCode, data);
		}
		super.onActivityResult(reqCode, resCode, data);
	}

	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.umeng.a.a_2.c(this);
		com.umeng.a.a_2.d(this);
		com.analytics.sdk.AnalyticsAgent.setEnabled(true);
		YoumiOffersManager.init(this, "YOUR_APP_ID",
				"YOUR_APP_SECRET", PointsChangeHandler.getInstance());

		instance = this;
		// The first onResume comes right after onCreate has started the loop, so that one resume
		// is not passed to the view.
		skipNextResume = true;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// This must come before setContentView, which is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// GameView compares this size with its 480x320 design area to decide whether to scale.
		Display dpy = getWindowManager().getDefaultDisplay();
		int w = dpy.getWidth();
		int h = dpy.getHeight();
		GameView view = new GameView(this, w, h);
		view.setListener(new GameLifecycle());
		setContentView(view);
		view.requestFocus();

		BitmapCache.startCache();
		// Starts the loop thread if it is not running and calls the lifecycle listener's onStart.
		view.startLoop();
		new BlankScene().detach();
	}

	/**
	 * pauseGame calls the listener set in onCreate; only without a listener does the view pause
	 * its own loop.
	 */
	public final void onPause() {
		super.onPause();
		GameView view = GameView.getInstance();
		view.pauseGame();
		com.umeng.a.a_2.a(this);
		com.analytics.sdk.AnalyticsAgent.onPause(this);
	}

	public final void onResume() {
		super.onResume();
		if (skipNextResume) {
			skipNextResume = false;
		} else {
			GameView view = GameView.getInstance();
			view.resumeGame();
		}
		com.umeng.a.a_2.b(this);
		com.analytics.sdk.AnalyticsAgent.onResume(this);
	}

}
