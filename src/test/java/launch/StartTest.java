package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** [start]: the program starts, TitleScreen is the top screen, and its frame is not blank. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@After
	public void tearDown() {
		Start.finish();
	}

	@Test
	public void startsOnTheTitleScreenAndDrawsIt() throws Exception {
		Start.launch();
		// BlankScene shows and hides (500 + 500 ms) and then pushes TitleScreen.
		for (int i = 0; i < 100 && !"TitleScreen".equals(Start.top()); i++) Start.run(100);
		assertEquals("TitleScreen", Start.top());
		// Its fade-in (900 ms) and intro (500 + 400 ms).
		Start.run(2500);
		Bitmap frame = Start.frame();
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		Set<Integer> colours = new HashSet<Integer>();
		for (int p : pixels) colours.add(p);
		assertTrue("the title frame is one colour", colours.size() > 1);
	}
}
