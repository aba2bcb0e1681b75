package launch;

import static launch.MatchSteps.startMatchOfTwo;
import static launch.MatchSteps.playToTheEnd;
import static launch.Start.tap;
import static launch.Start.waitFor;
import static launch.MatchSteps.wonAsTheRolesSay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		waitFor("BattleScreen", 10000); // a notice (MessageToast) may stand over it a while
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
		assertFalse("nothing left paused", GameState.paused);
		Start.run(1500);
		tap(MessageDialog.getInstance(), "yesButton");
		Container result = waitFor("MatchResultScreen", 3000);
		// a level up locks the screen while its effect plays
		Start.run(1000);
		for (int i = 0; i < 150 && (Boolean) Start.field(result, "locked"); i++) Start.run(100);
		tap(result, "menuButton");
		waitFor("TitleScreen", 3000);
	}

	/** The exit prompt's 确定 ends on the title, the match and its host's thread stopped. */
	private static Container confirmTheExit() throws Exception {
		Start.run(600);
		tap(MessageDialog.getInstance(), "yesButton");
		Container title = waitFor("TitleScreen", 3000);
		assertTrue(!GameState.running);
		assertFalse("nothing left paused", GameState.paused);
		for (int i = 0; i < 20 && GameState.gameTimer.frameSink.isAlive(); i++) Start.run(100);
		assertTrue("the host's thread stops", !GameState.gameTimer.frameSink.isAlive());
		return title;
	}

	/** Quitting by the board's 菜单 → 退出游戏, then (in a new match) by the back key. */
	@Test
	public void quittingAMatchEndsOnTheTitle() throws Exception {
		startMatchOfTwo();
		tap(GameState.popupAd, "menuButton");
		tap(waitFor("MainMenuScreen", 3000), "exitButton");
		tap(confirmTheExit(), "recordButton");
		MatchSteps.startMatchOf(waitFor("ModeSelectScreen", 3000), 2);
		Start.back();
		confirmTheExit();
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

	/**
	 * A standard match of five, the local seat played by touches: it plays the first card it may
	 * at the first seat it may pick, accepts every prompt and takes the first card offered.
	 */
	@Test
	public void standardMatchOfFivePlayedActivelyRunsToItsResult() throws Exception {
		MatchSteps.startMatchOf(5);
		assertEquals(5, GameState.players.length);
		boolean ended = playToTheEnd(600, true);
		assertTrue("the match reaches its result " + MatchSteps.states(), ended);
		confirmTheResult();
	}

	@Test
	public void duelCostsACoinAndRunsToItsResult() throws Exception {
		Container modes = MatchSteps.toModeSelect();
		int coins = GameState.session.node.mana;
		tap(modes, "duelButton");
		waitFor("BattleScreen", 5000);
		assertEquals(1, GameState.gameMode);
		Start.run(2000);
		// the duel's screen shows the route icon where the auto button sits: auto play is switched
		// on through the button's own handler
		GameState.popupAd.onChildAdded(GameState.popupAd.autoButton, 0);
		assertTrue("the duel reaches its result", playToTheEnd(600));
		assertEquals("a duel costs a coin", coins - 1, GameState.session.node.mana);
		confirmTheResult();
	}

	@Test
	public void threeHeroesRunsToItsResult() throws Exception {
		Container modes = MatchSteps.toModeSelect();
		tap(modes, "startButton");
		waitFor("BattleScreen", 5000);
		assertEquals(3, GameState.gameMode);
		assertEquals(4, GameState.players.length);
		if (GameState.session.ownerIndex != 0) MatchSteps.pickFirstGeneral();
		autoPlayToTheResult();
		confirmTheResult();
	}
}
