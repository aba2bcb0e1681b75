package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import stub.server.GameServer;

/**
 * Starts the program hosted by Robolectric and plays steps on it:
 * {@code mvn -B test -Dtest=Start -Dsteps="wait:3000 240,160 wait:500"}. A step "x,y" taps GameView
 * at x,y (the game's 480x320 coordinates, which the 480x320 window leaves as they are); "wait:MS"
 * lets the game run MS milliseconds; "text:WORDS" types WORDS into the Android dialog on top (the
 * name prompt, the host's address) and presses its first button (OK), which is all it does on a dialog
 * without a text field; "button:N" presses the dialog's Nth button (1 the first); "back" presses the back key;
 * "leave:MS" leaves the game for MS milliseconds (paused and stopped) and comes back; "drag:X,Y0,Y1"
 * draws a finger from X,Y0 to X,Y1. Step 00 is the start. After each step the activities the game
 * started are answered (answerStarted), the frame GameView drew is written to
 * target/screens/NN.png and "step NN: top=Screen" is printed. The launcher does the host's part
 * only: the window, a surface for GameView's holder, the UI thread's looper, touches and keys, the
 * activity's lifecycle, the activities the game starts, and a Wi-Fi connection. -Dserver.newer=CODE,NAME
 * makes the stand-in server offer a newer version. A second instance on this machine (a
 * Wi-Fi room's other device, see the README) runs with -Ddevice=2: its Wi-Fi address is 127.0.0.2
 * (the first one's is 127.0.0.1) and its frames go to target/screens-2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static final String WINDOW = "w480dp-h320dp-land-mdpi";

	static GameServer server;

	/** Builds and drives GameActivity's lifecycle (launch builds it, "leave" pauses and resumes). */
	static ActivityController<GameActivity> controller;

	private static long downTime;

	@Test
	public void run() throws Exception {
		File dir = new File("target/screens" + (device() == 1 ? "" : "-" + device()));
		dir.mkdirs();
		for (File f : dir.listFiles((d, name) -> name.endsWith(".png"))) f.delete();
		launch();
		try {
			int n = 0;
			report(dir, n);
			for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
				if (step.isEmpty()) continue;
				if (step.startsWith("wait:")) run(Long.parseLong(step.substring(5)));
				else if (step.startsWith("text:")) type(step.substring(5));
				else if (step.startsWith("button:")) press(null, Integer.parseInt(step.substring(7)));
				else if (step.equals("back")) back();
				else if (step.startsWith("leave:")) leave(Long.parseLong(step.substring(6)));
				else if (step.startsWith("drag:")) {
					String[] a = step.substring(5).split(",");
					drag(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
				} else tap(Integer.parseInt(step.split(",")[0]), Integer.parseInt(step.split(",")[1]));
				answerStarted();
				report(dir, ++n);
			}
		} finally {
			finish();
		}
	}

	/** Points the game at a stand-in server, builds GameActivity, gives GameView its surface. */
	public static GameActivity launch() throws IOException, InterruptedException {
		server = new GameServer();
		server.start();
		System.setProperty("gameserver.url", server.url());
		// -Dserver.newer=CODE,NAME: the server offers that version (the title's update check shows it).
		String newer = System.getProperty("server.newer");
		if (newer != null) server.setNewerVersion(Integer.parseInt(newer.split(",")[0]), newer.split(",")[1], "新的版本", false);
		// The host's media player reads the game's sound files as one minute of sound each (Robolectric
		// knows no media of its own, and a player left from an earlier test in this JVM seeks on).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = controller.get();
		// The device is on a Wi-Fi network, at 127.0.0.N for -Ddevice=N (1 unless set): programs on
		// this machine meet on the loopback, each under an address of its own.
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, (byte) device() }));
		shadowOf(info).setNetworkId(1);
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		// onCreate started the loop; the surface comes after, as on a device, at the window's size.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		surface().create(dm.widthPixels, dm.heightPixels);
		awaitFrames(1);
		return activity;
	}

	/** Parks the loop thread, takes the surface away and stops the server. */
	public static void finish() {
		if (GameView.getInstance() != null) {
			GameView.getInstance().suspendUpdates();
			surface().destroy();
		}
		if (server != null) server.stop();
	}

	/** Lets the game run ms: its loop thread in real time, the UI thread's looper alongside. */
	public static void run(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms, left; (left = end - System.currentTimeMillis()) > 0;) {
			Thread.sleep(Math.min(left, 10));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 10)));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (5 s at most) until the loop has posted n more frames. */
	public static void awaitFrames(int n) throws InterruptedException {
		int until = surface().posted + n;
		for (int i = 0; i < 500 && surface().posted < until; i++) run(10);
	}

	/** A tap: down, 100 ms, up, then a frame drawn after it. */
	public static void tap(int x, int y) throws InterruptedException {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y);
		run(100);
		touch(MotionEvent.ACTION_UP, x, y);
		awaitFrames(2);
	}

	/** A finger drawn from y0 to y1 at x. */
	public static void drag(int x, int y0, int y1) throws InterruptedException {
		drag(x, y0, x, y1);
	}

	/** A finger drawn from x0,y0 to x1,y1: down, four moves 30 ms apart, up, then a frame drawn after it. */
	static void drag(int x0, int y0, int x1, int y1) throws InterruptedException {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++) {
			run(30);
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
		awaitFrames(2);
	}

	/** The back key, down and up, on GameActivity (which hands it to GameView's screens), then a frame drawn after it. */
	public static void back() throws InterruptedException {
		GameActivity.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		GameActivity.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		awaitFrames(2);
	}

	/**
	 * The user leaves the game for ms (another app comes to the front): GameActivity is paused and
	 * stopped, the game runs ms, then it is started and resumed, and a frame is drawn after it.
	 */
	public static void leave(long ms) throws InterruptedException {
		controller.pause().stop();
		run(ms);
		controller.restart().resume();
		awaitFrames(2);
	}

	/**
	 * Does what the system and the other apps would do with each activity the game started since the
	 * last call (Robolectric only records a start), and returns how many there were. A request to make
	 * Bluetooth discoverable is allowed: its result code is the duration asked, as the system answers
	 * when the user agrees. An activity of this program's class path started for a result (the
	 * payment stand-in) is run and its result handed back. Each is printed as "answered: WHAT CODE".
	 * Anything else has nothing to open here and is printed as "started: WHAT DATA". WHAT is the
	 * intent's action, or its class when it names one.
	 */
	public static int answerStarted() throws InterruptedException {
		Activity game = GameActivity.getInstance();
		int n = 0;
		for (IntentForResult started; (started = shadowOf(game).getNextStartedActivityForResult()) != null; n++) {
			shadowOf(game).getNextStartedActivity(); // the same start, in Robolectric's other list
			Intent intent = started.intent;
			String what = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
			Class<?> local = null;
			try {
				if (intent.getComponent() != null) local = Class.forName(what);
			} catch (ClassNotFoundException e) {
				// another app's activity
			}
			int result;
			if (started.requestCode >= 0 && BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(what)) {
				// 120 s when the intent names no duration, as on a device
				result = intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
				shadowOf(game).receiveResult(intent, result, null);
			} else if (started.requestCode >= 0 && local != null && Activity.class.isAssignableFrom(local)) {
				Activity other = Robolectric.buildActivity(local.asSubclass(Activity.class), intent).setup().get();
				result = shadowOf(other).getResultCode();
				shadowOf(game).receiveResult(intent, result, shadowOf(other).getResultIntent());
			} else {
				System.out.println("started: " + what + " " + intent.getData());
				continue;
			}
			System.out.println("answered: " + what + " " + result);
			run(100);
		}
		return n;
	}

	/** Types text into the Android dialog on top (if it has a text field) and presses its first button. */
	public static void type(String text) throws InterruptedException {
		press(text, 1);
	}

	/**
	 * Waits (10 s at most) for an Android dialog to show, types text into its text field (none: text
	 * null, or a dialog without one) and presses its nth button (1 the first, in the order first() finds
	 * them), on the thread that shows the dialog (the name prompt has a looper thread of its own).
	 */
	static void press(String text, int nth) throws InterruptedException {
		for (int i = 0; i < 100 && !showing(ShadowDialog.getLatestDialog()); i++) run(100);
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		for (int i = 0; i < 100 && root.getHandler() == null; i++) run(10);
		CountDownLatch done = new CountDownLatch(1);
		root.getHandler().post(() -> {
			EditText field = (EditText) first(root, EditText.class);
			if (text != null && field != null) field.setText(text);
			buttons(root, new ArrayList<>()).get(nth - 1).performClick();
			done.countDown();
		});
		for (int i = 0; i < 500 && done.getCount() > 0; i++) run(10);
		run(200);
	}

	static boolean showing(Dialog d) {
		return d != null && d.isShowing();
	}

	static View first(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The buttons under v, in the order first() meets them. */
	static List<View> buttons(View v, List<View> found) {
		if (v instanceof Button) found.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			buttons(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	static void touch(int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		GameView.getInstance().dispatchTouchEvent(e);
		e.recycle();
	}

	/** Which device of the Wi-Fi this instance plays: -Ddevice=N, 1 unless set. */
	public static int device() {
		return Integer.parseInt(System.getProperty("device", "1"));
	}

	/** Simple name of the screen on top of GameView's stack, or "none". */
	public static String top() {
		Container c = GameView.getInstance().getCurrentScreen();
		return c == null ? "none" : c.getClass().getSimpleName();
	}

	/** A copy of the last frame GameView posted. */
	public static Bitmap frame() {
		return surface().frame();
	}

	static void report(File dir, int n) throws IOException {
		String nn = String.format("%02d", n);
		try (FileOutputStream out = new FileOutputStream(new File(dir, nn + ".png"))) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// An Android dialog (e.g. the name prompt) shows outside GameView's frame: name it too.
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("step " + nn + ": top=" + top()
				+ (d != null && d.isShowing() ? " dialog=" + d.getClass().getSimpleName() : ""));
	}

	static BitmapSurface.Holder surface() {
		return (BitmapSurface.Holder) GameView.getInstance().getHolder();
	}

	/** Taps the middle of a widget. */
	public static void tap(Widget w) throws Exception {
		tap(w.x + w.width / 2, w.y + w.height / 2);
	}

	/** Taps the middle of the widget a screen keeps in the named field. */
	public static void tap(Object screen, String name) throws Exception {
		tap((Widget) field(screen, name));
	}

	/** A field of an object, declared in its class or a superclass. */
	public static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	/** Lets the game run until the named screen is on top (at most ms), and returns it. */
	public static Container waitFor(String screen, long ms) throws Exception {
		for (long t = 0; t < ms && !screen.equals(top()); t += 100) run(100);
		Assert.assertEquals(screen, top());
		return GameView.getInstance().getCurrentScreen();
	}

	/**
	 * Each start is a new process on a device; here the classes stay loaded between tests, so the
	 * database helper an earlier test's activity opened is let go (the next start opens its own).
	 */
	public static void releaseDatabase() throws Exception {
		Field helper = GameDbHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
	}
}
