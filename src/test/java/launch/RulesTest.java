package launch;

import static launch.MatchSteps.card;
import static launch.Start.tap;
import static launch.MatchSteps.toModeSelect;
import static org.junit.Assert.assertEquals;

import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.Container;

import game.card.BaseCard;
import game.card.Weapon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.battle.Player;
import app.game.GameState;
import app.slots.BattleAi;

/**
 * [match] the rules a match rests on that are checked without playing one: weapon range, and the
 * duel's coin (MatchRulesTest plays the others in a match).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

	@After
	public void tearDown() throws Exception {
		Start.finish();
		MatchSteps.newProcess();
	}

	private static Player me() {
		return GameState.session;
	}

	@Test
	public void weaponRangeLimitsTargets() throws Exception {
		Start.launch();
		Player[] seats = new Player[5];
		for (int i = 0; i < seats.length; i++) {
			seats[i] = new Player(false);
			seats[i].kind = (byte) i;
			seats[i].script = GameState.tactics[0];
			seats[i].depth = seats[i].scriptOffset = 4;
		}
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		app.slots.BattleUnit[] near = BattleAi.getHealTargets(seats[0], seats, new int[] { kill });
		assertEquals("without a weapon: the two neighbours", 2, near.length);
		int halberd = card(c -> c instanceof Weapon && ((Weapon) c).range >= 3);
		seats[0].slotF = (Weapon) GameState.cards[halberd];
		seats[0].slotFIndex = halberd;
		assertEquals("a weapon of range 3 reaches every seat", 4, BattleAi.getHealTargets(seats[0], seats, new int[] { kill }).length);
	}

	@Test
	public void aDuelWithoutEnoughCoinsIsRefused() throws Exception {
		Container modes = toModeSelect();
		// the coins are spent (the profile's save settles them with the points store)
		me().node.energy = -me().node.mana;
		GameDbHelper.getInstance().saveGameStatus(me().node);
		assertEquals(0, me().node.mana);
		int mode = GameState.gameMode;
		tap(modes, "duelButton");
		Start.run(1000);
		assertEquals("ModeSelectScreen", Start.top());
		assertEquals("no duel started", mode, GameState.gameMode);
	}
}
