package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.server.GameServer;

/**
 * Starts the program hosted by Robolectric and plays steps on it:
 * {@code mvn -B test -Dtest=Start -Dsteps="wait:3000 240,160 wait:500"}. A step "x,y" taps GameView
 * at x,y (the game's 480x320 coordinates, which the 480x320 window leaves as they are); "wait:MS"
 * lets the game run MS milliseconds. Step 00 is the start. After each step the frame GameView drew
 * is written to target/screens/NN.png and "step NN: top=Screen" is printed. The launcher does the
 * host's part only: the window, a surface for GameView's holder, the UI thread's looper, touches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static final String WINDOW = "w480dp-h320dp-land-mdpi";

	static GameServer server;

	private static long downTime;

	@Test
	public void run() throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		for (File f : dir.listFiles((d, name) -> name.endsWith(".png"))) f.delete();
		launch();
		try {
			int n = 0;
			report(dir, n);
			for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
				if (step.isEmpty()) continue;
				if (step.startsWith("wait:")) run(Long.parseLong(step.substring(5)));
				else tap(Integer.parseInt(step.split(",")[0]), Integer.parseInt(step.split(",")[1]));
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
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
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

	static void touch(int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		GameView.getInstance().dispatchTouchEvent(e);
		e.recycle();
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
}
