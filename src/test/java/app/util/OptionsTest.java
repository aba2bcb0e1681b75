package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Vibrator;

import app.game.GameState;

import com.rentenix.manager.GameActivity;

import launch.BitmapSurface;
import launch.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * [profile-shop] the options (OptionsScreen) are saved, load back on the next start and take
 * effect; [engine] settings saved by GameSettings load back in GameLifecycle.onStart. An 800x480
 * window, so that full screen (scaled to fit) and not (480x320 in the middle) draw differently.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {

	private final GameSettings settings = GameState.settings;
	private boolean vibrate, fullScreen, music, effects;
	private int brightness, aiDelay;

	@Before
	public void keepSettings() {
		vibrate = settings.vibrateEnabled;
		fullScreen = settings.fullScreenEnabled;
		music = settings.bgMusicEnabled;
		effects = settings.soundEffectEnabled;
		brightness = settings.screenBrightness;
		aiDelay = settings.aiDelayTime;
	}

	@After
	public void tearDown() {
		Start.finish();
		restoreSettings();
	}

	/**
	 * Puts back the values the settings had before the test, as a new process would have them: the
	 * classes, and GameState.settings with them, stay loaded between starts in this JVM.
	 */
	private void restoreSettings() {
		settings.vibrateEnabled = vibrate;
		settings.fullScreenEnabled = fullScreen;
		settings.bgMusicEnabled = music;
		settings.soundEffectEnabled = effects;
		settings.screenBrightness = brightness;
		settings.aiDelayTime = aiDelay;
	}

	/** A tap at game coordinates in full screen: the 480x320 game scaled by 1.5, 40 px bands. */
	private static void tap(int x, int y) throws InterruptedException {
		Start.tap(40 + x * 3 / 2, y * 3 / 2);
	}

	@Test
	public void eachOptionIsSavedLoadsBackAndTakesEffect() throws Exception {
		Start.launch();
		Start.run(4000); // the title and its intro
		assertTrue("the game starts with music", SoundPlayer.getInstance().bgmPlayer.isPlaying());
		tap(385, 48); // options
		Start.run(600);
		tap(180, 111); // vibration on: it vibrates
		assertTrue(shadowOf((Vibrator) GameActivity.getInstance().getSystemService("vibrator")).isVibrating());
		tap(325, 111); // full screen off
		tap(180, 146); // sound effects off
		tap(325, 146); // music off: it stops
		assertFalse(SoundPlayer.getInstance().bgmPlayer.isPlaying());
		tap(232, 171); // brightness 50
		tap(232, 204); // computer players wait 3000 ms
		tap(163, 250); // confirm
		SharedPreferences saved = GameActivity.getInstance().getSharedPreferences("gameset_prisalio", 0);
		assertTrue(saved.getBoolean("enableVibrateEffect", false));
		assertFalse(saved.getBoolean("enableFullScreen", true));
		assertFalse(saved.getBoolean("enableSoundEffect", true));
		assertFalse(saved.getBoolean("enableBgMusic", true));
		assertEquals(50, saved.getInt("screenBrightness", 0));
		assertEquals(3000, saved.getInt("aiDelayTime", 0));

		Start.finish();
		restoreSettings();
		Start.launch();
		Start.run(1000);
		assertTrue(settings.vibrateEnabled);
		assertFalse(settings.soundEffectEnabled);
		assertEquals(3000, settings.aiDelayTime);
		assertEquals(0.5f, GameActivity.getInstance().getWindow().getAttributes().screenBrightness, 0.001f);
		assertFalse("music stays off", SoundPlayer.getInstance().bgmPlayer.isPlaying());
		// Not full screen: the game drawn 1:1 in the middle, black around it.
		assertEquals(Color.BLACK, Start.frame().getPixel(100, 240));
	}
}
