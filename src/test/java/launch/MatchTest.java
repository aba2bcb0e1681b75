package launch;

import static launch.MatchSteps.startMatchOfTwo;
import static launch.MatchSteps.playToTheEnd;
import static launch.Start.tap;
import static launch.Start.waitFor;
import static launch.MatchSteps.wonAsTheRolesSay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentenix.manager.Container;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.game.GameState;
import app.ui.MessageDialog;

/**
 * [match]: a match against computer players (the standard mode) from the title screen to its
 * result, the local seat on auto play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchTest {

	@After
	public void tearDown() throws Exception {
		// a match left running (a failed test) is left the way the battle menu does
		if (GameState.running) GameState.session.goHome();
		Start.finish();
		MatchSteps.newProcess();
	}

	/** Auto play is switched on (it confirms the opening when that is on); the match runs to its result. */
	private static void autoPlayToTheResult() throws Exception {
		waitFor("BattleScreen", 3000);
		// every seat has its general (the notice "waiting for the others" holds the touches)
		for (int i = 0; i < 100 && GameState.session.script == null; i++) Start.run(100);
		Start.run(1000);
		tap(GameState.popupAd, "autoButton");
		assertTrue("the local seat is on auto play", GameState.session.autoPlay);
		assertTrue("the match reaches its result", playToTheEnd(600));
	}

	/** The result prompt's OK leads to MatchResultScreen; its menu button back to the title. */
	private static void confirmTheResult() throws Exception {
		assertTrue("the local user's result follows the roles", wonAsTheRolesSay());
		assertTrue(!GameState.running);
		Start.run(1500);
		tap(MessageDialog.getInstance(), "yesButton");
		Container result = waitFor("MatchResultScreen", 3000);
		Start.run(4500); // a tap right away was seen not to take; 4.5 s later it did
		tap(result, "menuButton");
		waitFor("TitleScreen", 3000);
	}

	@Test
	public void standardMatchOfTwo() throws Exception {
		startMatchOfTwo();
		// the seats, the local hand and the general picked are on the battle screen
		assertEquals(2, GameState.players.length);
		assertEquals(4, GameState.popupAd.menuPanel.getChildCount());
		assertTrue(GameState.session.script != null && GameState.session.depth > 0);
		autoPlayToTheResult();
		confirmTheResult();
	}
}
