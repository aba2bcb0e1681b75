package launch;

import static launch.Start.field;
import static launch.Start.tap;
import static launch.Start.waitFor;
import static org.junit.Assert.assertEquals;


import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;



import app.battle.Player;
import app.game.GameState;
import app.slots.BattleAi;
import app.ui.BattleScreen;

/**
 * The steps of a match as a user takes them, by touches on GameView at the widgets' places (read
 * from the screens' fields): the first-run name, the mode picker, the general offers, the
 * opening, and a local seat that plays passively.
 */
final class MatchSteps {

	private MatchSteps() {
	}

	/**
	 * Each start is a new process on a device; here the classes stay loaded between tests, so the
	 * database helper an earlier test's activity opened is let go (the next start opens its own).
	 */
	static void newProcess() throws Exception {
		Start.releaseDatabase();
		GameState.running = false; // an earlier test's match may be left running
	}

	/** Lets the game run until the session's event stack shows the state (at most ms). */
	static void waitForState(int state, long ms) throws Exception {
		for (long t = 0; t < ms && GameState.session.eventQueue.peekState() != state; t += 100) Start.run(100);
		assertEquals(state, GameState.session.eventQueue.peekState());
	}

	/**
	 * Launches, answers the first-run name prompt (an Android dialog: its name field and OK
	 * button), sets the computer's wait as OptionsScreen would, and opens the mode picker.
	 */
	static Container toModeSelect() throws Exception {
		newProcess();
		Start.launch();
		Container title = waitFor("TitleScreen", 10000);
		Start.type("Tom");
		Start.run(2500);
		GameState.settings.aiDelayTime = 0;
		GameState.settings.save();
		tap(title, "recordButton");
		Container modes = waitFor("ModeSelectScreen", 3000);
		Start.run(3000); // the screen's notice on the duel's coin
		return modes;
	}

	/** The general offers: the first one, then confirm. */
	static void pickFirstGeneral() throws Exception {
		for (int i = 0; i < 100 && !GameState.session.selectingGeneral; i++) Start.run(100);
		Object offers = GameState.popupAd.skillPanel;
		tap(((WidgetContainer) field(offers, "unitList")).getChild(0));
		tap(offers, "rightButton");
	}

	/** The first open tile of the route board (duel mode), then the button that sends it. */
	static void pickRoute() throws Exception {
		WidgetContainer tiles = (WidgetContainer) field(field(GameState.popupAd.itemPanel, "buttonRow"), "tileContainer");
		for (int i = 0; i < tiles.getChildCount(); i++) {
			if ((Boolean) field(tiles.getChild(i), "active")) {
				tap(tiles.getChild(i));
				break;
			}
		}
		tap(GameState.popupAd, "pulseIcon");
	}

	/** The duel's own general for a round (LoadoutScene): the first one that may be picked. */
	static void pickOwnGeneral() throws Exception {
		WidgetContainer cards = (WidgetContainer) field(GameState.popupAd.equipPanel, "slotList");
		for (int i = 0; i < cards.getChildCount(); i++) {
			if (cards.getChild(i).enabled) {
				tap(cards.getChild(i));
				break;
			}
		}
		tap(GameState.popupAd.equipPanel, "rightButton");
	}

	/** Whether the widget is one of the container's children now, shown and enabled. */
	static boolean shown(WidgetContainer c, Widget w) {
		for (int i = 0; i < c.getChildCount(); i++) {
			if (c.getChild(i) == w) return w.visible && w.enabled;
		}
		return false;
	}

	/**
	 * One touch of a local seat that plays passively: the route and the opening confirmed, the
	 * play step ended with the 弃牌 button, the first cards discarded when asked, every answer
	 * given up (反间 and 五谷丰登 take the first suit and card).
	 */
	static void playPassively() throws Exception {
		BattleScreen screen = GameState.popupAd;
		Player me = GameState.session;
		int state = me.eventQueue.peekState();
		WidgetContainer panel = screen.actionPanel;
		if (state == 172 && screen.itemPanel.visible) {
			pickRoute();
		} else if (screen.equipPanel.visible) {
			pickOwnGeneral();
		} else if (state == 175 && screen.bottomMenu.visible) {
			tap(screen.bottomMenu.extraIcon);
		} else if (screen.summaryPanel.visible) {
			tap(screen.summaryPanel, "leftOffButton");
		} else if (screen.buffPanel.visible) {
			tap(((Widget[]) field(screen.buffPanel, "warriorSlots"))[0]);
		} else if (state == 38 && screen.logPanel.visible) {
			WidgetContainer cards = (WidgetContainer) field(screen.logPanel, "handContainer");
			for (int i = 0; i < cards.getChildCount(); i++) {
				if (cards.getChild(i).enabled) {
					tap(cards.getChild(i));
					break;
				}
			}
		} else if (state == 89 && screen.statusList.visible) {
			tap(((WidgetContainer) field(screen.statusList, "headSlot")).getChild(0));
			tap(screen.statusList, "playButton");
		} else if (screen.statusList.visible) {
			tap(screen.statusList, "actionButton");
		} else if (me.canAct && state == 4 && shown(panel, (Widget) field(panel, "cancelButton"))) {
			tap(panel, "cancelButton");
		} else if (me.canAct && state == 5) {
			// the first n cards picked and the others not (a try refused leaves its picks); a card
			// past the strip's right edge is brought in by drawing the strip to the left
			int n = me.linkSet.size - BattleAi.getKeepCount(me, GameState.players, GameState.gameMode);
			app.ui.CardRow strip = screen.menuPanel;
			for (int i = 0; i < strip.getChildCount(); i++) {
				app.ui.Tooltip card = (app.ui.Tooltip) strip.getChild(i);
				if (card.flashing == i < n) continue;
				int dx = strip.right - 30 - (card.x + card.width / 2);
				if (dx < 0) {
					Start.drag(strip.right - 10, strip.y + 40, strip.right - 10 + dx, strip.y + 40);
					Start.run(500);
				}
				tap(card);
			}
			tap(panel, "cancelButton");
		} else if (me.canAct && shown(panel, (Widget) field(panel, "endTurnButton"))) {
			tap(panel, "endTurnButton");
		}
	}

	/** Cards the local seat tried in its play step this turn: each is tried once a turn. */
	private static final java.util.Set<Integer> tried = new java.util.HashSet<>();

	/** The state the local seat's last touches met, and how many touches in a row it was asked there. */
	private static int lastState, touches;

	/**
	 * One touch of a local seat that plays actively: in its own play step the first card not
	 * tried this turn is played, at the first seat the target picker offers; every prompt is
	 * accepted and the first card offered taken. A prompt that takes no such answer (a state met
	 * ten touches in a row) and the rest go as playPassively has them.
	 */
	static void playActively() throws Exception {
		BattleScreen screen = GameState.popupAd;
		Player me = GameState.session;
		int state = me.eventQueue.peekState();
		boolean asked = screen.detailPanel.visible || screen.summaryPanel.visible
				|| screen.statusList.visible && state != 38 && state != 89;
		touches = asked && state == lastState ? touches + 1 : 0;
		lastState = state;
		if (!me.inTurn) tried.clear();
		if (touches > 10) {
			playPassively();
		} else if (screen.detailPanel.visible) {
			WidgetContainer seats = (WidgetContainer) field(screen.detailPanel, "unitList");
			if (seats.getChildCount() > 0) tap(seats.getChild(0));
			// one seat picked confirms at once; where more may be picked, 确定 (none offered: 取消)
			if (screen.detailPanel.visible) tap(screen.detailPanel, seats.getChildCount() > 0 ? "confirmButton" : "cancelButton");
		} else if (screen.summaryPanel.visible) {
			tap(screen.summaryPanel, "leftOnButton"); // 确定 (its other yes button sits at the same place)
		} else if (screen.statusList.visible && state != 38 && state != 89) {
			for (String row : new String[] { "headSlot", "leftSlot", "rightSlot" }) {
				WidgetContainer cards = (WidgetContainer) field(screen.statusList, row);
				if (cards.getChildCount() > 0) {
					tap(cards.getChild(0));
					break;
				}
			}
			tap(screen.statusList, "playButton");
		} else if (ownPlayStep() && !screen.logPanel.visible) {
			WidgetContainer strip = screen.menuPanel;
			app.ui.Tooltip next = null;
			for (int i = 0; i < strip.getChildCount(); i++) {
				app.ui.Tooltip card = (app.ui.Tooltip) strip.getChild(i);
				if (card.flashing) tap(card); // a card refused stays picked
				else if (next == null && !tried.contains(card.kind)) next = card;
			}
			if (next == null) {
				playPassively();
			} else {
				tried.add(next.kind);
				tap(next);
				tap(screen.actionPanel, "playButton");
			}
		} else {
			playPassively();
		}
	}

	/**
	 * Lets the match run (at most secs), the local seat playing passively unless it is on auto
	 * play (the duel's route is picked by touches either way), until the result prompt shows; true
	 * when it did.
	 */
	static boolean playToTheEnd(int secs) throws Exception {
		return playToTheEnd(secs, false);
	}

	/** playToTheEnd, the local seat playing actively when asked to. */
	static boolean playToTheEnd(int secs, boolean actively) throws Exception {
		String last = null;
		// gives up once neither side's state nor the seat in turn has changed for 240 rounds (2 min)
		for (int i = 0, same = 0; i < secs * 2 && same < 240 && !"MessageDialog".equals(Start.top()); i++) {
			String now = GameState.session.eventQueue.peekState() + " " + GameState.gameTimer.actionQueue.peekState() + " "
					+ GameState.gameTimer.currentSlot;
			same = now.equals(last) ? same + 1 : 0;
			last = now;
			if (!GameState.session.autoPlay && actively) playActively();
			else if (!GameState.session.autoPlay) playPassively();
			else if (GameState.session.eventQueue.peekState() == 172 && GameState.popupAd.itemPanel.visible) pickRoute();
			else if (GameState.popupAd.equipPanel.visible) pickOwnGeneral();
			Start.run(500);
		}
		return "MessageDialog".equals(Start.top());
	}

	/** Whether the seats still in play agree with the local user's result (the roles' win rule). */
	static boolean wonAsTheRolesSay() {
		boolean lordAlive = false;
		int alive = 0;
		boolean spyAlive = false;
		for (Player p : GameState.players) {
			lordAlive |= p.ownerIndex == 0 && !p.isDisabled;
			spyAlive |= p.ownerIndex == 3 && !p.isDisabled;
			alive += p.isDisabled ? 0 : 1;
		}
		int own = GameState.session.ownerIndex;
		int winner = lordAlive ? 0 : spyAlive && alive == 1 ? 3 : 2;
		return GameState.session.won == (winner == 0 ? own <= 1 : own == winner);
	}

	/** Starts a standard match of two by touches, the local seat confirming its opening itself. */
	static void startMatchOfTwo() throws Exception {
		startMatchOf(2);
	}

	/** Starts a standard match of the seats (2 to 8) by touches: the count down to 2, then up. */
	static void startMatchOf(int players) throws Exception {
		startMatchOf(toModeSelect(), players);
	}

	/** The same from the mode picker on top. */
	static void startMatchOf(Container modes, int players) throws Exception {
		tap(modes, "tutorialButton");
		Container count = waitFor("MainMenuScreen2", 3000);
		for (int i = 0; i < 6; i++) tap(count, "decrementButton");
		for (int i = 2; i < players; i++) tap(count, "incrementButton");
		tap(count, "leftSlot");
		waitFor("BattleScreen", 5000);
		pickFirstGeneral();
		waitForState(175, 10000);
	}

	/**
	 * Where the match stands, for a failure's message: both sides' state stacks (top first), the
	 * seat whose turn it is, and each seat's general, health and hand on the host and the client.
	 */
	static String states() {
		if (GameState.gameTimer.slots == null) return "(the host has stopped; on top: " + Start.top() + ")";
		StringBuilder s = new StringBuilder("(local states");
		for (app.state.StateStack stack : new app.state.StateStack[] { GameState.session.eventQueue, GameState.gameTimer.actionQueue }) {
			s.append(" ").append(stack.peekState());
			for (int i = 1; stack.stateAt(i) != 0; i++) s.append(",").append(stack.stateAt(i));
			if (stack == GameState.session.eventQueue) s.append("; host states");
		}
		s.append("; local seat ").append(GameState.session.kind);
		if (GameState.gameTimer.currentSlot != null) s.append("; seat ").append(GameState.gameTimer.currentSlot.kind).append(" in turn");
		for (int i = 0; i < GameState.players.length; i++) {
			app.slots.BattleUnit host = GameState.gameTimer.slots[i], local = GameState.players[i];
			s.append("; seat ").append(i).append(" ").append(host.script == null ? "-" : host.script.name)
					.append(" health ").append(host.depth).append("/").append(local.depth)
					.append(" hand ").append(host.linkSet.size).append("/").append(local.linkSet.size);
		}
		return s.append(")").toString();
	}

	/** Whether the local seat is in its own play step and may play (the host waits for it). */
	static boolean ownPlayStep() {
		Player me = GameState.session;
		return me.inTurn && me.canAct && me.eventQueue.peekState() == 4
				&& GameState.gameTimer.currentSlot.kind == me.kind && GameState.gameTimer.actionQueue.peekState() == 4;
	}

	/**
	 * Lets the match run, the local seat answering passively, until it is in its own play step
	 * again (at most secs).
	 */
	static void untilOwnPlayStep(int secs) throws Exception {
		for (int i = 0; i < secs * 5 && !ownPlayStep(); i++) {
			playPassively();
			Start.run(200);
		}
		assertEquals("the local seat plays " + states(), true, ownPlayStep());
	}

	/** The index of a card of the deck the predicate picks, other than those given. */
	static int card(java.util.function.Predicate<game.card.Card> which, int... not) {
		search: for (int i = 0; i < 160; i++) {
			for (int n : not) if (n == i) continue search;
			if (which.test(GameState.cards[i])) return i;
		}
		throw new AssertionError("no such card");
	}

	/**
	 * The seat's hand is set, on the host and on the local side alike; its equipment and its
	 * judgement cards cleared.
	 */
	static void hand(int seat, int... cards) {
		if (GameState.players[seat] == GameState.session) GameState.popupAd.menuPanel.reset();
		hand(GameState.gameTimer.slots[seat], cards);
		hand(GameState.players[seat], cards);
	}

	private static void hand(app.slots.BattleUnit side, int[] cards) {
		side.linkSet.clear();
		side.applyIndices(cards);
		side.slotC = null;
		side.slotD = null;
		side.slotE = null;
		side.slotF = null;
		side.slotCIndex = side.slotDIndex = side.slotEIndex = side.slotFIndex = -1;
		side.slotA = side.slotB = side.slotG = null;
		side.slotAIndex = side.slotBIndex = side.slotGIndex = -1;
	}

	/** The seat's general is set on the host and on the local side alike (its health kept). */
	static void setGeneral(int seat, int general) {
		GameState.gameTimer.slots[seat].script = GameState.tactics[general];
		GameState.players[seat].script = GameState.tactics[general];
	}

	/** The local user plays a card by touches: the card in the hand strip, then 出牌. */
	static void play(int card) throws Exception {
		WidgetContainer strip = GameState.popupAd.menuPanel;
		Start.run(600); // the strip settles
		for (int i = 0; i < strip.getChildCount(); i++) {
			if (((app.ui.Tooltip) strip.getChild(i)).kind == card) tap(strip.getChild(i));
		}
		tap(GameState.popupAd.actionPanel, "playButton");
		Start.run(500); // the host takes the card
	}

	/**
	 * The local user plays a card at a seat: the card, 出牌, then the seat on the target picker
	 * (and 确定 where more seats may be picked).
	 */
	static void playAt(int card, int seat) throws Exception {
		play(card);
		tapSeat(seat);
		if (GameState.popupAd.detailPanel.visible) tap(GameState.popupAd.detailPanel, "confirmButton");
		Start.run(500); // the host takes the card
	}

	/** The seat's card on the target picker of the action panel is tapped (the local seat: its own card). */
	static void tapSeat(int seat) throws Exception {
		if (seat == GameState.session.kind) {
			tap(GameState.popupAd.statusPanel);
			return;
		}
		for (app.ui.CardView v : GameState.popupAd.panels) {
			if (v.player == GameState.players[seat]) {
				tap(v);
				return;
			}
		}
		throw new AssertionError("no card of seat " + seat);
	}

	/** The card is put on top of the host's draw pile (taken out of it first). */
	static void onTopOfTheDeck(int card) {
		GameState.gameTimer.bitReader.reserveAll(new int[] { card });
		GameState.gameTimer.bitReader.makeAvailable(new int[] { card });
	}
}
