package launch;

import static launch.MatchSteps.card;
import static launch.Start.field;
import static launch.MatchSteps.hand;
import static launch.MatchSteps.play;
import static launch.MatchSteps.startMatchOfTwo;
import static launch.MatchSteps.tapSeat;
import static launch.Start.tap;
import static launch.Start.waitFor;
import static launch.MatchSteps.untilOwnPlayStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentenix.manager.Container;

import game.card.BaseCard;
import game.card.SmartExpressCard;
import game.card.TacticCard;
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
import app.ui.BattlePanel;
import app.ui.CardRow;
import app.ui.Tooltip;
import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.WidgetContainer;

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

	/**
	 * Every seat at 9 health on both sides, so that none falls in the computer's turns before the
	 * local play step (it plays out chains of cards, and the local seat answers nothing).
	 */
	private static void noSeatFallsBeforeTheLocalPlayStep() {
		for (int seat = 0; seat < GameState.players.length; seat++) {
			host(seat).scriptOffset = GameState.players[seat].scriptOffset = host(seat).depth = GameState.players[seat].depth = 9;
		}
	}

	/** Health of the seat, the same on the host and on the local side. */
	private static int health(int seat) {
		assertEquals("host and local side agree", host(seat).depth, GameState.players[seat].depth);
		return host(seat).depth;
	}

	@Test
	public void anAttackAnsweredByADodgeDoesNoDamageAndAnUnansweredOneDoes() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		MatchSteps.setGeneral(other(), 2); // 张飞: no 空城 or 八阵 that keeps the second 杀 off
		int crossbow = card(c -> c instanceof Weapon && ((Weapon) c).typeId == 0);
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		int kill2 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0, kill);
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1);
		int before = health(other());
		// 青龙偃月: the 杀 dodged, the attacker is asked for a 杀 that follows, and the host waits for it
		int blade = card(c -> c instanceof Weapon && ((Weapon) c).typeId == 4);
		int kill3 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0, kill, kill2);
		int kill4 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0, kill, kill2, kill3);
		hand(me().kind, blade, kill3, kill4);
		hand(other(), card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1, dodge));
		play(blade);
		untilOwnPlayStep(30);
		play(kill3);
		MatchSteps.waitForState(165, 5000);
		Start.run(1000);
		assertEquals("the host asks the attacker", 165, GameState.gameTimer.actionQueue.peekState());
		play(kill4);
		untilOwnPlayStep(60);
		assertEquals("the 杀 that follows hurts", --before, health(other()));
		hand(me().kind, crossbow, kill, kill2);
		hand(other(), dodge);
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
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		int peach = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 2);
		hand(me().kind, kill);
		hand(other(), peach);
		host(other()).depth = GameState.players[other()].depth = 1;
		// 夏侯惇, saved, is still asked 刚烈 after the 杀's damage on both sides (the computer
		// declines); at random the host had gone on to the play step without it
		MatchSteps.setGeneral(me().kind, 16);
		MatchSteps.setGeneral(other(), 17);
		play(kill);
		untilOwnPlayStep(60); // the local seat, asked first, gives no 桃
		assertFalse(GameState.players[other()].isDisabled);
		assertEquals("the 桃 brought it back to 1", 1, health(other()));
		assertTrue("the 桃 was played", host(other()).linkSet.indexOf(peach) < 0);
	}

	@Test
	public void aNegationStopsATrick() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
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
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		MatchSteps.setGeneral(other(), 2); // 张飞: no skill that refuses 乐不思蜀 (谦逊, 帷幕)
		int heart = card(c -> c.suit == 2);
		assertTrue("乐不思蜀 fails on a heart", judgedWith(heart, heart));
		untilOwnPlayStep(120);
		int spade = card(c -> c.suit == 3);
		assertFalse("and holds on a spade: no play step", judgedWith(spade, spade));
	}

	@Test
	public void aStolenCardIsPickedFromTheTargetsCards() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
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
	 * burns it when the user gives up a card of the suit it shows (and a seat chained with it; 2 on
	 * 藤甲), and
	 * 方天画戟's 杀 hurts it; a seat killed leaves its hand to a 曹丕 (行殇); on the host and on the
	 * local side alike.
	 */
	@Test
	public void aTrickAmongThreeSeatsGoesToTheSeatPicked() throws Exception {
		MatchSteps.startMatchOf(3);
		noSeatFallsBeforeTheLocalPlayStep();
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
		host(third).isMarked = GameState.players[third].isMarked = true; // chained as well: the fire passes to it
		host(third).depth = GameState.players[third].depth = 3;
		MatchSteps.playAt(fire, picked);
		takeTheCardShown(heart); // the seat showed its heart
		untilOwnPlayStep(30);
		assertEquals("火攻 burnt the seat picked", 1, health(picked));
		assertEquals("and the third seat chained", 2, health(third));
		// 藤甲 worn, 火攻 burns for one more
		int fire2 = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 14, fire);
		int rattan = card(c -> c instanceof game.card.ShieldCard && ((game.card.ShieldCard) c).shieldType == 2);
		int heart3 = card(c -> c.suit == 2 && !(c instanceof BaseCard && ((BaseCard) c).type == 0), chain, chain2, fire, heart, heart2, fire2, rattan);
		int heart4 = card(c -> c.suit == 2 && !(c instanceof BaseCard && ((BaseCard) c).type == 0), chain, chain2, fire, heart, heart2, fire2, rattan, heart3);
		hand(me().kind, fire2, heart3);
		hand(picked, heart4);
		host(picked).slotE = GameState.players[picked].slotE = (game.card.ShieldCard) GameState.cards[rattan];
		host(picked).slotEIndex = GameState.players[picked].slotEIndex = rattan;
		host(picked).isMarked = GameState.players[picked].isMarked = false;
		host(picked).depth = GameState.players[picked].depth = 3;
		MatchSteps.playAt(fire2, picked);
		takeTheCardShown(heart3);
		untilOwnPlayStep(30);
		assertEquals("火攻 on 藤甲 took 2", 1, health(picked));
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
		// 行殇 (曹丕): a seat killed (not the lord: the match goes on) leaves its hand to the local seat
		MatchSteps.setGeneral(me().kind, 32);
		int dead = GameState.players[picked].ownerIndex == 0 ? third : picked;
		int duel2 = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 0, duel); // the 杀 of the turn is played
		int raze2 = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 1, raze);
		hand(me().kind, duel2);
		hand(dead, raze2);
		hand(3 - me().kind - dead);
		host(dead).depth = GameState.players[dead].depth = 1;
		MatchSteps.playAt(duel2, dead);
		untilOwnPlayStep(30);
		assertTrue(host(dead).isDisabled && GameState.players[dead].isDisabled);
		assertTrue("行殇 took its card", host(me().kind).linkSet.indexOf(raze2) >= 0 && me().isInHand(raze2));
		assertEquals(host(me().kind).linkSet.size, me().linkSet.size);
		assertEquals(0, GameState.players[dead].linkSet.size);
	}

	/**
	 * 驱虎 (荀彧, the computer's only): its K 闪 against the local seat's A of a trick, a card of a
	 * higher tier but a lower rank; the rank wins, so the third seat (the one in the local seat's
	 * range) is hurt and the user is not, on the host and on the local side alike. (Of two seats,
	 * the seat to hurt would be the user itself, hurt whoever wins.)
	 */
	@Test
	public void theComputersQuhuIsWonByTheHigherRank() throws Exception {
		MatchSteps.startMatchOf(3);
		noSeatFallsBeforeTheLocalPlayStep();
		for (int seat = 0; seat < 3; seat++) host(seat).script = GameState.players[seat].script = new game.card.General((byte) 2);
		untilOwnPlayStep(120);
		// the user is the computer seat of the lower role (a spy may spare the lord): the other is its foe
		int user = (me().kind + 1) % 3;
		if (host(user).ownerIndex > host(3 - me().kind - user).ownerIndex) user = 3 - me().kind - user;
		int third = 3 - me().kind - user;
		MatchSteps.setGeneral(user, 39);
		int king = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1 && c.rank == 12);
		int ace = card(c -> c instanceof SmartExpressCard && c.rank == 0);
		hand(me().kind, ace);
		hand(user, king);
		hand(third);
		int horse = card(c -> c instanceof game.card.DefenceHorse); // the user out of the local seat's range
		host(user).slotD = GameState.players[user].slotD = (game.card.DefenceHorse) GameState.cards[horse];
		host(user).slotDIndex = GameState.players[user].slotDIndex = horse;
		int[] seats = { me().kind, user, third }, health = { 4, 2, 3 }; // the target above the user
		for (int i = 0; i < 3; i++) {
			host(seats[i]).scriptOffset = GameState.players[seats[i]].scriptOffset = host(seats[i]).depth = GameState.players[seats[i]].depth = health[i];
		}
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1 && c.rank < 12);
		MatchSteps.onTopOfTheDeck(dodge); // the user draws nothing to play, nothing above its K
		MatchSteps.onTopOfTheDeck(card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1 && c.rank < 12, dodge));
		host(third).state.marked = GameState.players[third].state.marked = true; // its turn passed over
		tap(GameState.popupAd.actionPanel, "cancelButton");
		MatchSteps.waitForState(202, 30000);
		play(ace);
		untilOwnPlayStep(60);
		assertEquals("the user won: not hurt", 2, health(user));
		assertEquals("the third seat is", 2, health(third));
		assertEquals(4, health(me().kind));
	}

	/**
	 * The discard step takes the cards picked by touches, where the hand is longer than the strip
	 * shows (the strip is drawn aside for the last ones) and a try refused left cards picked.
	 */
	@Test
	public void aDiscardOfALongHandIsTakenByTouches() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		// 张飞 on both seats: no skill of the next turn gives the local seat cards
		MatchSteps.setGeneral(me().kind, 2);
		MatchSteps.setGeneral(other(), 2);
		hand(me().kind, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		host(me().kind).depth = me().depth = 1;
		Start.run(800); // the strip settles
		tap(GameState.popupAd.menuPanel.getChild(0)); // picked before the play step ends
		tap(GameState.popupAd.actionPanel, "cancelButton");
		MatchSteps.waitForState(5, 3000);
		tap(GameState.popupAd.actionPanel, "cancelButton"); // one card picked: refused
		assertEquals(5, me().eventQueue.peekState());
		MatchSteps.playPassively();
		for (int i = 0; i < 20 && me().eventQueue.peekState() == 5; i++) Start.run(100);
		// the other seat's turn may have taken the card kept since
		assertTrue("one card kept", me().linkSet.size <= 1 && host(me().kind).linkSet.size <= 1);
	}

	/** A lord that kills its loyalist loses all its cards, on the host and the local side alike. */
	@Test
	public void aLordThatKillsItsLoyalistLosesItsCards() throws Exception {
		MatchSteps.startMatchOf(3);
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		// 张飞 on every seat from here (no skill comes between the steps); set earlier, the other
		// two 张飞's 杀 could end the match before the local play step
		for (int seat = 0; seat < 3; seat++) MatchSteps.setGeneral(seat, 2);
		int loyalist = (me().kind + 1) % 3, rebel = (me().kind + 2) % 3;
		host(me().kind).ownerIndex = me().ownerIndex = 0;
		host(loyalist).ownerIndex = GameState.players[loyalist].ownerIndex = 1;
		host(rebel).ownerIndex = GameState.players[rebel].ownerIndex = 2;
		int duel = trick(0);
		hand(me().kind, duel, card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1));
		hand(loyalist);
		host(loyalist).depth = GameState.players[loyalist].depth = 1;
		MatchSteps.playAt(duel, loyalist);
		untilOwnPlayStep(30);
		assertTrue(host(loyalist).isDisabled && GameState.players[loyalist].isDisabled);
		assertEquals("the host took the lord's 闪", 0, host(me().kind).linkSet.size);
		assertEquals(0, me().linkSet.size);
	}

	/**
	 * A computer 貂蝉 with nothing else to play uses 离间 on 贾诩 (帷幕, which refuses only black
	 * tricks), the seat it takes for a foe, and the local 张飞: a red 闪 discarded, the 决斗 hurts one
	 * of the two, on the host and the local side alike, and the turn comes back to the local seat.
	 */
	@Test
	public void aComputerDiaochanSetsTwoMalesAgainstEachOtherOneWithWeimu() throws Exception {
		MatchSteps.startMatchOf(3);
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		int diaochan = host((me().kind + 1) % 3).ownerIndex != 3 ? (me().kind + 1) % 3 : (me().kind + 2) % 3; // not the spy: its picks go by relation
		int jiaxu = 3 - me().kind - diaochan;
		MatchSteps.setGeneral(me().kind, 2); // 张飞
		MatchSteps.setGeneral(jiaxu, 31); // 贾诩: 帷幕
		MatchSteps.setGeneral(diaochan, 24); // 貂蝉: 离间
		int[][] relations = (int[][]) field(GameState.gameTimer.annotator, "relations");
		relations[diaochan][jiaxu] = 100; // the foe
		relations[diaochan][me().kind] = 20; // picked as the other male, no foe
		host(jiaxu).state.marked = GameState.players[jiaxu].state.marked = true; // its turn passed over
		host(jiaxu).depth = GameState.players[jiaxu].depth = 3;
		host(me().kind).depth = me().depth = 4;
		host(diaochan).depth = GameState.players[diaochan].depth = 3;
		int red = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1 && c.suit == 2);
		int red2 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1 && c.suit == 2, red);
		hand(me().kind);
		hand(jiaxu);
		hand(diaochan);
		MatchSteps.onTopOfTheDeck(red); // 貂蝉 draws two 闪: nothing to play but 离间
		MatchSteps.onTopOfTheDeck(red2);
		tap(GameState.popupAd.actionPanel, "cancelButton"); // 弃牌: the turn ends
		for (int i = 0; i < 100 && GameState.gameTimer.currentSlot.kind != diaochan; i++) Start.run(100); // taken: no second 弃牌
		untilOwnPlayStep(60);
		assertFalse("a 闪 discarded for 离间 " + MatchSteps.states(), host(diaochan).linkSet.indexOf(red) >= 0 && host(diaochan).linkSet.indexOf(red2) >= 0);
		assertEquals(host(diaochan).linkSet.size, GameState.players[diaochan].linkSet.size);
		assertEquals("the 决斗 hurt one of the two", 4 + 3 - 1, health(me().kind) + health(jiaxu));
	}

	@Test
	public void aHarvestGivesEachSeatACardAndItsBoardCloses() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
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

	/** Lets the match run, the local seat answering passively, until it is asked at the state. */
	private static void untilAsked(int state) throws Exception {
		for (int i = 0; i < 300 && me().eventQueue.peekState() != state; i++) {
			MatchSteps.playPassively();
			Start.run(200);
		}
		assertEquals(state, me().eventQueue.peekState());
		Start.run(300); // the prompt settles
	}

	/** The local seat takes the skill the menu dialog asks about. */
	private static void accept() throws Exception {
		tap(GameState.popupAd.summaryPanel, "leftOnButton");
	}

	/** The first card of the hand list, then its play button. */
	private static void pickFirstCard() throws Exception {
		tap(((com.rentenix.manager.WidgetContainer) field(GameState.popupAd.statusList, "headSlot")).getChild(0));
		tap(GameState.popupAd.statusList, "playButton");
	}

	@Test
	public void skillAnswersThatCarryAPickReachTheHost() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		MatchSteps.setGeneral(other(), 2); // 张飞: no skill that meets these
		host(other()).depth = GameState.players[other()].depth = 9; // it takes every hit below
		host(me().kind).depth = me().depth = 9; // and the other seat's turns between them do not bring this one to dying (12)
		// 烈弓 (黄忠): the 杀 cannot be dodged
		MatchSteps.setGeneral(me().kind, 26);
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1);
		hand(me().kind, kill);
		hand(other(), dodge);
		play(kill);
		untilAsked(185);
		accept();
		untilOwnPlayStep(30);
		assertEquals("the 闪 was not asked for", 8, health(other()));
		// 反馈 (司马懿): lost a 决斗, it takes the source's card
		MatchSteps.setGeneral(me().kind, 16);
		int duel = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 0);
		int peach = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 2);
		hand(me().kind, duel);
		hand(other(), kill, peach);
		play(duel);
		untilAsked(110);
		accept();
		pickFirstCard();
		untilOwnPlayStep(30);
		assertTrue("the 桃 changed hands", me().isInHand(peach) && host(me().kind).linkSet.indexOf(peach) >= 0);
		// 鬼才: the judgement of 乐不思蜀 is changed for a heart of the hand
		int indulgence = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 10);
		int heart = card(c -> c.suit == 2 && c instanceof BaseCard, peach);
		int dodge2 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1, dodge);
		int dodge3 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1, dodge, dodge2);
		// the judgements below, cards that no seat holds
		int spade = card(c -> c.suit == 3, kill, dodge, duel, peach, indulgence, heart, dodge2, dodge3);
		int spade2 = card(c -> c.suit == 3, kill, dodge, duel, peach, indulgence, heart, dodge2, dodge3, spade);
		int spade3 = card(c -> c.suit == 3, kill, dodge, duel, peach, indulgence, heart, dodge2, dodge3, spade, spade2);
		hand(me().kind, indulgence, heart);
		play(indulgence);
		untilOwnPlayStep(30);
		MatchSteps.onTopOfTheDeck(spade);
		tap(GameState.popupAd.actionPanel, "cancelButton"); // 弃牌: the turn ends
		untilAsked(106);
		// meanwhile the other seat is given a 杀 and draws two 闪 (nothing else to play)
		hand(me().kind, heart, dodge);
		hand(other(), kill);
		MatchSteps.onTopOfTheDeck(dodge2);
		MatchSteps.onTopOfTheDeck(dodge3);
		accept();
		pickFirstCard();
		for (int i = 0; i < 50 && GameState.players[other()].slotA != null; i++) Start.run(100);
		assertTrue(lastLogged("【乐不思蜀】").endsWith("可以出牌"));
		assertFalse(me().isInHand(heart) || host(me().kind).linkSet.indexOf(heart) >= 0);
		// 雷击 (张角): its 闪 played, it judges the other seat, which takes 2 on a spade
		MatchSteps.setGeneral(me().kind, 25);
		untilAsked(17);
		play(dodge);
		untilAsked(179);
		MatchSteps.onTopOfTheDeck(spade2);
		accept();
		tapSeat(other());
		for (int i = 0; i < 50 && GameState.players[other()].depth > 6; i++) Start.run(100);
		assertEquals(6, health(other()));
		// 洛神 (甄姬), at the start of its turn: a black judgement joins the hand
		MatchSteps.setGeneral(me().kind, 21);
		untilAsked(134);
		MatchSteps.onTopOfTheDeck(spade3);
		accept();
		untilOwnPlayStep(60); // asked again, it declines (26): the turn goes on
		assertTrue(me().isInHand(spade3) && host(me().kind).linkSet.indexOf(spade3) >= 0);
		// 烈刃 (祝融): its 杀 hurts, the 拼点 is taken up on the hand list with a K, higher than the
		// other seat's cards: won, the other seat's card left is picked; the match goes on and the
		// hands agree
		MatchSteps.setGeneral(me().kind, 38);
		int king = card(c -> c.rank == 12, kill, dodge, duel, peach, indulgence, heart, dodge2, dodge3, spade, spade2, spade3);
		hand(me().kind, kill, king);
		hand(other(), peach, duel);
		play(kill);
		for (int i = 0; i < 50 && me().eventQueue.peekState() != 237; i++) Start.run(100);
		Start.run(300); // the hand list settles
		pickFirstCard();
		for (int i = 0; i < 50 && me().eventQueue.peekState() != 240; i++) Start.run(100);
		Start.run(300);
		pickFirstCard();
		untilOwnPlayStep(30);
		assertEquals(5, health(other()));
		assertEquals("one card compared, one taken", 0, host(other()).linkSet.size);
		assertTrue(host(me().kind).linkSet.size == 1 && (me().isInHand(peach) || me().isInHand(duel)));
		for (int seat = 0; seat < 2; seat++) {
			int[] held = host(seat).linkSet.toArray(), seen = GameState.players[seat].linkSet.toArray();
			java.util.Arrays.sort(held);
			java.util.Arrays.sort(seen);
			assertEquals("the hands agree", java.util.Arrays.toString(held), java.util.Arrays.toString(seen));
		}
	}

	@Test
	public void equipmentReplacesWhatWasThere() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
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

	/**
	 * The weapon answers and the 杀 in answer go to the host as it reads them: 寒冰剑's two cards
	 * picked on the hand list are discarded instead of the damage; 借刀杀人's owner and victim
	 * picked on the target picker reach the host, whose owner, without a 杀, gives the weapon up;
	 * in a 决斗 the local seat's 杀 (57) is the card that leaves its hand, and the duel is won.
	 */
	@Test
	public void weaponAnswersAndAKillInAnswerReachTheHost() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		// 张飞 on both seats: no skill that meets these (the random ones did: 铁骑 asks before
		// 寒冰剑, 无双 asks two 杀 in the 决斗, 连营 draws the other seat a card to answer with)
		MatchSteps.setGeneral(me().kind, 2);
		MatchSteps.setGeneral(other(), 2);
		int ice = card(c -> c instanceof Weapon && ((Weapon) c).typeId == 8);
		int axe = card(c -> c instanceof Weapon && ((Weapon) c).typeId == 3);
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		int kill2 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0, kill);
		int kill3 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0, kill, kill2);
		int duel = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 0);
		int borrow = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 8);
		int[] peach = new int[4];
		for (int i = 0; i < peach.length; i++) peach[i] = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 2, java.util.Arrays.copyOf(peach, i));
		hand(me().kind, ice, kill, borrow, duel, kill2, peach[0]);
		hand(other(), peach[1], peach[2], peach[3]); // red, no 杀: no 闪 either, whatever the general
		int before = health(other());
		play(ice);
		untilOwnPlayStep(30);
		play(kill);
		MatchSteps.waitForState(63, 10000); // no 闪: 寒冰剑 is offered
		com.rentenix.manager.WidgetContainer cards = (com.rentenix.manager.WidgetContainer) field(GameState.popupAd.statusList, "headSlot");
		for (int i = 0; i < 50 && cards.getChildCount() < 2; i++) Start.run(100);
		tap(cards.getChild(0));
		tap(cards.getChild(1));
		tap(GameState.popupAd.statusList, "playButton");
		untilOwnPlayStep(30);
		assertEquals("寒冰剑: no damage", before, health(other()));
		assertEquals("寒冰剑: the two cards picked were discarded", 1, host(other()).linkSet.size);
		assertEquals(1, GameState.players[other()].linkSet.size);

		hand(other()); // no card to play a 杀 with
		GameState.players[other()].equip(axe);
		host(other()).slotF = (Weapon) GameState.cards[axe];
		host(other()).slotFIndex = axe;
		play(borrow);
		tapSeat(other()); // the weapon's owner
		Start.run(300);
		tapSeat(me().kind); // the seat it is to attack
		for (int i = 0; i < 50 && host(other()).slotF != null; i++) Start.run(100); // the host takes it
		untilOwnPlayStep(30);
		assertTrue("the owner gave its weapon up", me().isInHand(axe) && host(me().kind).linkSet.indexOf(axe) >= 0);
		assertNull(host(other()).slotF);

		// with one health point and no other card it answers a 决斗 with its 杀 (TurnResolver)
		hand(other(), kill3);
		host(other()).depth = GameState.players[other()].depth = 1;
		play(duel);
		MatchSteps.waitForState(46, 10000); // the local seat's turn to give a 杀
		play(kill2);
		for (int i = 0; i < 50 && host(other()).depth > 0; i++) Start.run(100);
		assertFalse("the 杀 given left the hand", me().isInHand(kill2) || host(me().kind).linkSet.indexOf(kill2) >= 0);
		assertTrue("the other cards stayed", me().isInHand(peach[0]) && host(me().kind).linkSet.indexOf(peach[0]) >= 0);
		assertTrue("the 决斗 was lost by the other seat", host(other()).depth <= 0);
	}

	/**
	 * A computer's 杀 dodged, its 贯石斧 offered with one card besides the axe: it cannot give two,
	 * declines, and the dodge stands.
	 */
	@Test
	public void aComputersAxeWithOneOtherCardLetsTheDodgeStand() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		MatchSteps.setGeneral(me().kind, 2); // 张飞 on both seats
		MatchSteps.setGeneral(other(), 2);
		// the other seat is the lord and takes the local seat for a foe: it would force the hit
		host(other()).ownerIndex = GameState.players[other()].ownerIndex = 0;
		host(me().kind).ownerIndex = me().ownerIndex = 2;
		((int[][]) field(GameState.gameTimer.annotator, "relations"))[other()][me().kind] = 100;
		int axe = card(c -> c instanceof Weapon && ((Weapon) c).typeId == 3);
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		// a 闪 of the axe's suit: the host counts the two for the axe, the computer has one to give
		int spare = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1 && c.suit == GameState.cards[axe].suit);
		int borrow = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 8);
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1, spare);
		hand(me().kind, borrow, dodge);
		hand(other(), kill, spare);
		GameState.players[other()].equip(axe);
		host(other()).slotF = (Weapon) GameState.cards[axe];
		host(other()).slotFIndex = axe;
		int before = health(me().kind);
		play(borrow); // 借刀杀人: the axe's owner is to attack the local seat, and has a 杀
		tapSeat(other());
		Start.run(300);
		tapSeat(me().kind);
		MatchSteps.waitForState(17, 10000); // it attacks: the local seat is asked for a 闪
		play(dodge);
		untilOwnPlayStep(3); // it answers at once (not after the host's wait for a seat that is silent)
		assertEquals("the dodge stood", before, health(me().kind));
		assertTrue("the other card stayed", host(other()).linkSet.indexOf(spare) >= 0);
	}

	/**
	 * The lord's skills ask the local seat as the host does (the other seat is the lord): 护驾
	 * (曹操) asks the Wei seat for a 闪 and the one given dodges the 杀, declined the 杀 hurts; with
	 * 八卦阵 the Wei seat judges first: red dodges, black asks it for a 闪 of its hand; 激将
	 * (刘备) asks the Shu seat for a 杀 and the one given answers the 决斗, declined the 决斗 hurts the
	 * lord; the lord's health agrees on both sides. 急智 (黄月英) draws a card on its 决斗, on both
	 * sides.
	 */
	@Test
	public void theLordsSkillsAskTheLocalSeat() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		int lord = other();
		host(lord).ownerIndex = GameState.players[lord].ownerIndex = 0;
		host(me().kind).ownerIndex = me().ownerIndex = 2;
		// the lord of a table of two takes the other seat for a foe (Conflicts.initialize) and
		// asks it nothing: here it takes it for neither friend nor foe
		((int[][]) field(GameState.gameTimer.annotator, "relations"))[lord][me().kind] = 0;
		MatchSteps.setGeneral(lord, 15); // 曹操
		MatchSteps.setGeneral(me().kind, 18); // 张辽, of Wei
		int crossbow = card(c -> c instanceof Weapon && ((Weapon) c).typeId == 0);
		int[] kill = new int[6];
		for (int i = 0; i < kill.length; i++) kill[i] = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0, java.util.Arrays.copyOf(kill, i));
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1);
		int dodge2 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1, dodge);
		int peach = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 2);
		int duel = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 0);
		int bagua = card(c -> c instanceof game.card.ShieldCard && ((game.card.ShieldCard) c).shieldType == 0);
		int[] used = { crossbow, kill[0], kill[1], kill[2], kill[3], kill[4], kill[5], dodge, dodge2, peach, duel, bagua };
		int red = card(c -> c.suit == 2, used), black = card(c -> c.suit == 3, used); // the judgements
		hand(me().kind, crossbow, kill[0], kill[1], dodge, peach, bagua, kill[4], kill[5], dodge2);
		hand(lord);
		int before = health(lord);
		play(crossbow);
		untilOwnPlayStep(30);
		play(kill[0]);
		untilAsked(103);
		play(dodge);
		untilOwnPlayStep(30);
		assertEquals("the 闪 given dodged the 杀", before, health(lord));
		play(kill[1]);
		untilAsked(103);
		tap(GameState.popupAd.actionPanel, "endTurnButton"); // 放弃
		untilOwnPlayStep(30);
		assertEquals("declined, the 杀 hurt", before - 1, health(lord));
		// 八卦阵 equipped, the seat asked judges first: red, the 闪 judged is the lord's; black, the
		// same seat is asked for a 闪 of its hand, on both sides
		play(bagua);
		untilOwnPlayStep(30);
		MatchSteps.onTopOfTheDeck(red);
		play(kill[4]);
		untilAsked(137, 30);
		accept();
		untilOwnPlayStep(30);
		assertEquals("the 闪 judged dodged the 杀", before - 1, health(lord));
		host(me().kind).state.drawCount = me().state.drawCount = 0; // 八卦阵 is offered once until the seat is a 杀's target
		MatchSteps.onTopOfTheDeck(black);
		play(kill[5]);
		untilAsked(137, 30);
		accept();
		untilAsked(103);
		play(dodge2);
		untilOwnPlayStep(30);
		assertEquals("judged black, the 闪 of the hand dodged the 杀", before - 1, health(lord));

		MatchSteps.setGeneral(lord, 0); // 刘备
		MatchSteps.setGeneral(me().kind, 6); // 黄月英, of Shu
		hand(me().kind, duel, kill[2], kill[3], peach);
		hand(lord);
		play(duel);
		untilAsked(73);
		assertEquals("急智 drew a card", 4, host(me().kind).linkSet.size);
		assertEquals("the local side follows", 4, me().linkSet.size);
		play(kill[2]);
		MatchSteps.waitForState(46, 10000); // the 杀 given answered the 决斗: the local seat's turn
		play(kill[3]);
		untilAsked(73);
		tap(GameState.popupAd.actionPanel, "endTurnButton");
		untilOwnPlayStep(30);
		assertEquals("declined, the 决斗 hurt the lord", before - 2, health(lord));
		int[] held = host(me().kind).linkSet.toArray(), seen = me().linkSet.toArray();
		java.util.Arrays.sort(held);
		java.util.Arrays.sort(seen);
		assertEquals("the hands agree", java.util.Arrays.toString(held), java.util.Arrays.toString(seen));
	}

	/**
	 * The opening, by touches on its bottom menu: a redraw gives the local seat the host's new
	 * hand (228), and a 极限卡 picked on its board (绝境: no 桃 in the play step) is used up, its
	 * rule holds, and the seat is ready: the match starts.
	 */
	@Test
	public void theOpeningsRedrawAndExtremeCardReachTheHost() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
		int desperate = 0;
		while (!(GameState.generals[desperate] instanceof game.card.JixianCard && ((game.card.JixianCard) GameState.generals[desperate]).cardId == 3)) desperate++;
		GameState.deckState.counts[desperate] = 1;
		me().node.mana = 1;
		int[] dealt = host(me().kind).linkSet.toArray();
		tap(GameState.popupAd.bottomMenu.coinButton); // 换牌
		for (int i = 0; i < 30 && java.util.Arrays.equals(dealt, host(me().kind).linkSet.toArray()); i++) Start.run(100);
		Start.run(500);
		int[] redrawn = host(me().kind).linkSet.toArray();
		assertFalse("the host dealt a new hand", java.util.Arrays.equals(dealt, redrawn));
		int[] shown = me().linkSet.toArray();
		java.util.Arrays.sort(redrawn);
		java.util.Arrays.sort(shown);
		assertEquals("the local seat holds the new hand", java.util.Arrays.toString(redrawn), java.util.Arrays.toString(shown));

		tap(GameState.popupAd.bottomMenu.freeButton); // 极限卡
		com.rentenix.manager.WidgetContainer cards = (com.rentenix.manager.WidgetContainer) field(GameState.popupAd.rewardPanel, "cardList");
		for (int i = 0; i < 50 && !(GameState.popupAd.rewardPanel.visible && cards.getChildCount() > 0); i++) Start.run(100);
		for (int i = 0; i < cards.getChildCount(); i++) {
			if (((app.ui.Tooltip) cards.getChild(i)).kind == desperate) tap(cards.getChild(i));
		}
		tap(GameState.popupAd.rewardPanel, "confirmButton");
		assertFalse("the board closed", GameState.popupAd.rewardPanel.visible);
		untilOwnPlayStep(120); // the seat was ready: the match started
		String deck = "剩" + GameState.gameTimer.bitReader.availableCount() + "张洗牌" + GameState.gameTimer.bitReader.getGeneration() + "次";
		assertEquals("the deck panel reads the host's deck", deck, String.join("", (String[]) field(GameState.popupAd.turnBar, "lines")));
		assertEquals("the card was used up", 0, GameState.deckState.counts[desperate]);
		int peach = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 2);
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1);
		hand(me().kind, peach, dodge);
		host(me().kind).depth = GameState.players[me().kind].depth = 1;
		play(peach);
		assertTrue("绝境: no 桃 in the play step", me().isInHand(peach) && host(me().kind).linkSet.indexOf(peach) >= 0);
		assertEquals(1, health(me().kind));
	}
	/**
	 * Lets the match run, the local seat answering passively, until it is asked the yes/no prompt
	 * of the state and the host waits for it (the local side asks on its own, and may ask a moment
	 * before the host gets there: a person's answer takes longer) (at most secs).
	 */
	private static void untilAsked(int state, int secs) throws Exception {
		for (int i = 0; i < secs * 5 && !(me().eventQueue.peekState() == state && GameState.popupAd.summaryPanel.visible
				&& GameState.gameTimer.actionQueue.peekState() == state); i++) {
			MatchSteps.playPassively();
			Start.run(200);
		}
		assertEquals("asked", state, me().eventQueue.peekState());
		assertTrue("the prompt shows", GameState.popupAd.summaryPanel.visible);
	}

	/**
	 * Waits (10 s at most) until the host and the local side offer 修罗 for the same judgement card
	 * and the hand list asks: its place (0 闪电, 1 乐不思蜀, 2 兵粮寸断), or -1.
	 */
	private static int xiuluoOffered() throws Exception {
		for (int i = 0; i < 100; i++) {
			app.state.StateStack local = me().eventQueue, host = GameState.gameTimer.actionQueue;
			if (me().canAct && GameState.popupAd.statusList.visible && local.peekState() == 226 && host.peekState() == 226
					&& ((app.frame.FlaggedRecord2) local.peekCard()).value1 == ((app.frame.FlaggedRecord2) host.peekCard()).value1) {
				return ((app.frame.FlaggedRecord2) local.peekCard()).value1;
			}
			Start.run(100);
		}
		return -1;
	}

	/**
	 * The local seat ends its turn (弃牌) with the other seat turned over, whose turn is then passed
	 * over: nothing of that turn comes between the prompts (its random cards played, a 乐不思蜀
	 * skipping the next play step, which a second draw step followed, or damage).
	 */
	private static void endTurnPassingOverTheOtherSeat() throws Exception {
		host(other()).state.marked = GameState.players[other()].state.marked = true;
		tap(GameState.popupAd.actionPanel, "cancelButton");
	}

	/**
	 * Three heroes: 修罗 (神吕布's second form) at the local seat's turn start, declined for the
	 * 闪电 and then, offered the 乐不思蜀 next, answered on the
	 * hand list with a card of the 乐不思蜀's suit: both leave the seat, on both sides; the deck
	 * rebuilt a third time, the next draw ends the match (a draw) on the local side too.
	 */
	@Test
	public void threeHeroesXiuluoAndTheDeckRebuiltToTheEnd() throws Exception {
		Container modes = MatchSteps.toModeSelect();
		tap(modes, "startButton");
		waitFor("BattleScreen", 5000);
		if (me().ownerIndex != 0) MatchSteps.pickFirstGeneral();
		untilOwnPlayStep(120);
		MatchSteps.setGeneral(me().kind, 36);
		host(me().kind).state.hasCharge = me().state.hasCharge = true;
		host(me().kind).depth = me().depth = me().scriptOffset; // no discard at the turn's end
		int indulgence = trick(10);
		int lightning = trick(11);
		int same = card(c -> c.suit == GameState.cards[indulgence].suit, indulgence, lightning);
		int same2 = card(c -> c.suit == GameState.cards[indulgence].suit, indulgence, lightning, same); // were one taken in 吕布's turn
		GameState.gameTimer.bitReader.reserveAll(new int[] { indulgence, lightning, same, same2 }); // out of the deck
		hand(me().kind, same, same2);
		host(me().kind).slotA = me().slotA = GameState.cards[indulgence];
		host(me().kind).slotAIndex = me().slotAIndex = indulgence;
		host(me().kind).slotB = me().slotB = GameState.cards[lightning];
		host(me().kind).slotBIndex = me().slotBIndex = lightning;
		for (int seat = 0; seat < GameState.players.length; seat++) {
			if (seat == me().kind) continue;
			hand(seat); // none holds the cards above
			host(seat).state.marked = GameState.players[seat].state.marked = true;
			host(seat).depth = GameState.players[seat].depth = host(seat).scriptOffset; // none falls before the prompt
		}
		tap(GameState.popupAd.actionPanel, "cancelButton");
		// a passive answer on the hand list (226's prompt) would decline the 闪电's offer as it shows
		for (int i = 0; i < 300 && me().eventQueue.peekState() != 226; i++) {
			if (!GameState.popupAd.statusList.visible) MatchSteps.playPassively();
			Start.run(200);
		}
		assertEquals(226, me().eventQueue.peekState());
		if (xiuluoOffered() == 0) { // the 闪电 offered first, unless a passive answer declined it as it showed
			tap(GameState.popupAd.statusList, "actionButton"); // kept
		}
		int offered = xiuluoOffered();
		assertEquals("then the 乐不思蜀, on the host and the local side " + MatchSteps.states(), 1, offered);
		// the 闪电 judged after the offers misses (a card put on top before the prompt may go to 吕布's draw)
		MatchSteps.onTopOfTheDeck(card(c -> c.suit == 2, indulgence, lightning, same, same2));
		takeTheCardShown(same);
		untilOwnPlayStep(30);
		assertNull("the 乐不思蜀 left on the host", host(me().kind).slotA);
		assertNull("and on the local side", me().slotA);
		assertFalse("the card of its suit was discarded", me().isInHand(same) || host(me().kind).linkSet.indexOf(same) >= 0);
		assertEquals("the hands agree", host(me().kind).linkSet.size, me().linkSet.size);
		java.lang.reflect.Field rebuilt = app.slots.SlotAllocator.class.getDeclaredField("generation");
		rebuilt.setAccessible(true);
		rebuilt.setInt(GameState.gameTimer.bitReader, 3);
		tap(GameState.popupAd.actionPanel, "cancelButton");
		for (int i = 0; i < 100 && !"MessageDialog".equals(Start.top()); i++) {
			MatchSteps.playPassively(); // a hand past the seat's health is discarded first
			Start.run(100);
		}
		assertEquals("the result prompt " + MatchSteps.states(), "MessageDialog", Start.top());
		assertFalse(GameState.running);
	}

	@Test
	public void promptsOfTheDrawStepAndSkillPicksReachTheHost() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		MatchSteps.setGeneral(other(), 9); // 吕蒙: no skill that meets these (大乔's 国色 skipped a play step)
		// the other seat's turn below cannot kill it (worn down to 0 by the random turns, it died)
		host(me().kind).scriptOffset = me().scriptOffset = host(me().kind).depth = me().depth = 9;
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1);
		MatchSteps.setGeneral(me().kind, 18); // 突袭 at the draw step
		hand(me().kind);
		hand(other(), dodge);
		endTurnPassingOverTheOtherSeat();
		untilAsked(118, 120);
		java.util.List<Integer> theirs = new java.util.ArrayList<>();
		for (int i = 0; i < host(other()).linkSet.size; i++) theirs.add(host(other()).linkSet.get(i));
		tap(GameState.popupAd.summaryPanel, "leftOnButton");
		tapSeat(other()); // the target picker
		tap(GameState.popupAd.detailPanel, "confirmButton");
		untilOwnPlayStep(30);
		assertEquals("a card taken instead of the draw", 1, host(me().kind).linkSet.size);
		boolean taken = false;
		for (int i = 0; i < host(me().kind).linkSet.size; i++) taken |= theirs.contains(host(me().kind).linkSet.get(i));
		assertTrue("from the other seat", taken);
		assertEquals("the local side follows", host(me().kind).linkSet.size, me().linkSet.size);

		MatchSteps.setGeneral(me().kind, 19); // 裸衣 at the draw step
		endTurnPassingOverTheOtherSeat();
		untilAsked(123, 120);
		tap(GameState.popupAd.summaryPanel, "leftOnButton");
		untilOwnPlayStep(30);
		assertTrue("裸衣 on the host", host(me().kind).state.hasChanged);
		assertTrue("and on the local side", me().state.hasChanged);

		MatchSteps.setGeneral(me().kind, 41); // 再起 at the draw step, wounded: a heart drawn heals instead
		host(me().kind).depth = me().depth = 7;
		int heart = card(c -> c.suit == 2, dodge), spade = card(c -> c.suit == 3, dodge);
		hand(me().kind);
		endTurnPassingOverTheOtherSeat();
		untilAsked(259, 120);
		MatchSteps.onTopOfTheDeck(spade);
		MatchSteps.onTopOfTheDeck(heart);
		tap(GameState.popupAd.summaryPanel, "leftOnButton");
		untilOwnPlayStep(30);
		assertEquals("the heart healed", 8, health(me().kind));
		assertTrue("the spade joined the hand", me().isInHand(spade) && host(me().kind).linkSet.indexOf(spade) >= 0);
		assertEquals("the hands agree", host(me().kind).linkSet.size, me().linkSet.size);
		endTurnPassingOverTheOtherSeat(); // 再起 not used: the draw as usual, the ask gone on the local side
		untilAsked(259, 120);
		tap(GameState.popupAd.summaryPanel, "leftOffButton");
		untilOwnPlayStep(30);
		assertEquals("nothing left under the play step", 0, me().eventQueue.stateAt(1));
		assertEquals(host(me().kind).linkSet.size, me().linkSet.size);

		MatchSteps.setGeneral(me().kind, 29); // 英魂 at the turn's start, wounded
		host(me().kind).depth = me().depth = me().scriptOffset - 1;
		endTurnPassingOverTheOtherSeat();
		untilAsked(194, 120);
		tap(GameState.popupAd.summaryPanel, "leftOnButton");
		tapSeat(other()); // one seat: the tap confirms
		assertEquals("draw X and discard one, or the other way round", 198, me().eventQueue.peekState());
		tap(GameState.popupAd.summaryPanel, "leftOnButton");
		untilOwnPlayStep(30);
		assertEquals("the hands agree", host(me().kind).linkSet.size, me().linkSet.size);

		MatchSteps.setGeneral(me().kind, 32); // 放逐 after damage
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		hand(me().kind);
		hand(other(), kill);
		tap(GameState.popupAd.actionPanel, "cancelButton");
		untilAsked(219, 120); // the other seat's 杀, unanswered
		boolean turned = host(other()).state.marked;
		tap(GameState.popupAd.summaryPanel, "leftOnButton");
		tapSeat(other());
		// read once the local side took the host's 218 (sent after the host turned the seat over): a
		// 乐不思蜀 the other seat plays later in its turn may skip the local play step, and its next
		// turn, passed over, turns it back on both sides before the local seat plays again
		for (int i = 0; i < 50 && me().eventQueue.peekState() == 219; i++) Start.run(100);
		assertEquals("放逐 turns the other seat over", !turned, host(other()).state.marked);
		assertEquals("the local side follows the host's 218", !turned, GameState.players[other()].state.marked);
		untilOwnPlayStep(30);
		assertEquals("and knows the cards drawn", host(other()).linkSet.size, GameState.players[other()].linkSet.size);
	}

	/** The strip shows the card of that kind inside its rectangle, its label reading the text. */
	private static void shownIn(WidgetContainer strip, int kind, String text) throws Exception {
		Tooltip item = ((CardRow) strip).findItem(kind);
		assertTrue("the card is in the strip", item != null);
		assertTrue("inside its rectangle", item.x >= strip.x && item.right <= strip.right && item.y >= strip.y && item.bottom <= strip.bottom);
		assertEquals(text, ((String[]) field(item, "lines"))[0]);
	}

	/**
	 * A 奇策 bought in the match, through the 奇策 panel's 商城, shows in the shop's owned list and in
	 * the panel; used at the local seat's play step, 木牛 draws two on both sides and is used up.
	 */
	@Test
	public void aTacticCardBoughtInTheMatchShowsAndIsUsed() throws Exception {
		startMatchOfTwo();
		noSeatFallsBeforeTheLocalPlayStep();
		untilOwnPlayStep(120);
		MatchSteps.setGeneral(me().kind, 2); // 张飞: no skill that meets these
		hand(me().kind, card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1));
		int muniu = 0;
		while (!(GameState.generals[muniu] instanceof TacticCard) || ((TacticCard) GameState.generals[muniu]).cardId != 0) muniu++;
		me().node.energy = 10; // 10 coins won: the profile's pending change, settled when it is saved
		GameDbHelper.getInstance().saveGameStatus(me().node);
		me().node.energy = 0;

		BattlePanel panel = GameState.popupAd.turnPanel;
		tap(GameState.popupAd, "actionButton"); // 奇策
		tap(panel, "helpButton"); // 商城
		Object shop = Start.waitFor("ShopScreen2", 3000);
		WidgetContainer cards = (WidgetContainer) field(shop, "cardList");
		for (int i = 0; i < cards.getChildCount(); i++) {
			if (((Tooltip) cards.getChild(i)).kind == muniu) tap(cards.getChild(i));
		}
		tap(shop, "buyButton");
		assertEquals(1, GameState.deckState.counts[muniu]);
		shownIn((WidgetContainer) field(shop, "ownedList"), muniu, "1张");
		tap(shop, "startButton"); // 退出
		Start.waitFor("BattleScreen", 3000);

		CardRow row = (CardRow) field(panel, "handRow");
		shownIn(row, muniu, "1张");
		Start.run(600); // the strip settles
		tap(row.findItem(muniu));
		tap(panel, "useButton"); // 确定
		Start.run(1000);
		assertEquals("木牛 drew two on the host", 3, host(me().kind).linkSet.size);
		assertEquals("and on the local side", 3, me().linkSet.size);
		assertEquals("used up", 0, GameState.deckState.counts[muniu]);
		assertEquals("one use counted", 1, me().state.healthBonus);
	}

	/**
	 * The generals and 极限卡 of the packs bought in the shop (switched on here by the test's own
	 * call), the local seat asked where the host waits for it: the computer's 乱武 (no 杀 given: its
	 * last point lost, saved by its 桃), 天义 and 制霸 (its 拼点 card on the hand strip), 顺劈 (its
	 * follow-up 杀), a computer 庞统's 涅槃, the local ☆关羽's 拖刀 and 天择 at each turn's start;
	 * the host and the local side agree on health and hands after each.
	 */
	@Test
	public void packSkillsAreFollowedOnBothSides() throws Exception {
		startMatchOfTwo();
		MatchSteps.setGeneral(me().kind, 2); // 张飞: no skill that meets these
		MatchSteps.setGeneral(other(), 9); // 吕蒙: the same
		host(me().kind).scriptOffset = me().scriptOffset = host(me().kind).depth = me().depth = 9; // the opening turns cannot kill it
		untilOwnPlayStep(120);
		MatchSteps.setGeneral(other(), 31); // 贾诩: 乱武 at a seat on its last point with one card
		int peach = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 2);
		int dodge = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1);
		int dodge2 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1, dodge);
		hand(me().kind, peach);
		hand(other());
		MatchSteps.onTopOfTheDeck(dodge); // the other seat draws nothing to play
		MatchSteps.onTopOfTheDeck(dodge2);
		host(me().kind).depth = me().depth = 1;
		tap(GameState.popupAd.actionPanel, "cancelButton"); // 弃牌: the turn ends
		for (int i = 0; i < 300 && !(me().eventQueue.peekState() == 213 && GameState.popupAd.actionPanel.visible && me().canAct); i++) {
			MatchSteps.playPassively();
			Start.run(200);
		}
		assertEquals("asked to give a 杀 " + MatchSteps.states(), 213, me().eventQueue.peekState());
		assertEquals("the host waits for the seat", me().kind, ((vm.ops.GotoChain) GameState.gameTimer.actionQueue.peekCard()).firstId);
		tap(GameState.popupAd.actionPanel, "endTurnButton"); // no 杀: a point lost
		MatchSteps.waitForState(12, 10000); // dying: asked for a 桃
		play(peach);
		untilOwnPlayStep(60);
		assertEquals("saved by its 桃", 1, health(me().kind));
		assertEquals(host(me().kind).linkSet.size, me().linkSet.size);
		// 天义 (太史慈, holding more cards than its health): the local seat's 拼点 card, asked on the hand strip
		MatchSteps.setGeneral(other(), 30);
		int[] dodges = new int[7];
		for (int i = 0; i < dodges.length; i++) dodges[i] = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 1, java.util.Arrays.copyOf(dodges, i));
		int king = card(c -> c.rank == 12 && !(c instanceof BaseCard && ((BaseCard) c).type == 1));
		hand(me().kind, king);
		hand(other(), java.util.Arrays.copyOf(dodges, 5));
		MatchSteps.onTopOfTheDeck(dodges[5]);
		MatchSteps.onTopOfTheDeck(dodges[6]);
		tap(GameState.popupAd.actionPanel, "cancelButton");
		MatchSteps.waitForState(202, 30000);
		assertEquals("the host waits for the card", 202, GameState.gameTimer.actionQueue.peekState());
		play(king);
		untilOwnPlayStep(60);
		assertFalse("the K was not beaten", host(other()).state.isBurning || GameState.players[other()].state.isBurning);
		for (int seat = 0; seat < 2; seat++) assertEquals(host(seat).linkSet.size, GameState.players[seat].linkSet.size);
		// 顺劈: the 杀 that hit is followed by another, asked of the local seat
		GameState.resources.add((game.card.JixianCard) GameState.generals[7]);
		int kill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0);
		int kill2 = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0, kill);
		hand(me().kind, kill, kill2);
		hand(other());
		host(other()).depth = GameState.players[other()].depth = 9;
		play(kill);
		MatchSteps.waitForState(178, 10000);
		assertEquals("the host waits for the follow-up", 178, GameState.gameTimer.actionQueue.peekState());
		play(kill2);
		untilOwnPlayStep(30);
		assertEquals("both 杀 hit", 7, health(other()));
		// 涅槃 (庞统, dying with no card): its cards drawn and health 3 on both sides
		MatchSteps.setGeneral(other(), 28);
		hand(me().kind, kill);
		host(other()).depth = GameState.players[other()].depth = 1;
		play(kill);
		MatchSteps.waitForState(12, 10000);
		tap(GameState.popupAd.actionPanel, "endTurnButton"); // no 桃
		untilOwnPlayStep(30);
		assertEquals(3, health(other()));
		assertEquals(3, host(other()).linkSet.size);
		assertEquals(3, GameState.players[other()].linkSet.size);
		// 制霸 (孙策, fewer cards than health, at its turn's start, at a seat of more health): its K against the local seat's Q
		MatchSteps.setGeneral(other(), 40);
		int queen = card(c -> c.rank == 11);
		hand(me().kind, queen);
		hand(other(), king);
		host(other()).depth = GameState.players[other()].depth = 2; // below the local seat's
		host(me().kind).depth = me().depth = 4;
		for (int i = 0; i < 4; i++) MatchSteps.onTopOfTheDeck(dodges[i]); // it draws no 杀 to play
		tap(GameState.popupAd.actionPanel, "cancelButton");
		MatchSteps.waitForState(202, 30000);
		assertEquals("the host waits for the card", 202, GameState.gameTimer.actionQueue.peekState());
		play(queen);
		untilOwnPlayStep(60);
		for (int seat = 0; seat < 2; seat++) assertEquals(host(seat).linkSet.size, GameState.players[seat].linkSet.size);
		// 激昂 (孙策, the target of a red 杀): it draws a card, the 闪 it then plays
		int redKill = card(c -> c instanceof BaseCard && ((BaseCard) c).type == 0 && (c.suit == 0 || c.suit == 2));
		hand(me().kind, redKill);
		hand(other());
		MatchSteps.onTopOfTheDeck(dodges[4]);
		int before = health(other());
		play(redKill);
		untilOwnPlayStep(30);
		assertEquals("the 闪 drawn was played", before, health(other()));
		for (int seat = 0; seat < 2; seat++) assertEquals(host(seat).linkSet.size, GameState.players[seat].linkSet.size);
		// 拖刀 (☆关羽, awakened): its 闪 played, it answers the other seat's 杀 with its own
		MatchSteps.setGeneral(me().kind, 42);
		MatchSteps.setGeneral(other(), 2);
		host(me().kind).state.isLocked = me().state.isLocked = true;
		hand(me().kind, dodge, kill);
		hand(other(), kill2);
		host(other()).depth = GameState.players[other()].depth = 4;
		int negate = card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 9);
		MatchSteps.onTopOfTheDeck(negate); // it draws two 无懈可击: no trick or 闪 of the deal between
		MatchSteps.onTopOfTheDeck(card(c -> c instanceof SmartExpressCard && ((SmartExpressCard) c).type == 9, negate));
		tap(GameState.popupAd.actionPanel, "cancelButton");
		MatchSteps.waitForState(17, 30000);
		play(dodge);
		MatchSteps.waitForState(261, 10000);
		assertEquals("the host waits for the counter", 261, GameState.gameTimer.actionQueue.peekState());
		play(kill);
		untilOwnPlayStep(60);
		assertEquals("the counter 杀 hit", 3, health(other()));
		MatchSteps.setGeneral(me().kind, 2);
		// 天择: two lost or a full heal at each turn's start
		GameState.resources.add((game.card.JixianCard) GameState.generals[5]);
		for (int seat = 0; seat < 2; seat++) host(seat).depth = GameState.players[seat].depth = host(seat).scriptOffset = GameState.players[seat].scriptOffset = 9;
		hand(me().kind);
		hand(other());
		MatchSteps.onTopOfTheDeck(dodges[0]); // the other seat draws no 桃
		MatchSteps.onTopOfTheDeck(dodges[1]);
		tap(GameState.popupAd.actionPanel, "cancelButton");
		untilOwnPlayStep(60); // both turns started: the local side went on with each
		for (int seat = 0; seat < 2; seat++) {
			int h = health(seat);
			assertTrue("two lost or healed fully: " + h, h == 7 || h == 9);
		}
		assertEquals(host(me().kind).linkSet.size, me().linkSet.size);
	}

}
