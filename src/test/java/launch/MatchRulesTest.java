package launch;

import static launch.MatchSteps.card;
import static launch.Start.field;
import static launch.MatchSteps.hand;
import static launch.MatchSteps.play;
import static launch.MatchSteps.startMatchOfTwo;
import static launch.Start.tap;
import static launch.MatchSteps.untilOwnPlayStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.card.BaseCard;
import game.card.SmartExpressCard;
import game.card.Weapon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.battle.Player;
import app.game.GameState;
import app.game.room.Side;

/**
 * [match] the rules a match rests on, in a match of two started by touches: the local seat plays
 * its cards by touches; the hands are set on both sides (host seat and local seat) alike.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchRulesTest {

	@After
	public void tearDown() throws Exception {
		// a match left running (a failed test) is left the way the battle menu does
		if (GameState.running) GameState.session.goHome();
		Start.finish();
		MatchSteps.newProcess();
	}

	private static Player me() {
		return GameState.session;
	}

	private static int other() {
		return 1 - GameState.session.kind;
	}

	private static Side host(int seat) {
		return GameState.gameTimer.slots[seat];
	}

	/** Health of the seat, the same on the host and on the local side. */
	private static int health(int seat) {
		assertEquals("host and local side agree", host(seat).depth, GameState.players[seat].depth);
		return host(seat).depth;
	}

	@Test
	public void anAttackAnsweredByADodgeDoesNoDamageAndAnUnansweredOneDoes() throws Exception {
		startMatchOfTwo();
		untilOwnPlayStep(120);
		int crossbow = card(c -> c instanceof Weapon && ((Weapon) c).typeId == 0);
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		int kill2 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0, kill);
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1);
		hand(me().kind, crossbow, kill, kill2);
		hand(other(), dodge);
		int before = health(other());
		play(crossbow); // 诸葛连弩: more than one 杀 a turn
		untilOwnPlayStep(30);
		play(kill);
		untilOwnPlayStep(60);
		assertTrue("the 闪 was played", host(other()).linkSet.indexOf(dodge) < 0);
		assertEquals("a dodged 杀 does no damage", before, health(other()));
		play(kill2);
		untilOwnPlayStep(60);
		assertEquals("an unanswered 杀 does a point of damage", before - 1, health(other()));
	}

	@Test
	public void aPeachSavesADyingSeat() throws Exception {
		startMatchOfTwo();
		untilOwnPlayStep(120);
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		int peach = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 2);
		hand(me().kind, kill);
		hand(other(), peach);
		host(other()).depth = GameState.players[other()].depth = 1;
		play(kill);
		untilOwnPlayStep(60); // the local seat, asked first, gives no 桃
		assertFalse(GameState.players[other()].isDisabled);
		assertEquals("the 桃 brought it back to 1", 1, health(other()));
		assertTrue("the 桃 was played", host(other()).linkSet.indexOf(peach) < 0);
	}

	@Test
	public void aNegationStopsATrick() throws Exception {
		startMatchOfTwo();
		untilOwnPlayStep(120);
		int draw = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 5);
		int draw2 = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 5, draw);
		int negate = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 9);
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1);
		// the 闪 stays in the hand, so that a general who draws on an empty hand does not
		hand(me().kind, draw, negate, draw2, dodge);
		hand(other());
		play(draw);
		MatchSteps.waitForState(136, 5000); // the local seat holds a 无懈可击: it is asked
		play(negate);
		untilOwnPlayStep(30);
		assertEquals("无中生有 was stopped: no card drawn", 2, me().linkSet.size);
		play(draw2);
		untilOwnPlayStep(30);
		assertEquals("without a 无懈可击 it draws two", 3, me().linkSet.size);
		assertEquals(host(me().kind).linkSet.size, me().linkSet.size);
	}

	/**
	 * The local seat puts 乐不思蜀 on the other seat and ends its turn. Holding a 无懈可击, it is
	 * asked first when the other seat's judgement comes; meanwhile the judgement card is put on
	 * the deck. Returns whether the other seat may play after the judgement, as the battle log
	 * tells it.
	 */
	private static boolean judgedWith(int judgement, int... not) throws Exception {
		int indulgence = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 10, not);
		int negate = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 9, not);
		hand(me().kind, indulgence, negate);
		hand(other());
		play(indulgence);
		untilOwnPlayStep(30);
		assertEquals(indulgence, GameState.players[other()].slotAIndex);
		tap(GameState.popupAd.actionPanel, "cancelButton"); // 弃牌: the turn ends
		MatchSteps.waitForState(136, 30000);
		MatchSteps.onTopOfTheDeck(judgement);
		tap(GameState.popupAd.actionPanel, "endTurnButton"); // no 无懈可击
		for (int i = 0; i < 100 && GameState.players[other()].slotA != null; i++) Start.run(100);
		assertNull("judged", GameState.players[other()].slotA);
		String said = lastLogged("【乐不思蜀】");
		assertTrue(said, said.endsWith("可以出牌") || said.endsWith("不能出牌"));
		return said.endsWith("可以出牌");
	}

	/** The last row of the battle log that holds the text. */
	private static String lastLogged(String text) throws Exception {
		String found = "";
		for (Object row = field(GameState.popupAd.overlay2, "firstRow"); row != null; row = field(row, "parent")) {
			String line = String.join("", (String[]) field(row, "items"));
			if (line.contains(text)) found = line;
		}
		return found;
	}

	@Test
	public void aJudgementTrickResolvesByTheCardsSuit() throws Exception {
		startMatchOfTwo();
		untilOwnPlayStep(120);
		int heart = card(c -> c.suit == 2);
		assertTrue("乐不思蜀 fails on a heart", judgedWith(heart, heart));
		untilOwnPlayStep(120);
		int spade = card(c -> c.suit == 3);
		assertFalse("and holds on a spade: no play step", judgedWith(spade, spade));
	}

	@Test
	public void aStolenCardIsPickedFromTheTargetsCards() throws Exception {
		startMatchOfTwo();
		untilOwnPlayStep(120);
		int steal = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 2);
		int peach = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 2);
		hand(me().kind, steal);
		hand(other(), peach);
		play(steal);
		takeTheFirstCardShown();
		untilOwnPlayStep(30);
		assertTrue("the 桃 changed hands", me().isInHand(peach) && host(me().kind).linkSet.indexOf(peach) >= 0);
		assertEquals(0, host(other()).linkSet.size);
	}

	/** The target's cards, face down on the hand list: the first is picked, then 出牌. */
	private static void takeTheFirstCardShown() throws Exception {
		takeTheCardShown(-1);
	}

	/** The card (-1: the first) is picked on the hand list, then 出牌. */
	private static void takeTheCardShown(int card) throws Exception {
		com.rentenix.manager.WidgetContainer cards = (com.rentenix.manager.WidgetContainer) field(GameState.popupAd.statusList, "headSlot");
		for (int i = 0; i < 50 && !(GameState.popupAd.statusList.visible && cards.getChildCount() > 0); i++) Start.run(100);
		// the list may still be laying its cards out (a busy machine): tapped until one is picked
		for (int t = 0; t < 10 && GameState.popupAd.statusList.getSelectedId() < 0; t++) {
			Start.run(300);
			for (int i = cards.getChildCount() - 1; i >= 0; i--) {
				if (i == 0 || ((app.ui.Tooltip) cards.getChild(i)).kind == card) {
					tap(cards.getChild(i));
					break;
				}
			}
		}
		tap(GameState.popupAd.statusList, "playButton");
	}

	private static int trick(int type) {
		return card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == type);
	}

	/**
	 * With three seats alive a trick goes to the seat picked on the target picker: 过河拆桥 and
	 * 顺手牵羊 take its cards, 决斗 hurts it, 兵粮寸断 lies before it and 乐不思蜀 before the seat
	 * picked for it, 铁索连环 chains it (a second one, cancelled, is recast for a card), and 火攻
	 * burns it when the user gives up a card of the suit it shows, and 方天画戟's 杀 hurts it; on
	 * the host and on the local side alike.
	 */
	@Test
	public void aTrickAmongThreeSeatsGoesToTheSeatPicked() throws Exception {
		MatchSteps.startMatchOf(3);
		// every seat plays 张飞 (咆哮: no prompt), whose skills the client follows
		for (int seat = 0; seat < 3; seat++) host(seat).script = GameState.players[seat].script = new game.card.General((byte) 2);
		untilOwnPlayStep(120);
		int picked = (me().kind + 2) % 3;
		int third = (me().kind + 1) % 3;
		int raze = trick(1), steal = trick(2), duel = trick(0), indulgence = trick(10), shortage = trick(13);
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1);
		int dodge2 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1, dodge);
		// a general who draws on an empty hand draws a horse, no 杀
		MatchSteps.onTopOfTheDeck(card(c -> c instanceof game.card.DefenceHorse && c.suit == 3));
		hand(me().kind, raze, steal, duel, indulgence, shortage);
		hand(picked, dodge, dodge2);
		hand(third);
		host(picked).depth = GameState.players[picked].depth = 3; // 决斗's damage leaves it standing
		MatchSteps.playAt(raze, picked);
		takeTheFirstCardShown();
		untilOwnPlayStep(30);
		MatchSteps.playAt(steal, picked);
		takeTheFirstCardShown();
		untilOwnPlayStep(30);
		for (int c : new int[] { dodge, dodge2 }) {
			assertTrue("the picked seat lost its cards", host(picked).linkSet.indexOf(c) < 0 && !GameState.players[picked].isInHand(c));
		}
		assertTrue("one was taken", me().isInHand(dodge) || me().isInHand(dodge2));
		MatchSteps.playAt(duel, picked);
		untilOwnPlayStep(60);
		assertEquals("决斗 hurt the seat picked", 2, health(picked));
		MatchSteps.playAt(shortage, picked);
		untilOwnPlayStep(30);
		MatchSteps.playAt(indulgence, third);
		untilOwnPlayStep(30);
		assertEquals(shortage, host(picked).slotGIndex);
		assertEquals(shortage, GameState.players[picked].slotGIndex);
		assertEquals(indulgence, host(third).slotAIndex);
		assertEquals(indulgence, GameState.players[third].slotAIndex);
		int chain = trick(12), chain2 = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 12, chain);
		int fire = trick(14);
		int heart = card(c -> c.suit == 2 && !(c instanceof BaseCard && ((BaseCard) c).type == 0), chain, chain2, fire);
		int heart2 = card(c -> c.suit == 2 && !(c instanceof BaseCard && ((BaseCard) c).type == 0), chain, chain2, fire, heart);
		hand(me().kind, chain, chain2, fire, heart);
		hand(picked, heart2);
		MatchSteps.playAt(chain, picked);
		untilOwnPlayStep(30);
		assertTrue("铁索连环 chained the seat picked", host(picked).isMarked && GameState.players[picked].isMarked);
		play(chain2);
		tap(GameState.popupAd.detailPanel, "cancelButton"); // 重铸
		untilOwnPlayStep(30);
		assertEquals("recast for a card", 3, host(me().kind).linkSet.size);
		assertEquals(3, me().linkSet.size);
		MatchSteps.playAt(fire, picked);
		takeTheCardShown(heart); // the seat showed its heart
		untilOwnPlayStep(30);
		assertEquals("火攻 burnt the seat picked", 1, health(picked));
		// 方天画戟: a 杀 that is the last card is aimed at the seats picked (one here)
		int halberd = card(c -> c instanceof Weapon && ((Weapon) c).typeId == 6);
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		hand(me().kind, halberd, kill);
		hand(picked);
		host(picked).depth = GameState.players[picked].depth = 3;
		play(halberd);
		untilOwnPlayStep(30);
		MatchSteps.playAt(kill, picked);
		untilOwnPlayStep(30);
		assertEquals("the 杀 hurt the seat picked", 2, health(picked));
	}

	@Test
	public void aHarvestGivesEachSeatACardAndItsBoardCloses() throws Exception {
		startMatchOfTwo();
		untilOwnPlayStep(120);
		int harvest = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 7);
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1);
		int dodge2 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1, dodge);
		hand(me().kind, harvest, dodge); // no hand runs empty
		hand(other(), dodge2);
		play(harvest);
		untilOwnPlayStep(30); // the local seat takes a card passively
		assertEquals(2, host(me().kind).linkSet.size);
		assertEquals(2, host(other()).linkSet.size);
		assertFalse("the board of cards closed: it would take the touches", GameState.popupAd.logPanel.visible);
	}

	@Test
	public void equipmentReplacesWhatWasThere() throws Exception {
		startMatchOfTwo();
		untilOwnPlayStep(120);
		int first = card(c -> c instanceof Weapon);
		int second = card(c -> c instanceof Weapon, first);
		hand(me().kind, first, second);
		play(first);
		untilOwnPlayStep(30);
		assertEquals(first, me().slotFIndex);
		play(second);
		untilOwnPlayStep(30);
		assertEquals(second, me().slotFIndex);
		assertEquals(second, host(me().kind).slotFIndex);
		assertFalse("the first weapon left the seat", me().isInHand(first) || host(me().kind).linkSet.indexOf(first) >= 0);
	}

}
