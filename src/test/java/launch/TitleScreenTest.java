package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;

import app.ui.UpdateDialog;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.server.GameServer;

/**
 * [profile-shop] the title's update check, exit prompt and help (CardCollectionScreen); [engine]
 * GameView's screen stack: a pushed screen shows, back pops a non-modal one and keeps a modal one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleScreenTest {

	@After
	public void tearDown() throws InterruptedException {
		Start.finish();
		// An update dialog comes up on a thread of its own, whose Looper stops Robolectric's reset
		// where it dies showing it after the test: a test that ends before the dialog (a failure)
		// waits until it is up.
		for (int i = 0; i < 300 && updateOnItsWay(); i++) Thread.sleep(100);
	}

	/** Whether a thread of the update check runs and has not yet shown its dialog. */
	private static boolean updateOnItsWay() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			String frames = Arrays.toString(stack);
			if (frames.contains("ReportDialogRunner.run") && !frames.contains("Looper.loop")) return true;
		}
		return false;
	}

	/** Starts the program and lets the title come in with its intro, which starts the update check. */
	private static void title() throws Exception {
		Start.launch();
		for (int i = 0; i < 50 && Start.server.calls(GameServer.UPDATE) == 0; i++) Start.run(100);
		Start.run(1000);
	}

	private static boolean updateShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof UpdateDialog && d.isShowing()) return true;
		return false;
	}

	/** The pixels of the frame in x0..x1, y0..y1. */
	private static int[] pixels(int x0, int y0, int x1, int y1) {
		int[] p = new int[(x1 - x0) * (y1 - y0)];
		Start.frame().getPixels(p, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
		return p;
	}

	@Test
	public void theUpdateCheckShowsANewerVersionAndIsSilentWithout() throws Exception {
		title();
		assertEquals(1, Start.server.calls(GameServer.UPDATE));
		assertFalse(updateShown());

		Start.finish();
		Start.launch();
		Start.server.setNewerVersion(99, "9.9", "新的版本", false);
		// a slow machine may take long over the intro; the dialog must show before the test ends,
		// as its thread's Looper would otherwise stop Robolectric's reset
		for (int i = 0; i < 300 && !updateShown(); i++) Start.run(100);
		assertEquals(1, Start.server.calls(GameServer.UPDATE));
		assertTrue(updateShown());
	}

	@Test
	public void leavingTheTitleAsksFirst() throws Exception {
		title();
		Start.back();
		Start.run(600);
		assertEquals("the exit prompt over the title", "MessageDialog", Start.top());
		Start.tap(304, 190); // no
		Start.run(600);
		assertEquals("TitleScreen", Start.top());
		Start.tap(438, 48); // exit
		Start.run(600);
		assertEquals("MessageDialog", Start.top());
		Start.tap(304, 190);
		Start.run(600);
		assertEquals("TitleScreen", Start.top());
	}

	@Test
	public void helpSectionsOpenAndScrollAndBackReturns() throws Exception {
		title();
		Start.tap(109, 48); // help
		Start.run(1000);
		assertEquals("CardCollectionScreen", Start.top());
		int[] list = pixels(25, 57, 131, 268), panel = pixels(152, 60, 471, 263);
		for (int i = 0; i < 6; i++) {
			int y = i < 5 ? 71 + 38 * i : 255; // the section headers, all closed
			Start.tap(78, y);
			assertFalse("section " + i + " opens", Arrays.equals(list, pixels(25, 57, 131, 268)));
			Start.tap(78, y);
			assertTrue("section " + i + " closes", Arrays.equals(list, pixels(25, 57, 131, 268)));
		}
		Start.tap(78, 71); // generals
		Start.tap(78, 112); // the first kingdom: its generals and their skills
		int[] shown = pixels(152, 60, 471, 263);
		assertFalse(Arrays.equals(panel, shown));
		Start.drag(300, 240, 80);
		assertFalse("the text scrolls", Arrays.equals(shown, pixels(152, 60, 471, 263)));
		list = pixels(25, 57, 131, 268);
		Start.drag(78, 240, 80);
		assertFalse("the list scrolls", Arrays.equals(list, pixels(25, 57, 131, 268)));

		Start.back();
		Start.run(1000);
		assertEquals("TitleScreen", Start.top());
	}
}
