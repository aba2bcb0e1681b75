/*
 * Holds the game's shared state in static fields and builds its fixed tables once, in the static
 * initializer, when the class is first used. GameLifecycle fills settings, deckState and
 * skillState on start and clears players. pauseGame and resumeGame work as a pair on paused,
 * pauseStartTime, players, gameTimer and TickThread, and both do nothing unless featureEnabled and
 * running are set. luckThresholds, luckMessages and luckRewards have five entries each, and
 * rankPoints, rankTitles and colors have sixteen each; computeBonus reads rankPoints by a
 * one-based level.
 */
package app.game;

import android.content.Context;

import game.card.AttackCard;
import game.card.AttackHorse;
import game.card.BaseCard;
import game.card.BaseCard2;
import game.card.Card;
import game.card.DefenceHorse;
import game.card.General;
import game.card.JixianCard;
import game.card.ShieldCard;
import game.card.SmartExpressCard;
import game.card.TacticCard;
import game.card.Weapon;
import game.card.ZhiBa;
import app.slots.GeneralFlags;
import app.slots.Inventory;
import app.slots.Options;
import app.slots.Ranking;
import app.slots.Settings;
import app.battle.Player;
import app.game.room.MethodRewriter;
import app.net.card.CardInfo;
import app.ui.BattleScreen;
import app.util.GameSettings;
import app.util.ObjectList;
import app.util.TickThread;

import com.rentenix.bluetooth.Connector;
import com.rentenix.manager.GameActivity;

public final class GameState {

	public static boolean running;
	public static boolean paused;
	/**
	 * Wall-clock milliseconds recorded by pauseGame; resumeGame subtracts this from the current
	 * time to get the length of the pause.
	 */
	public static long pauseStartTime;
	public static boolean hintEnabled;
	public static int gameMode;
	public static Settings gameInfo;
	public static boolean ready;
	public static Connector mainMenu;
	public static BattleScreen popupAd;
	/**
	 * resumeGame loops over this array, so it must be non-null whenever a game is running and
	 * paused; GameLifecycle.onStart sets it to null.
	 */
	public static Player[] players;
	public static long elapsedTime;
	public static boolean inGame;

	/**
	 * Five ascending values ending at 100, one for each entry of luckMessages and luckRewards.
	 */
	public static final int[] luckThresholds;
	public static final String[] luckMessages;
	/**
	 * The first four rewards equal the figures quoted in the luckMessages entries at the same
	 * index; the last message carries a reward of 0.
	 */
	public static final int[] luckRewards;
	public static final String[] roleNames;
	// Role ids (indices into roleNames) for 2 to 8 players
	public static final byte[] roles2;
	public static final byte[] roles3;
	public static final byte[] roles4;
	public static final byte[] roles5;
	public static final byte[] roles6;
	public static final byte[] roles7;
	public static final byte[] roles8;
	// Role ids for 2 to 4 players without a traitor
	public static final byte[] rolesNoTraitor2;
	public static final byte[] rolesNoTraitor3;
	public static final byte[] rolesNoTraitor4;
	public static GameSettings settings;
	public static MethodRewriter gameTimer;
	public static Player session;
	public static Player[] unused;
	public static ObjectList effectManager;
	public static int difficulty;
	public static boolean featureEnabled;
	public static int turnCount;
	public static Inventory deckState;
	public static GeneralFlags skillState;
	/**
	 * Five scores rising from 200 to 400 in shrinking steps of 65, 55, 45 and 35.
	 */
	public static final int[] levelScores;
	public static final Options resources;
	public static Ranking ranking;
	public static final Object lock;
	public static int sessionId;
	public static final int[] rankPoints;
	public static final String[] rankTitles;
	public static final int[] colors;
	public static Card[] cards;
	public static final General[] tactics;
	public static final BaseCard2[] generals;
	public static final int[] levelCaps;
	public static final int[] shapes;
	public static final ZhiBa[] weapons;

	static {
		luckThresholds = new int[] {
			1, 5, 15, 70, 100
		};

		luckMessages = new String[] {
			"万吉！！今天必定是您的幸运日！恭喜您获得100点战功！",
			"运气绝佳！恭喜您获得50点战功！",
			"运气还不错！恭喜您获得20点战功！",
			"一个好的开始！您已获得5点战功！",
			"抱歉，似乎运气不太好呢，再多多尝试吧！"
		};

		luckRewards = new int[] {
			100, 50, 20, 5, 0
		};

		roleNames = new String[] {
			"主公", "忠臣", "反贼", "内奸"
		};

		// Each array's length equals its player count, and each holds exactly one 0 and at most
		// one 3. For example, roles5 deals one 0, one 1, two 2s and one 3.
		roles2 = new byte[] {
			0, 2
		};

		roles3 = new byte[] {
			0, 2, 3
		};

		roles4 = new byte[] {
			0, 1, 2, 3
		};

		roles5 = new byte[] {
			0, 1, 2, 2, 3
		};

		roles6 = new byte[] {
			0, 1, 2, 2, 2, 3
		};

		roles7 = new byte[] {
			0, 1, 1, 2, 2, 2, 3
		};

		roles8 = new byte[] {
			0, 1, 1, 2, 2, 2, 2, 3
		};

		// Same lengths as roles2 to roles4 but with no id 3; every seat except the single 0 is a
		// 2.
		rolesNoTraitor2 = new byte[] {
			0, 2
		};

		rolesNoTraitor3 = new byte[] {
			0, 2, 2
		};

		rolesNoTraitor4 = new byte[] {
			0, 2, 2, 2
		};

		// Settings are fetched first; GameLifecycle.onStart later overwrites their fields from
		// saved preferences.
		settings = GameSettings.getInstance();

		gameTimer = new MethodRewriter();
		// The local player's object; onStart and PointsChangeHandler use its node field as the
		// saved game status.
		GameState.session = new Player(true);
		GameState.effectManager = new ObjectList();
		// featureEnabled starts true, so pauseGame and resumeGame are active until something
		// clears it.
		GameState.difficulty = 1;
		GameState.featureEnabled = true;
		GameState.turnCount = 0;
		GameState.deckState = new Inventory();
		GameState.skillState = new GeneralFlags();
		levelScores = new int[] {
			200, 265, 320, 365, 400
		};

		resources = new Options();
		lock = new Object();
		sessionId = 0;

		// Sixteen ascending values, read by computeBonus as rankPoints[level - 1], so valid levels
		// run from 1 to 16.
		rankPoints = new int[] {
			20, 60, 150, 270, 360, 500, 720, 1000, 1600, 2400, 3200, 4000, 4800, 5600, 6400, 8888
		};

		// Sixteen titles, the same count as rankPoints.
		rankTitles = new String[] {
			"\u4e49\u58eb", "\u535a\u58eb", "\u90fd\u4f2f", "\u9a91\u90fd\u5c09", "\u767e\u4eba\u5c06",
			"\u522b\u9a7e\u4ece\u4e8b", "\u9677\u9635\u90fd\u5c09", "\u8d8a\u9a91\u6821\u5c09",
			"\u7763\u519b\u6267\u6cd5", "\u864e\u7ffc\u5c06\u519b", "\u594b\u5a01\u5c06\u519b",
			"\u8361\u5bc7\u5c06\u519b", "\u519b\u5e08\u5c06\u519b", "\u9f99\u9aa7\u5c06\u519b",
			"\u9547\u56fd\u5c06\u519b", "\u4e1e\u76f8"
		};

		// Sixteen ints, as many as rankPoints, given in runs of equal values with lengths 4, 3, 3,
		// 3, 2 and 1.
		colors = new int[] {
			-657931, -657931, -657931, -657931,
			-16756993, -16756993, -16756993,
			-16318720, -16318720, -16318720,
			-8704, -8704, -8704,
			-4194049, -4194049,
			-65536
		};

		// Unlike the other tables this one is not final, so the reference can be replaced after
		// class load. Repeated argument lists, such as the two AttackCard(2, 9, ...) entries,
		// create separate objects, so each slot holds its own card instance.
		cards = new Card[] {
			new AttackHorse(2, 4, 4, 1, 1, 0),
			new AttackHorse(0, 12, 4, 0, 1, 0),
			new AttackHorse(3, 12, 4, 2, 1, 0),
			new DefenceHorse(1, 4, 3, 0, 1, 0),
			new DefenceHorse(3, 4, 3, 2, 1, 0),
			new DefenceHorse(2, 12, 3, 1, 1, 0),
			new Weapon(0, 0, 1, 0, 1, 0),
			new Weapon(1, 0, 1, 0, 1, 0),
			new Weapon(3, 1, 1, 2, 2, 0),
			new Weapon(2, 4, 1, 7, 5, 0),
			new Weapon(3, 4, 1, 4, 3, 0),
			new Weapon(0, 4, 1, 3, 3, 0),
			new Weapon(3, 5, 1, 1, 2, 0),
			new Weapon(3, 11, 1, 5, 3, 0),
			new Weapon(0, 12, 1, 6, 4, 0),
			new ShieldCard(1, 1, 2, 0, 0),
			new ShieldCard(3, 1, 2, 0, 0),
			new SmartExpressCard(3, 6, 5, 4, 0),
			new SmartExpressCard(3, 12, 5, 4, 0),
			new SmartExpressCard(1, 6, 5, 4, 0),
			new SmartExpressCard(0, 0, 5, 0, 0),
			new SmartExpressCard(3, 0, 5, 0, 0),
			new SmartExpressCard(1, 0, 5, 0, 0),
			new SmartExpressCard(1, 5, 5, 10, 0),
			new SmartExpressCard(2, 5, 5, 10, 0),
			new SmartExpressCard(3, 5, 5, 10, 0),
			new SmartExpressCard(2, 2, 5, 7, 0),
			new SmartExpressCard(2, 3, 5, 7, 0),
			new SmartExpressCard(3, 0, 5, 11, 0),
			new SmartExpressCard(1, 2, 5, 1, 0),
			new SmartExpressCard(1, 3, 5, 1, 0),
			new SmartExpressCard(3, 2, 5, 1, 0),
			new SmartExpressCard(3, 3, 5, 1, 0),
			new SmartExpressCard(3, 11, 5, 1, 0),
			new SmartExpressCard(2, 11, 5, 1, 0),
			new SmartExpressCard(1, 11, 5, 9, 0),
			new SmartExpressCard(1, 12, 5, 9, 0),
			new SmartExpressCard(3, 10, 5, 9, 0),
			new SmartExpressCard(0, 2, 5, 2, 0),
			new SmartExpressCard(0, 3, 5, 2, 0),
			new SmartExpressCard(3, 2, 5, 2, 0),
			new SmartExpressCard(3, 3, 5, 2, 0),
			new SmartExpressCard(3, 10, 5, 2, 0),
			new SmartExpressCard(1, 11, 5, 8, 0),
			new SmartExpressCard(1, 12, 5, 8, 0),
			new SmartExpressCard(2, 0, 5, 6, 0),
			new SmartExpressCard(2, 10, 5, 5, 0),
			new SmartExpressCard(2, 6, 5, 5, 0),
			new SmartExpressCard(2, 7, 5, 5, 0),
			new SmartExpressCard(2, 8, 5, 5, 0),
			new SmartExpressCard(2, 0, 5, 3, 0),
			new AttackCard(0, 5, 0, 0, 0, 0),
			new AttackCard(0, 6, 0, 0, 0, 0),
			new AttackCard(0, 7, 0, 0, 0, 0),
			new AttackCard(0, 8, 0, 0, 0, 0),
			new AttackCard(0, 9, 0, 0, 0, 0),
			new AttackCard(0, 12, 0, 0, 0, 0),
			new AttackCard(2, 9, 0, 0, 0, 0),
			new AttackCard(2, 9, 0, 0, 0, 0),
			new AttackCard(2, 10, 0, 0, 0, 0),
			new AttackCard(1, 1, 0, 0, 0, 0),
			new AttackCard(1, 2, 0, 0, 0, 0),
			new AttackCard(1, 3, 0, 0, 0, 0),
			new AttackCard(1, 4, 0, 0, 0, 0),
			new AttackCard(1, 5, 0, 0, 0, 0),
			new AttackCard(1, 6, 0, 0, 0, 0),
			new AttackCard(1, 7, 0, 0, 0, 0),
			new AttackCard(1, 7, 0, 0, 0, 0),
			new AttackCard(1, 8, 0, 0, 0, 0),
			new AttackCard(1, 8, 0, 0, 0, 0),
			new AttackCard(1, 9, 0, 0, 0, 0),
			new AttackCard(1, 9, 0, 0, 0, 0),
			new AttackCard(1, 10, 0, 0, 0, 0),
			new AttackCard(1, 10, 0, 0, 0, 0),
			new AttackCard(3, 6, 0, 0, 0, 0),
			new AttackCard(3, 7, 0, 0, 0, 0),
			new AttackCard(3, 7, 0, 0, 0, 0),
			new AttackCard(3, 8, 0, 0, 0, 0),
			new AttackCard(3, 8, 0, 0, 0, 0),
			new AttackCard(3, 9, 0, 0, 0, 0),
			new AttackCard(3, 9, 0, 0, 0, 0),
			new BaseCard(0, 1, 0, 1, 0),
			new BaseCard(0, 1, 0, 1, 0),
			new BaseCard(0, 2, 0, 1, 0),
			new BaseCard(0, 3, 0, 1, 0),
			new BaseCard(0, 4, 0, 1, 0),
			new BaseCard(0, 5, 0, 1, 0),
			new BaseCard(0, 6, 0, 1, 0),
			new BaseCard(0, 7, 0, 1, 0),
			new BaseCard(0, 8, 0, 1, 0),
			new BaseCard(0, 9, 0, 1, 0),
			new BaseCard(0, 10, 0, 1, 0),
			new BaseCard(0, 10, 0, 1, 0),
			new BaseCard(2, 1, 0, 1, 0),
			new BaseCard(2, 1, 0, 1, 0),
			new BaseCard(2, 12, 0, 1, 0),
			new BaseCard(2, 2, 0, 2, 0),
			new BaseCard(2, 3, 0, 2, 0),
			new BaseCard(2, 5, 0, 2, 0),
			new BaseCard(2, 6, 0, 2, 0),
			new BaseCard(2, 7, 0, 2, 0),
			new BaseCard(2, 8, 0, 2, 0),
			new BaseCard(2, 11, 0, 2, 0),
			new BaseCard(0, 11, 0, 2, 0),
			new Weapon(3, 1, 1, 8, 2, 1),
			new SmartExpressCard(2, 11, 5, 11, 1),
			new ShieldCard(1, 1, 2, 1, 1),
			new SmartExpressCard(0, 11, 5, 9, 1),
			new SmartExpressCard(2, 0, 5, 9, 2),
			new SmartExpressCard(2, 12, 5, 9, 2),
			new SmartExpressCard(3, 12, 5, 9, 2),
			new SmartExpressCard(1, 9, 5, 12, 2),
			new SmartExpressCard(1, 10, 5, 12, 2),
			new SmartExpressCard(3, 10, 5, 12, 2),
			new SmartExpressCard(1, 11, 5, 12, 2),
			new SmartExpressCard(3, 11, 5, 12, 2),
			new SmartExpressCard(1, 12, 5, 12, 2),
			new SmartExpressCard(1, 3, 5, 13, 2),
			new SmartExpressCard(3, 9, 5, 13, 2),
			new SmartExpressCard(2, 1, 5, 14, 2),
			new SmartExpressCard(2, 2, 5, 14, 2),
			new SmartExpressCard(0, 11, 5, 14, 2),
			new Weapon(3, 0, 1, 9, 2, 2),
			new Weapon(0, 0, 1, 10, 4, 2),
			new DefenceHorse(0, 12, 3, 3, 1, 2),
			new ShieldCard(1, 1, 2, 2, 2),
			new ShieldCard(3, 1, 2, 2, 2),
			new ShieldCard(1, 0, 2, 3, 2),
			new BaseCard(0, 5, 0, 1, 2),
			new BaseCard(0, 6, 0, 1, 2),
			new BaseCard(0, 7, 0, 1, 2),
			new BaseCard(0, 9, 0, 1, 2),
			new BaseCard(0, 10, 0, 1, 2),
			new BaseCard(2, 7, 0, 1, 2),
			new BaseCard(2, 8, 0, 1, 2),
			new BaseCard(2, 10, 0, 1, 2),
			new BaseCard(2, 11, 0, 1, 2),
			new BaseCard(0, 1, 0, 2, 2),
			new BaseCard(0, 2, 0, 2, 2),
			new BaseCard(2, 4, 0, 2, 2),
			new BaseCard(2, 5, 0, 2, 2),
			new BaseCard(0, 8, 0, 3, 2),
			new BaseCard(1, 2, 0, 3, 2),
			new BaseCard(1, 8, 0, 3, 2),
			new BaseCard(3, 2, 0, 3, 2),
			new BaseCard(3, 8, 0, 3, 2),
			new AttackCard(1, 4, 0, 0, 2, 1),
			new AttackCard(1, 5, 0, 0, 2, 1),
			new AttackCard(1, 6, 0, 0, 2, 1),
			new AttackCard(1, 7, 0, 0, 2, 1),
			new AttackCard(3, 3, 0, 0, 2, 1),
			new AttackCard(3, 4, 0, 0, 2, 1),
			new AttackCard(3, 5, 0, 0, 2, 1),
			new AttackCard(3, 6, 0, 0, 2, 1),
			new AttackCard(3, 7, 0, 0, 2, 1),
			new AttackCard(0, 3, 0, 0, 2, 2),
			new AttackCard(0, 3, 0, 0, 2, 2),
			new AttackCard(2, 4, 0, 0, 2, 2),
			new AttackCard(2, 8, 0, 0, 2, 2),
			new AttackCard(2, 9, 0, 0, 2, 2)
		};

		// Forty-eight entries whose constructor id equals their index, so tactics[i] is the
		// General built with id i; GameLifecycle reads tactics[i].tier to force tier-0 generals
		// unlocked.
		tactics = new General[] {
			new General((byte) 0),
			new General((byte) 1),
			new General((byte) 2),
			new General((byte) 3),
			new General((byte) 4),
			new General((byte) 5),
			new General((byte) 6),
			new General((byte) 7),
			new General((byte) 8),
			new General((byte) 9),
			new General((byte) 10),
			new General((byte) 11),
			new General((byte) 12),
			new General((byte) 13),
			new General((byte) 14),
			new General((byte) 15),
			new General((byte) 16),
			new General((byte) 17),
			new General((byte) 18),
			new General((byte) 19),
			new General((byte) 20),
			new General((byte) 21),
			new General((byte) 22),
			new General((byte) 23),
			new General((byte) 24),
			new General((byte) 25),
			new General((byte) 26),
			new General((byte) 27),
			new General((byte) 28),
			new General((byte) 29),
			new General((byte) 30),
			new General((byte) 31),
			new General((byte) 32),
			new General((byte) 33),
			new General((byte) 34),
			new General((byte) 35),
			new General((byte) 36),
			new General((byte) 37),
			new General((byte) 38),
			new General((byte) 39),
			new General((byte) 40),
			new General((byte) 41),
			new General((byte) 42),
			new General((byte) 43),
			new General((byte) 44),
			new General((byte) 45),
			new General((byte) 46),
			new General((byte) 47)
		};
		// JixianCard ids 0 to 7 fill indices 0 to 7, then TacticCard ids 0 to 15 fill indices 8 to
		// 23. TacticCard k therefore sits at index k + 8; for example, TacticCard(3) is
		// generals[11].
		generals = new BaseCard2[] {
			new JixianCard(0),
			new JixianCard(1),
			new JixianCard(2),
			new JixianCard(3),
			new JixianCard(4),
			new JixianCard(5),
			new JixianCard(6),
			new JixianCard(7),
			new TacticCard(0),
			new TacticCard(1),
			new TacticCard(2),
			new TacticCard(3),
			new TacticCard(4),
			new TacticCard(5),
			new TacticCard(6),
			new TacticCard(7),
			new TacticCard(8),
			new TacticCard(9),
			new TacticCard(10),
			new TacticCard(11),
			new TacticCard(12),
			new TacticCard(13),
			new TacticCard(14),
			new TacticCard(15)
		};
		levelCaps = new int[] {
			8, 9, 10, 11, 12, 13
		};
		// An identity table: shapes[i] equals i for every i from 0 to 7.
		shapes = new int[] {
			0, 1, 2, 3, 4, 5, 6, 7
		};
		// Three ZhiBa entries whose ids match their indices 0 to 2.
		weapons = new ZhiBa[] {
			new ZhiBa(0),
			new ZhiBa(1),
			new ZhiBa(2)
		};
		// The campaign's shop stock is built from the card table above.
		ranking = new Ranking();
	}

	/**
	 * Takes the rank's points and adds half of them, rounded down by the shift, per unit of
	 * cardInfo.gold. For level 3 and gold 2, val is 150, 150 >> 1 is 75, and the result is 150 +
	 * 75 * 2 = 300. A level below 1 or above 16 throws ArrayIndexOutOfBoundsException.
	 */
	public final static int computeBonus(final int level, final CardInfo cardInfo) {
		final int val = rankPoints[level - 1];
		return val + (val >> 1) * cardInfo.gold;
	}

	public static final String getAppTitle() {
		// Reads the title from the activity's string resources by its numeric resource id.
		final Context context = GameActivity.getInstance();

		return context.getResources().getString(2131165185);
	}

	public static final void pauseGame() {
		// The !paused check makes repeated calls do nothing, so the first pause's start time is
		// kept until resumeGame clears paused.
		if (GameState.featureEnabled && !GameState.paused && GameState.running) {
			GameState.paused = true;
			GameState.pauseStartTime = System.currentTimeMillis();
			// Stops the tick thread before the timer; resumeGame restarts them in the reverse
			// order.
			TickThread.pause();
			GameState.gameTimer.stopTimer();
		}
	}

	public static final void resumeGame() {
		// Needs paused to be set, so a resume without a prior pause does nothing.
		if (GameState.featureEnabled && GameState.paused && GameState.running) {
			GameState.paused = false;
			// The length of the pause in milliseconds. For example, a pause at 10,000 followed by
			// a resume at 13,500 gives 3,500.
			final long elapsedTime = System.currentTimeMillis() - GameState.pauseStartTime;

			// shift each player's timer by the time spent paused
			for (int i = 0; i < GameState.players.length; ++i) {
				GameState.players[i].elapsedTime += elapsedTime;
			}

			GameState.gameTimer.resumeTimer();
			TickThread.resume();
			return;
		}
	}

	public static final boolean isFeatureAvailable() {
		return GameState.featureEnabled && GameState.gameMode != 3;
	}
}
