package app.battle;

import java.io.UnsupportedEncodingException;

import app.frame.Packet;
import app.game.GameState;
import app.net.ByteArrayPacket;
import app.net.card.CardInfo;
import app.net.card.CardList;
import app.slots.ActionResult;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.slots.BattleUnitState;
import app.state.StateStack;
import app.ui.BattleScreen;
import app.ui.BluetoothRoomScreen;
import app.ui.NetworkMenuScene;
import app.ui.RoomScreen;
import app.util.IntArrayList;
import app.util.ObjectList;
import app.util.TickListener;
import app.util.TickThread;

import com.rentenix.bluetooth.BluetoothConnector;
import com.rentenix.bluetooth.Connector;
import com.rentenix.bluetooth.WifiController;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;

import game.action.ActionPhase;
import game.action.ActiveEffect;
import game.action.ArmorAction;
import game.action.CardAttackAction;
import game.action.CardPlay;
import game.action.CardResolver;
import game.action.ChoiceAction;
import game.action.ChainStrike;
import game.action.ChoiceBridge;
import game.action.DamageAction;
import game.action.DelayedSkill;
import game.action.DiscardAction;
import game.action.DiscardAction2;
import game.action.DrawAction;
import game.action.DrawAction3;
import game.action.DrawSkill;
import game.action.DuelAction;
import game.action.DrawAction4;
import game.action.DyingAction;
import game.action.EffectAction;
import game.action.GainTokensAction;
import game.action.JudgeSkill;
import game.action.NegationTrick;
import game.action.PendingDispatcher;
import game.action.PhaseAction;
import game.action.QueueAction;
import game.action.ResponseAction2;
import game.action.SkillEffect;
import game.action.SkillTrigger;
import game.action.TargetAction;
import game.action.TargetedAction2;
import game.action.ThunderStrikeAction;
import game.action.TimedEffect;
import game.action.TurnHandler;
import game.action.TwoCardDraw;
import game.card.AttackHorse;
import game.card.Card;
import game.card.DefenceHorse;
import game.card.General;
import game.card.ShieldCard;
import game.card.SkillInfo;
import game.card.SmartExpressCard;
import game.card.Weapon;

/**
 * A seat of the match as the local device sees it, and (for GameState.session) the local user.
 * <p>
 * Every device keeps one Player per seat in GameState.players; the host (MethodRewriter) owns the
 * rules and broadcasts every step as a game message (app.net.Packet: id, head byte, the record's
 * bytes). {@link #dispatchMessage(ByteArrayPacket)} receives the room messages and the game
 * messages, rebuilds the game.action record of each id and runs it, so that the seats, the
 * expected-event stack (eventQueue) and the battle screen follow the host. The local user's
 * answers go back to the host through {@link #sendData(int, Packet)} and the answer methods
 * below; the host checks them and broadcasts them again, and only then are they applied here.
 * <p>
 * The rules hooks (takeDamage, callForHelp, interceptDamage, ...) are the client twins of the
 * host's Side and MethodRewriter methods: they push the event the host is waiting on and prompt
 * the local user when the seat asked is his.
 */
public class Player extends BattleUnit implements TickListener {

	/** Settings of the local device in the room (host or not, own room key, campaign hero). */
	public static final class Config {
		/** This device runs the host (single-player, or the creator of a network room). */
		public boolean local;
		/** Own room key, -1 while unknown. */
		public byte localId = -1;
		/** General played in the campaign (mode 2). */
		public int levelId;
	}

	/** The match as seen by the message routing. */
	public static final class Game {
		/** Room key of the local seat: messages for it go to the local queue. */
		public byte currentSeat = -1;
	}

	/** What a joining device tells the host about itself. */
	public static final class Transport {
		public String localAddress;
		Player owner;

		/** The join message (type 1): the member record of the local user. */
		public byte[] buildHandshake() throws UnsupportedEncodingException {
			CardInfo info = owner.node;
			if (this.localAddress != null) { // single-player: no link, the record keeps its own address
				info.address = this.localAddress;
			}
			return info.serialize();
		}
	}

	/** Answer ids per event code, from the host's handlers: {state, accept id, decline id}. */
	private static final int[][] ANSWERS = {
		{ 5, 15, 15 }, { 12, 36, 52 }, { 15, 35, 37 }, { 17, 35, 37 }, { 21, 72, 72 },
		{ 25, 70, 70 }, { 29, 35, 60 }, { 30, 35, 60 }, { 33, 57, 55 }, { 38, 75, 75 },
		{ 46, 57, 81 }, { 52, 24, 79 }, { 53, 24, 79 }, { 55, 38, 40 }, { 57, 33, 34 }, { 62, 98, 98 },
		{ 63, 41, 43 }, { 72, 57, 85 }, { 73, 57, 85 }, { 88, 112, 112 }, { 89, 114, 114 },
		{ 92, 61, 62 }, { 102, 35, 83 }, { 103, 35, 83 }, { 105, 45, 46 }, { 106, 31, 32 },
		{ 110, 50, 51 }, { 113, 121, 122 }, { 114, 123, 124 }, { 115, 123, 124 },
		{ 118, 29, 30 }, { 123, 27, 28 }, { 134, 25, 26 }, { 136, 63, 64 }, { 137, 65, 66 },
		{ 139, 140, 141 }, { 140, 142, 142 }, { 146, 147, 147 }, { 147, 148, 148 },
		{ 163, 156, 157 }, { 164, 159, 160 }, { 165, 161, 162 }, { 169, 129, 129 },
		{ 170, 164, 165 }, { 178, 175, 176 }, { 179, 181, 182 }, { 185, 187, 188 },
		{ 175, 172, 172 }, { 188, 190, 191 }, { 191, 189, 189 }, { 194, 196, 197 }, { 196, 198, 198 },
		{ 202, 203, 203 }, { 213, 24, 210 }, { 216, 216, 217 }, { 219, 218, 219 },
		{ 224, 235, 235 }, { 226, 237, 238 }, { 230, 242, 243 },
		{ 232, 245, 246 }, { 237, 248, 249 }, { 240, 250, 250 }, { 248, 254, 255 },
		{ 251, 257, 258 }, { 256, 261, 262 }, { 257, 263, 262 }, { 259, 265, 266 },
		{ 261, 267, 268 }, { 264, 269, 270 }, { 266, 271, 272 }
	};

	// ---- seat --------------------------------------------------------------------------------

	/**
	 * Events this seat's device waits on, each with the record it belongs to (also called stack
	 * and dispatcher). The session's stack is the one the game.action handlers use.
	 */
	public final StateStack eventQueue = new StateStack();
	/** Whether the match is waiting on this seat (its timer bar runs). */
	public boolean canAct;
	/** When the wait on this seat started (shifted by pauses). */
	public long elapsedTime;
	/** Milliseconds left of the wait, shown as the seat's bar. */
	public long timestamp = -1;
	/** Length of the wait, -1 when the seat has no time limit. */
	public long duration = -1;
	/** Whether this seat has the turn. */
	public boolean inTurn;
	/** Skill chosen on the skill bar for the next play, -1 for none. */
	public byte activeSeat = -1;

	// ---- session (the local user) --------------------------------------------------------------

	/** Whether this is the local user's object. */
	public final boolean isSession;
	public final Config config = new Config();
	public final Game game = new Game();
	public final Transport transport = new Transport();
	/** Auto play (托管): the host's computer player answers for this seat. */
	public boolean autoPlay;
	/** Head byte of the game messages this device sends. */
	public byte channel;
	/** Whether the last match was won. */
	public boolean won;
	/** The general choice is still open. */
	public boolean selectingGeneral;
	/** The swap of generals (mode 1) is allowed: the turn's play phase has begun. */
	public boolean confirmed;
	/** The card gift of the prompt on screen was sent. */
	public boolean committed;
	/** Role icon shown by the general choice, -1 for none. */
	public int heroIndex = -1;
	/** Seats shown at the four screen places around the local seat, -1 for none. */
	public int seat0 = -1;
	public int seat1 = -1;
	public int seat2 = -1;
	public int seat3 = -1;
	/** Rewards of the last match. */
	public int meritGain;
	public int goldGain;
	public int luckGain;
	public int luckyDraws;
	public int[] earnedItems;
	/** Tactic cards left unused at the end of the match, and what they were turned into. */
	public int[] unusedItems;
	public int unusedMerit;
	public int unusedGold;
	public int unusedLuck;

	/** The request waiting for a target or a card to be picked. */
	private Packet pendingAction;
	/** Seat whose turn it is. */
	private byte turnSeat = -1;
	/** Messages that arrived while the player array was being built. */
	private final ObjectList members = new ObjectList();

	public Player(boolean local) {
		this.isSession = local;
		this.linkSet = new IntArrayList(20);
		this.state = new BattleUnitState();
		this.node = new CardInfo(local);
		this.transport.owner = this;
		this.kind = -1;
		this.ownerIndex = -1;
		this.clearSlots();
	}

	// ---- BattleUnit / TickListener -------------------------------------------------------------

	/** Adds the valid card indices to the hand. */
	@Override
	public final void applyIndices(int[] socketIds) {
		if (socketIds == null) {
			return;
		}
		for (int i = 0; i < socketIds.length; i++) {
			this.onIndexChanged(socketIds[i]);
		}
	}

	/** Adds one card to the hand; indices outside the card table are dropped. */
	@Override
	public final void onIndexChanged(int slotIndex) {
		if (slotIndex >= 0 && slotIndex < GameState.cards.length) {
			this.linkSet.add(slotIndex);
			// the local user's hand shows on the battle screen's card strip
			if (this == GameState.session && GameState.popupAd != null) {
				GameState.popupAd.menuPanel.addItem(new game.card.CardInfo(slotIndex, true, 3));
			}
		}
	}

	/** The card leaves the hand (and the local user's card strip); false when it was not there. */
	private boolean dropCard(int card) {
		if (card < 0 || this.linkSet.remove(card) < 0) {
			return false;
		}
		if (this == GameState.session && GameState.popupAd != null) {
			GameState.popupAd.menuPanel.onTake(card);
		}
		return true;
	}

	/** Counts the time left of the wait on this seat. */
	@Override
	public final void onTick(long now) {
		if (this.duration < 0) {
			this.timestamp = -1;
			return;
		}
		long left = this.duration - (now - this.elapsedTime);
		this.timestamp = left > 0 ? left : 0;
	}

	@Override
	public final boolean shouldTick() {
		return this.canAct;
	}

	/**
	 * Empties the seat for a new match: no general, no cards, no role. The member record is
	 * kept.
	 */
	public final void reset() {
		this.clearSlots();
		this.eventQueue.clear();
		this.canAct = false;
		this.inTurn = false;
		this.activeSeat = -1;
		this.depth = 0;
		this.scriptOffset = 0;
		this.isDisabled = false;
		this.ownerIndex = -1;
		this.groupId = 0;
		this.rank = 0;
		this.timestamp = -1;
		this.pendingAction = null;
		// a match starts without auto play (BattleScreen shows its button off) or an offer open
		this.autoPlay = false;
		this.selectingGeneral = false;
		TickThread.unregister(this);
	}

	// ---- the wait on a seat ---------------------------------------------------------------------

	/**
	 * Starts waiting on this seat: its bar runs until the host moves on. Computer seats get 6.5 s,
	 * people 30.5 s, and none in a single-player match.
	 */
	public final void beginTurn() {
		this.canAct = true;
		this.elapsedTime = System.currentTimeMillis();
		if (this.node != null && !this.node.active) {
			this.duration = 6500L;
		} else if (GameState.featureEnabled) {
			this.duration = -1;
		} else {
			this.duration = 30500L;
		}
		this.timestamp = this.duration;
		TickThread.register(this);
	}

	/** Whether the seat is out of the match. */
	public final boolean isDead() {
		return this.isDisabled;
	}

	/** Whether the seat can still answer: it is in the match. */
	public final boolean canRespond() {
		return !this.isDisabled;
	}

	// ---- cards ------------------------------------------------------------------------------

	/** Whether the card is in the hand. */
	public final boolean isInHand(int card) {
		return this.linkSet.indexOf(card) >= 0;
	}

	/**
	 * The card leaves the hand (played, taken or discarded); false when it was not there. The
	 * client twin of the host's Side.removeFlag.
	 */
	public final boolean hasCard(int card) {
		return this.dropCard(card);
	}

	/** Whether the card is in one of the four equipment slots. */
	public final boolean isEquipped(int card) {
		return this.hasAnyAt(card);
	}

	/** Number of cards in hand, with the equipment when asked. */
	public final int countCards(boolean withEquipment) {
		return withEquipment ? this.countEffects(true) : this.linkSet.size;
	}

	/**
	 * Takes all of the seat's cards away (judgement area, equipment and hand) and returns them, as
	 * the host's Side.takeFlags does for a dead seat and for a lord that killed its loyalist,
	 * whichever the flag; 白银狮子 leaving heals nothing here (DyingAction decides it).
	 */
	public final int[] collectHandCards(boolean withEquipment) {
		int[] cards = this.collectIndices(true, true);
		this.slotE = null;
		this.slotEIndex = -1;
		this.removeCards(cards);
		return cards;
	}

	/** Takes the cards out of hand, equipment and judgement area. */
	public final void removeCards(int[] cards) {
		if (cards == null) {
			return;
		}
		for (int i = 0; i < cards.length; i++) {
			this.removeEquipment(cards[i]);
		}
	}

	/**
	 * Takes one card out of wherever the seat holds it: judgement area, equipment, then hand.
	 */
	public final void removeEquipment(int card) {
		if (card < 0) {
			return;
		}
		if (this.slotA != null && this.slotAIndex == card) {
			this.slotA = null;
			this.slotAIndex = -1;
		} else if (this.slotB != null && this.slotBIndex == card) {
			this.slotB = null;
			this.slotBIndex = -1;
		} else if (this.slotG != null && this.slotGIndex == card) {
			this.slotG = null;
			this.slotGIndex = -1;
		} else if (this.slotC != null && this.slotCIndex == card) {
			this.slotC = null;
			this.slotCIndex = -1;
		} else if (this.slotD != null && this.slotDIndex == card) {
			this.slotD = null;
			this.slotDIndex = -1;
		} else if (this.slotE != null && this.slotEIndex == card) {
			// 白银狮子 heals one point when it leaves a wounded seat.
			if (!this.isDisabled && this.slotE.shieldType == 3 && this.depth < this.scriptOffset) {
				this.gainStrength(GameState.gameMode == 2 ? 100 : 1, false);
			}
			this.slotE = null;
			this.slotEIndex = -1;
		} else if (this.slotF != null && this.slotFIndex == card) {
			this.slotF = null;
			this.slotFIndex = -1;
		} else {
			this.dropCard(card);
		}
	}

	/** Puts an equipment card from the hand into its slot; the one it replaces is discarded. */
	public final void equip(int card) {
		Card c = GameState.cards[card];
		this.dropCard(card);
		switch (c.tier) {
		case 1:
			this.removeEquipment(this.slotFIndex);
			this.slotF = (Weapon) c;
			this.slotFIndex = card;
			break;
		case 2:
			this.removeEquipment(this.slotEIndex);
			this.slotE = (ShieldCard) c;
			this.slotEIndex = card;
			break;
		case 3:
			this.removeEquipment(this.slotDIndex);
			this.slotD = (DefenceHorse) c;
			this.slotDIndex = card;
			break;
		case 4:
			this.removeEquipment(this.slotCIndex);
			this.slotC = (AttackHorse) c;
			this.slotCIndex = card;
			break;
		default:
			break;
		}
	}

	/** Puts a delayed trick in front of the seat: 乐 in A, 闪电 in B, 兵粮 in G. */
	public final void placeJudgement(int card, int slot) {
		this.dropCard(card);
		Card c = GameState.cards[card];
		switch (slot) {
		case 0:
			this.slotA = c;
			this.slotAIndex = card;
			break;
		case 1:
			this.slotB = c;
			this.slotBIndex = card;
			break;
		default:
			this.slotG = c;
			this.slotGIndex = card;
			break;
		}
	}

	/** Takes the cards out of the seat and moves them to the discard pile. */
	public static void discardIndices(Player player, int[] cards) {
		player.removeCards(cards);
	}

	/** The dead seat's cards leave the match: they go to the discard pile. */
	public static void applyTargets(Player player, int[] cards) {
		player.removeCards(cards);
		if (cards != null && cards.length > 0) {
			GameState.popupAd.showMessage(player.script.name + "的牌被弃置", -1);
		}
	}

	/** The seat's cards as selection entries (hand, equipment, judgement area). */
	public final game.card.CardInfo[] buildHandView(boolean ordered, boolean equipment,
			boolean judgement, boolean lockedToo) {
		return this.buildNodes(ordered, equipment, judgement, lockedToo);
	}

	/** Whether a skill of the general is active (the one-argument form of hasFlagMatching). */
	public final boolean hasSkill(int skill) {
		return this.hasFlagMatching(skill, false);
	}

	// ---- health -----------------------------------------------------------------------------

	/**
	 * Takes damage: health goes down by the amount actually dealt, which is returned. With 狂言
	 * (skill 45) and the skill not ignored, 1 point of plain damage is void and more gets one
	 * point worse. The last argument writes the damage to the battle log.
	 */
	public final int takeDamage(int amount, byte level, boolean ignoreSkill, boolean log) {
		if (!ignoreSkill && this.hasFlagMatching(45, false)) {
			if (amount <= 1) {
				if (level == 1) {
					amount = 0;
				}
			} else {
				amount++;
			}
		}
		if (amount > 0) {
			this.depth -= amount;
			if (log && this.script != null) {
				GameState.popupAd.showMessage(this.script.name + "受到" + amount + "点伤害", -1);
			}
		}
		return amount;
	}

	/** Heals up to the maximum health; a full seat stays as it is. */
	public final void gainStrength(int amount, boolean log) {
		int room = this.scriptOffset - this.depth;
		if (room > amount) {
			room = amount;
		}
		if (room > 0) {
			this.depth += room;
			if (log && this.script != null) {
				GameState.popupAd.showMessage(this.script.name + "回复" + room + "点体力", -1);
			}
		}
	}

	/**
	 * Checks a wound that took the seat to 0 or below before anyone is asked for help: a
	 * general with a health-for-general swap (mode 1) changes general instead. Returns whether
	 * it took over.
	 */
	public final boolean enterTransformState() {
		if (this.depth > 0 || GameState.gameMode != 1 || this.ownerIndex != 0) {
			return false;
		}
		if (GameState.gameInfo == null || GameState.gameInfo.remaining <= 1) {
			return false;
		}
		return false;
	}

	/**
	 * The seat is dying: every living seat is asked for 桃 in turn order from the seat whose
	 * turn it is (host twin: sendActionPair). With 完杀 (skill 50) on the turn's seat only it
	 * and the dying seat are asked.
	 */
	public final void callForHelp(byte source) {
		byte from = this.turnSeatOrSelf();
		byte[] keys;
		Player current = BattleActions.getPlayerAt(from);
		if (current != null && current.hasFlagMatching(50, false)) {
			keys = BattleAi.getPathBetween(this.kind, from, GameState.players);
		} else {
			keys = BattleAi.getOrderedIndices(from, GameState.players);
		}
		DyingAction dying = new DyingAction(this.kind, source, keys);
		dying.askShowHand();
	}

	private byte turnSeatOrSelf() {
		byte seat = GameState.session.turnSeat;
		return seat >= 0 ? seat : this.kind;
	}

	// ---- skills after damage (client twins of the host's send* methods) -----------------------

	/**
	 * 天香 (skill 59): with cards in hand, the seat may pass the damage on by discarding a heart
	 * (event 232). Returns whether the seat was asked.
	 */
	public final boolean interceptDamage(byte source, int amount, byte level, byte kind, int[] cards) {
		if (!this.hasFlagMatching(59, false) || this.linkSet.size <= 0) {
			return false;
		}
		CardResolver resolver = new CardResolver(this.kind, source, amount, level, kind, cards);
		this.askSeat(232, resolver, "是否发动技能【天香】？");
		return true;
	}

	/** 奸雄 (skill 24): the seat may take the cards that damaged it (event 105). */
	public final void triggerSkillResponse(int[] cards) {
		game.action.DrawAction2 ask = new game.action.DrawAction2(this.kind, cards);
		this.askSeat(105, ask, "是否发动技能【奸雄】？");
	}

	/**
	 * 遗计 (skill 32): the host draws the seat its cards at once (per point of damage), to hand
	 * out; they come with message 128.
	 */
	public final void sendPlayerEvent(int amount) {
		this.beginTurn();
	}

	/** 放逐 (skill 54): the seat may flip another (event 219). */
	public final void promptSkillAfterDamage() {
		int lost = BattleAi.calcStatBonus(this.scriptOffset - this.depth, GameState.gameMode); // as the host's sendReturnOp counts it
		EffectAction exile = new EffectAction(this.kind, lost);
		this.askSeat(219, exile, "是否发动技能【放逐】？");
	}

	/** 反馈 (skill 26): the seat may take a card from the source (event 110). */
	public final void sendCounterattack(byte source) {
		ResponseAction2 feedback = new ResponseAction2(this.kind, source);
		this.askSeat(110, feedback, "是否发动技能【反馈】？");
	}

	/** 刚烈 (skill 28): the seat may judge against the source (event 113). */
	public final void sendRetaliation(byte source) {
		TurnHandler retaliation = new TurnHandler(source, this.kind);
		this.askSeat(113, retaliation, "是否发动技能【刚烈】？");
	}

	/**
	 * 节命 (skill 64): with a wounded seat in play the seat may let one draw up to five cards
	 * (event 248). Returns whether it was asked.
	 */
	public final boolean applyDamageEffect(int amount) {
		BattleUnit[] wounded = BattleAi.getWoundedUnits(GameState.players);
		if (wounded == null || wounded.length <= 0) {
			return false;
		}
		// the host's StackOp {seat, count, seats picked, cards drawn by each}
		game.action.ResponseAction ask = new game.action.ResponseAction(this.kind, (byte) Math.min(5, amount));
		this.askSeat(248, ask, "是否发动技能【节命】？");
		return true;
	}

	/** 雷击 (skill 40): after playing 闪 the seat may judge for thunder (event 179). */
	public final void promptThunderStrike() {
		ThunderStrikeAction strike = new ThunderStrikeAction(this.kind);
		this.askSeat(179, strike, "是否发动技能【雷击】？");
	}

	/**
	 * A skill that answers with another seat (event 264, e.g. 烈刃/拖刀): asked only when the
	 * other seat has cards in hand.
	 */
	public final boolean tryAttackTarget(byte target, byte mode) {
		Player other = BattleActions.getPlayerAt(target);
		if (other == null || other.linkSet.size <= 0) {
			return false;
		}
		PhaseAction ask = new PhaseAction(this.kind, target, mode);
		this.askSeat(264, ask, "是否对" + other.script.name + "发动技能？");
		return true;
	}

	/**
	 * 烈刃: after its 杀 hurt the target, the seat may 拼点 with it (event 237, as the host's
	 * tryPairSlots). Asked only when both seats are in the match and hold cards.
	 */
	public final boolean tryPinDuel(byte target) {
		Player other = BattleActions.getPlayerAt(target);
		if (other == null || this.isDisabled || other.isDisabled || other.kind == this.kind
				|| this.linkSet.size <= 0 || other.linkSet.size <= 0) {
			return false;
		}
		this.askPinDuel(new game.action.CardActionHandler(this.kind, target));
		return true;
	}

	/**
	 * 八卦阵: the seat may judge instead of playing 闪 (event 137; host: sendSlotCommand). A seat
	 * without armour that has skill 77 answers under mode 2, any other under mode 1.
	 */
	public final void askSkillUse(byte seat, byte kind) {
		Player holder = BattleActions.getPlayerAt(seat);
		byte choice = (byte) (holder.slotE == null && holder.hasFlagMatching(77, false) ? 2 : 1);
		game.action.ResponseEffect judge = new game.action.ResponseEffect(seat, choice);
		holder.askSeat(137, judge, "是否发动【八卦阵】？");
	}

	/** askSkillUse under the name TargetedAction2 calls it by: (seat, mode). */
	public final void sendCommand(byte seat, byte kind) {
		this.askSkillUse(seat, kind);
	}

	/**
	 * A judgement card is shown to this seat, which may change it with 鬼才/鬼道 (event 106; host:
	 * broadcastMove): owner is the seat judged, kind the judgement (CardJudgeAction.cardNames)
	 * and mode the seat the change comes from, -1 for this one.
	 */
	public final void showJudgement(byte owner, int card, byte kind, byte mode) {
		game.action.CardJudgeAction change = new game.action.CardJudgeAction(this.kind, owner, kind, mode);
		change.position = card;
		if (mode < 0) {
			change.extra = this.kind;
		}
		this.askSeat(106, change, "是否改判？");
	}

	/** 流离: the target may pass the 杀 on to another seat in its range (event 92, as the host's). */
	public final void dispatchMessage(Player attacker) {
		game.action.SkillTransferAction move = new game.action.SkillTransferAction(this.kind, attacker.kind);
		this.askSeat(92, move, "是否发动技能【流离】？"); // the host waits at 92 (InvokeRewriter)
	}

	/** 流离's cost: the card the seat gives up leaves it for the discard pile (host: applyIndexFlags). */
	public final void triggerRecruitEffect(Player from, int[] cards) {
		from.removeCards(cards);
	}

	/**
	 * Pushes the event the host waits on with its record, starts the seat's bar and, on the
	 * seat's own device, asks the user.
	 */
	private void askSeat(int code, Packet record, String question) {
		GameState.session.eventQueue.pushStateCard(code, record);
		this.beginTurn();
		if (GameState.session.kind == this.kind && !GameState.session.autoPlay) {
			GameState.popupAd.summaryPanel.showMessage(question);
		}
	}

	// ---- chains -------------------------------------------------------------------------------

	/**
	 * 铁锁连环: fire or thunder damage on a chained seat passes to the other chained seats
	 * (event 151). Returns whether a chain damage started.
	 */
	public static boolean triggerChainEffect(byte source, byte target, int[] cards, byte level,
			int amount, byte kind) {
		if (amount <= 0) {
			return false;
		}
		Player hit = BattleActions.getPlayerAt(target);
		boolean started = false;
		if (hit.isMarked || hit.isHidden) {
			byte[] chained = BattleAi.getTeamIndices(target, GameState.players);
			hit.isMarked = false;
			if (chained != null) {
				DamageAction chain = new DamageAction(source, chained[0], cards, (byte) chained.length, chained);
				chain.flagA = amount; // as the host's sendFusedJump: the damage passed on, its level, its kind
				chain.flagB = level;
				chain.trailer = kind;
				pushAll(source, 151, 151, chain); // on every seat's stack, as DamageAction.nextTarget takes it off
				chain.tryDamage();
				started = true;
			}
		}
		hit.isHidden = false;
		return started;
	}

	/** The 杀 form of the chain damage. */
	public static boolean triggerChainDamage(byte source, byte target, int[] cards, byte level,
			int amount, byte kind) {
		return triggerChainEffect(source, target, cards, level, amount, kind);
	}

	/**
	 * 无懈可击: before a trick takes effect every seat holding one is asked in turn (event 136;
	 * host: sendLoadDispatch). Returns whether anyone is asked.
	 */
	public static boolean triggerSkillEffect(byte source, byte target, byte level, int[] cards) {
		byte[] seats = BattleAi.getFlaggedIndices(source, GameState.players);
		if (seats == null) {
			return false;
		}
		NegationTrick negation = new NegationTrick(source, target, level, cards, seats);
		GameState.session.eventQueue.pushStateCard(136, negation);
		negation.execute();
		return true;
	}

	/**
	 * The cards played leave the seat (host: checkSlot); true when the seat held all of them.
	 */
	public static boolean checkCounter(Player seat, int[] cards) {
		boolean held = true;
		for (int i = 0; cards != null && i < cards.length; i++) {
			if (!seat.hasAnyAt(cards[i]) && !seat.hasLinkAt(cards[i]) && !seat.isInHand(cards[i])) {
				held = false;
			}
			seat.removeEquipment(cards[i]);
		}
		return held;
	}

	// ---- turn ---------------------------------------------------------------------------------

	// ---- the turn, as the host runs it (twins of MethodRewriter's turn steps) ------------------

	/** The seat whose turn it is. */
	private static Player turnPlayer() {
		return BattleActions.getPlayerAt(GameState.session.turnSeat);
	}

	/** The session's event stack holds the given turn step alone (host: the turn's base state). */
	private static void atStep(int step) {
		StateStack q = GameState.session.eventQueue;
		if (q.peekState() != step) {
			q.clear();
			q.pushState(step);
		}
	}

	/** Message 12: a seat's turn starts (host: startTurn). */
	private void startTurn(byte seat) {
		this.turnSeat = seat;
		for (int i = 0; i < GameState.players.length; i++) {
			Player other = GameState.players[i];
			other.inTurn = other.kind == seat;
			// The seat in turn: the rules (BattleAi) read it for 裸衣, 天义 and the marks.
			other.isInvisible = other.inTurn;
			other.canAct = false;
		}
		Player current = BattleActions.getPlayerAt(seat);
		current.state.resetState(false, true, false);
		this.eventQueue.clear();
		this.eventQueue.pushState(1);
		// The extreme rules' random event (174) comes from the host before the turn goes on.
		if (GameState.gameMode != 3 || !current.isDisabled) {
			if (!GameState.resources.randomEvents) {
				startSkills(current);
			}
		} else if (current.depth > 0 && current.depth < current.scriptOffset && current.depth + current.linkSet.size < 6) {
			// Mode 3, a seat out of play that the host asks (224): a point of health or a card.
			this.eventQueue.pushState(224);
			current.beginTurn();
			if (current == this && !this.autoPlay) {
				GameState.popupAd.summaryPanel.showMessage("[重整]：是否回复1点体力？（否则摸一张牌）");
			}
		}
	}

	/** The local user is asked whether the skill (of a turn's step) is used (the host waits for it). */
	private static void askAtStart(Player seat, int skill) {
		if (seat == GameState.session && !seat.autoPlay) {
			GameState.popupAd.summaryPanel.showMessage("是否发动技能【" + new game.card.SkillInfo(skill).name + "】？");
		}
	}

	/** The skills at the start of a turn, then the judgements (host: advanceTurn2). */
	public static void startSkills(Player seat) {
		if (seat.canAct(34, false)) {
			seat.cancelMove();
		} else if (seat.canAct(4, false)) {
			GameState.session.eventQueue.pushState(139);
			seat.beginTurn();
			askAtStart(seat, 4);
		} else if (seat.canAct(48, false) && seat.depth < seat.scriptOffset) {
			// the host's RegisterStore {seat, X (the health lost), target, mode, cards, cards}
			int lost = BattleAi.calcStatBonusCapped(seat.scriptOffset - seat.depth, GameState.gameMode);
			GameState.session.eventQueue.pushStateCard(194, new game.action.CountedEffect(seat.kind, lost));
			seat.beginTurn();
			askAtStart(seat, 48);
		} else if (seat.canAct(56, false) && seat.linkSet.size > 0 && seat.hasTargetLink()) {
			offerXiuluo(seat);
		} else if (seat.canAct(66, false) && seat.linkSet.size > 0 && seat.linkSet.size < seat.depth
				&& BattleAi.getAlliesWithActions(seat, GameState.players) != null) {
			// 制霸: a 拼点 with a seat; the host's RegisterCopy {seat, target, card} (251: 257 or 258)
			seat.state.pending = false;
			GameState.session.eventQueue.pushStateCard(251, new game.action.PinDuelEffect(seat.kind));
			seat.beginTurn();
			askAtStart(seat, 66);
		} else if (seat.canAct(70, false)) {
			// 魂姿-like awakening: once, with more cards than health, the maximum drops by one.
			if (!seat.state.isLocked && seat.linkSet.size > seat.depth) {
				seat.state.isLocked = true;
				--seat.scriptOffset;
				if (seat.depth >= seat.scriptOffset) {
					seat.depth = seat.scriptOffset;
				} else {
					seat.depth += 2;
				}
			}
			seat.playTurnAction(true);
		} else {
			seat.playTurnAction(true);
		}
	}

	/**
	 * 修罗 (226, host: checkCalls): the judgement cards are offered in turn (闪电, 乐不思蜀,
	 * 兵粮寸断, as the host steps value1), each discarded with a hand card of its suit (237) or
	 * not (238); then the judgements. The hand list is the prompt, as for 烈刃.
	 */
	private static void offerXiuluo(Player seat) {
		StateStack q = GameState.session.eventQueue;
		if (q.peekState() != 226) {
			q.pushStateCard(226, new game.action.SimpleEffect(seat.kind));
		}
		game.action.SimpleEffect ask = (game.action.SimpleEffect) q.peekCard();
		int judged;
		if (seat.slotB != null && ask.value1 < 0) {
			ask.value1 = 0;
			judged = seat.slotBIndex;
		} else if (seat.slotA != null && ask.value1 <= 1) {
			ask.value1 = 1;
			judged = seat.slotAIndex;
		} else if (seat.slotG != null && ask.value1 <= 2) {
			ask.value1 = 2;
			judged = seat.slotGIndex;
		} else {
			q.popToState(226);
			seat.playTurnAction(true);
			return;
		}
		seat.beginTurn();
		if (seat == GameState.session && !seat.autoPlay) {
			GameState.popupAd.statusList.clearCards();
			game.card.CardInfo[] hand = seat.buildHandView(true, false, false, false);
			for (int i = 0; i < hand.length; i++) {
				if (GameState.cards[hand[i].value].suit == GameState.cards[judged].suit) {
					GameState.popupAd.statusList.addCards(new game.card.CardInfo[] { hand[i] });
				}
			}
			GameState.popupAd.statusList.setInfo("是否发动技能【修罗】？弃一张同花色的手牌，弃置【" + GameState.cards[judged].name + "】", true, 1, 0);
		}
	}

	/**
	 * The judgement step of the turn (host: endAction/processCurrentSlot): 闪电 (first call only),
	 * 乐不思蜀 and 兵粮寸断 are judged in turn, each after its 无懈可击 round; then the draw.
	 * Also called when a judgement is over (first = false).
	 */
	public final void playTurnAction(boolean first) {
		StateStack q = GameState.session.eventQueue;
		Player current = turnPlayer();
		if (current == null) {
			return;
		}
		current.canAct = false;
		if (q.peekState() != 2) {
			atStep(2);
		}
		if (current.slotB != null && first) {
			byte target = BattleAi.findNextAliveIndex(current, GameState.players);
			Player next = BattleActions.getPlayerAt(target);
			if (!BattleAi.isValidMoveTarget(next, next, current.slotBIndex)) {
				target = BattleAi.findNextAliveIndex(next, GameState.players);
			}
			game.action.LightningJudge hit = new game.action.LightningJudge(current.kind, target, current.slotBIndex);
			q.pushStateCard(42, hit);
			// Without a 无懈可击 round the judgement card comes with message 90.
			triggerSkillEffect(current.kind, current.kind, (byte) 11, new int[] { hit.value2 });
		} else if (current.slotA != null) {
			game.action.JudgeAction judge = new game.action.JudgeAction(current.kind, current.slotAIndex);
			q.pushStateCard(41, judge);
			// the card comes with message 89
			triggerSkillEffect(current.kind, current.kind, (byte) 10, new int[] { judge.value });
		} else if (current.slotG != null) {
			game.action.JudgeEffect judge = new game.action.JudgeEffect(current.kind, current.slotGIndex);
			q.pushStateCard(143, judge);
			// the card comes with message 145
			triggerSkillEffect(current.kind, current.kind, (byte) 12, new int[] { current.slotGIndex });
		} else if (current.state.isPaused) {
			atStep(3);
			if (current.hasFlagMatching(29, false) && hasOtherHand(current)) {
				q.pushState(118);
				current.beginTurn();
				askAtStart(current, 29);
			} else if (current.hasFlagMatching(30, false)) {
				q.pushState(123);
				current.beginTurn();
				askAtStart(current, 30);
			} else if (current.hasFlagMatching(69, false) && current.depth < current.scriptOffset) {
				q.pushState(259);
				current.beginTurn();
				askAtStart(current, 69);
			}
			// otherwise the draw comes with message 13
		} else {
			handleTurnState();
		}
	}

	/** Whether another living seat holds cards (突袭 needs one). */
	private static boolean hasOtherHand(Player source) {
		for (int i = 0; i < GameState.players.length; i++) {
			Player p = GameState.players[i];
			if (!p.isDisabled && p.linkSet.size > 0 && p.kind != source.kind) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The play step, or the discard step once the seat can play no more (host:
	 * handleTurnState). The turn ends when the hand is within the limit.
	 */
	static void handleTurnState() {
		StateStack q = GameState.session.eventQueue;
		if (q.peekState() != 4) {
			q.topCard();
			q.pushState(4);
		}
		Player current = turnPlayer();
		if (current.state.isActive) {
			current.beginTurn();
			if (GameState.session.kind == current.kind) {
				GameState.popupAd.actionPanel.setAutoPlay(true);
				GameState.popupAd.actionPanel.updateButtons(true, true, false);
			}
		} else {
			if (q.peekState() != 5) {
				q.popToState(4);
				q.pushStateCard(5, new DiscardAction2(current.kind));
			}
			int keep = BattleAi.calcThreatLevel(current, GameState.players, GameState.gameMode);
			if (keep >= current.linkSet.size) {
				GameState.session.advanceTurn();
			} else {
				askDiscard(current, keep);
			}
		}
	}

	/** The seat must discard down to its hand limit. */
	private static void askDiscard(Player current, int keep) {
		current.beginTurn();
		if (GameState.session.kind == current.kind && !GameState.session.autoPlay) {
			GameState.popupAd.showPrompt("请弃掉" + (current.linkSet.size - keep) + "张牌", true);
			GameState.popupAd.actionPanel.setAutoPlay(true);
			GameState.popupAd.actionPanel.updateButtons(false, true, false);
		}
	}

	/** Messages 14/15: the seat discards; the turn ends once the hand is within the limit. */
	private void onDiscard(int id, byte[] d, int off) {
		StateStack q = this.eventQueue;
		DiscardAction2 discard = new DiscardAction2(d, off);
		if (id == 14) {
			atStep(4);
			q.popToState(4);
			q.pushStateCard(5, discard);
		}
		if (discard.choices != null) { // nothing to discard (count 0)
			discard.discardCards();
		}
		Player current = turnPlayer();
		int keep = BattleAi.calcThreatLevel(current, GameState.players, GameState.gameMode);
		if (discard.count > 0 || keep >= current.linkSet.size) {
			this.advanceTurn();
		} else if (id == 14) {
			askDiscard(current, keep);
		}
	}

	/**
	 * The turn of the seat in turn ends (host: advanceTurn): its turn flags reset, then the skills
	 * at the end of a turn; the next turn comes with message 12.
	 */
	public final void advanceTurn() {
		StateStack q = GameState.session.eventQueue;
		q.clear();
		Player current = turnPlayer();
		GameState.popupAd.actionPanel.setAutoPlay(false);
		if (current == null) {
			return;
		}
		current.canAct = false;
		current.state.resetState(false, false, true);
		current.state.armed = false;
		if (!current.isDisabled && current.state.defenseBonus > 0) {
			// 禁术 costs a point of health at the end of each later turn
			if (current.state.powerBonus > 0) {
				int step = GameState.gameMode == 2 ? 100 : 1;
				if (current.depth > step) {
					current.takeDamage(step, (byte) 1, true, false);
				}
			}
			current.state.powerBonus++;
		}
		if (current.hasSkill(39, false)) {
			// the card comes with message 133
		} else if (current.hasSkill(44, false)) {
			if (current.linkSet.size > 0) {
				q.pushState(188);
				current.beginTurn();
				askAtStart(current, 44);
			}
		} else if (current.hasSkill(72, false)) {
			// the cards drawn come with message 271, into this record
			q.pushStateCard(266, new game.action.GainCardSkill(current.kind, 0));
			current.beginTurn();
			askAtStart(current, 72);
		}
	}

	/**
	 * A seat is asked about a judgement card it may take (host: dealToSeat, event 216); the
	 * judgement resumes with message 216 or 217. Also called confirmPlay and clearTargets.
	 */
	public final void proceed() {
		GameState.session.eventQueue.pushStateCard(216, new game.action.PendingDispatcher(this.kind));
		this.beginTurn();
		if (this == GameState.session && !this.autoPlay) {
			GameState.popupAd.summaryPanel.showMessage("是否让主公发动【颂威】获得判定牌？");
		}
	}

	/** dealToSeat under TurnHandler's name. */
	public final void confirmPlay() {
		this.proceed();
	}

	/** dealToSeat under LightningJudge's name. */
	public final void clearTargets() {
		this.proceed();
	}

	/** The seat in turn is asked to go on judging (洛神, event 134; host: requestInput). */
	public final void cancelMove() {
		StateStack q = GameState.session.eventQueue;
		if (q.peekState() != 134) {
			q.pushState(134);
		}
		turnPlayer().beginTurn();
		askAtStart(turnPlayer(), 34); // asked again after each black card
	}

	/** After the 重整 draw the dead seat stays turned over, its depth counter and flags cleared (host: LoadLocalOp). */
	public final void endResponse() {
		this.resetFlags();
	}

	/** 突袭 is over: the turn goes on to its play step (host: handleTurnState). */
	public final void finishAmbush() {
		handleTurnState();
	}


	// ---- session: the match ---------------------------------------------------------------------

	/**
	 * Takes the local seat of a room. -1: single-player (the host runs in this process); 0/1:
	 * also creates the network room (Bluetooth / Wi-Fi) and listens for joiners.
	 */
	public final void enterGame(int type) {
		this.config.local = true;
		this.config.localId = -1;
		this.game.currentSeat = -1;
		this.node.active = true;
		this.node.enabled = true;
		if (type == 0 || type == 1) {
			GameState.mainMenu = Connector.create(type, true);
			if (type == 0) {
				((BluetoothConnector) GameState.mainMenu).setListener(GameState.gameTimer);
			} else {
				((WifiController) GameState.mainMenu).setListener(GameState.gameTimer);
			}
			GameState.mainMenu.start3();
			this.transport.localAddress = type == 0 ? BluetoothConnector.getLocalAddress()
					: WifiController.getIpAddress();
		} else {
			GameState.mainMenu = null;
		}
		this.join();
	}

	/** Single-player: enterGame(-1) followed by the start; kept under its old name. */
	public final void setHero(int type) {
		this.enterGame(type);
	}

	/**
	 * Joins a room. -1: as a computer member of the local room; i: connects the Bluetooth
	 * client to the i-th device found (the host answers with the room list).
	 */
	public final void startComputerGame(int device) {
		if (device < 0) {
			this.node.active = false;
			this.node.name = ""; // the host names its computers (电脑N)
			this.config.local = true; // its join goes to the host of this process
			this.join();
		} else {
			this.config.local = false;
			((BluetoothConnector) GameState.mainMenu).connectDevice(device);
		}
	}

	/** Sends the join message (type 1) with the member record. */
	private void join() {
		try {
			this.sendPacket((byte) 1, this.transport.buildHandshake());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/** The room owner starts the match (type 13); shuffled seats unless asked otherwise. */
	public final void sendDefaultAction(boolean keepOrder) {
		this.sendPacket((byte) 13, new byte[] { (byte) (keepOrder ? 0 : 1) });
	}

	/**
	 * The start as the duel and three-heroes modes send it: shuffled seats only when asked, so
	 * the local user keeps seat 0 (the own team's seat) otherwise.
	 */
	public final void setLoading(boolean shuffle) {
		this.sendDefaultAction(!shuffle);
	}

	/** A room member tells whether it is ready (type 10). */
	public final void sendStartMessage() {
		this.node.visible = !this.node.visible;
		this.sendPacket((byte) 10, new byte[] { this.node.key, (byte) (this.node.visible ? 1 : 0) });
	}

	/** Leaves the room (type 8) and goes back to the title menu. */
	public final void surrender() {
		this.sendPacket((byte) 8, new byte[] { this.node.key });
		this.goHome();
	}

	/** Leaves a running match from the battle screen (type 8), for the screen goBattle gives. */
	public final void sendSelfAction() {
		this.sendPacket((byte) 8, new byte[] { this.node.key });
		this.goBattle();
	}

	/** Leaves the match for the title menu. */
	public final void goHome() {
		this.leave();
		GameView.getInstance().popToLevel(0);
	}

	/**
	 * Leaves the match for the game menu: the screen it was started from (level 1, a room's lobby),
	 * or the title where the board itself is level 1 (a match against the computer).
	 */
	public final void goBattle() {
		this.leave();
		if (GameView.getInstance().popToLevel(1) == GameState.popupAd) {
			GameView.getInstance().popToLevel(0);
		}
	}

	private void leave() {
		GameState.resumeGame(); // the menu or the exit prompt paused the match: nothing stays paused for the next one
		GameState.running = false;
		GameState.inGame = false;
		BattleActions.refreshPlayers(GameState.players, true);
		if (GameState.mainMenu != null) {
			GameState.mainMenu.stop();
			GameState.mainMenu = null;
		}
		if (this.config.local) {
			GameState.gameTimer.shutdown(true);
		}
	}

	/**
	 * The match is over for the local user: the host stops, and the result screen is shown
	 * after the battle screen's dialog (BattleStartListener, tag 100).
	 */
	public final void startGameMode() {
		GameState.running = false;
		this.canAct = false;
		if (this.config.local) {
			GameState.gameTimer.shutdown(false);
		}
		BattleActions.refreshPlayers(GameState.players, false);
		if (GameState.gameMode == 2 && !this.won) {
			app.ui.MessageDialog.getInstance().show(new ResetListener(this), 100,
					this.won ? "恭喜您获得胜利!" : "很遗憾，您失败了");
		} else if (GameState.gameMode == 3) {
			app.ui.MessageDialog.getInstance().show(new SignalForwarder(this, this.won), 101,
					this.won ? "恭喜您获得胜利!" : "很遗憾，您失败了");
		} else if (GameState.gameMode == 2) {
			app.ui.MessageDialog.getInstance().show(new EndTurnListener(this), 100, "恭喜您获得胜利!");
		} else if (this.config.local) {
			app.ui.MessageDialog.getInstance().show(new BattleStartListener(this), 100,
					this.won ? "恭喜您获得胜利!" : "很遗憾，您失败了");
		} else {
			app.ui.MessageDialog.getInstance().show(new BattleStartAltListener(this), 100,
					this.won ? "恭喜您获得胜利!" : "很遗憾，您失败了");
		}
	}

	/**
	 * The opening (host state 175): the hand may be redrawn or a 极限 card used, then each person
	 * confirms (172) on the bottom menu; on auto play at once.
	 */
	private void startOpening() {
		GameState.session.eventQueue.pushState(175);
		if (this.autoPlay) {
			this.performAutoAction();
		} else {
			GameState.popupAd.bottomMenu.setVisible(true);
		}
	}

	/** Auto play was switched on in the middle of the opening (event 175): answer it now. */
	public final void performAutoAction() {
		this.answer(175, true, null);
	}

	/** The opening's done button (bottom menu): this seat is ready (172), the others are awaited. */
	public final void waitForOtherPlayers() {
		this.answer(175, true, null);
	}

	/**
	 * A 极限卡 picked at the opening (CardPickDialog, a GameState.generals index): its rule holds
	 * for the match (GameState.resources, which the rules read), the card is used up ("开局使用,
	 * 使用后消失") and the seat is ready (172 {seat}: the host reads the seat only, no message
	 * carries the card to it).
	 */
	public final void useExtremeCard(int index) {
		GameState.resources.add((game.card.JixianCard) GameState.generals[index]);
		GameState.deckState.discard(index);
		GameState.popupAd.bottomMenu.extraIcon.setEnabled(false);
		this.waitForOtherPlayers();
	}

	/** The card chosen on the 五谷丰登 board (HandPanel2) is sent: {seat, card}, as the host reads it. */
	public final void confirmSelection() {
		this.answer(this.eventQueue.peekState(), true,
				new byte[] { this.kind, (byte) GameState.popupAd.logPanel.findSelectedCard() });
	}

	/**
	 * The give-up button (the action panel's third button, shown only while an answer is asked
	 * for): the event on top is declined (37 no 闪, 52 no 桃, 64 no 无懈, ...). In the play step
	 * it ends the turn (17).
	 */
	public final void endTurn() {
		int event = this.eventQueue.peekState();
		if (event == 4) {
			this.sendCommand(17, this.kind);
		} else {
			this.answer(event, false, null);
		}
	}

	// ---- session: requests ---------------------------------------------------------------------

	/**
	 * The play button's result: 1 sends the request, 2 shows why not, 3 offers the targets or
	 * cards to pick first.
	 */
	public final void handleAction(ActionResult result) {
		switch (result.code) {
		case 1:
			if (result.action instanceof game.action.TrickAction && this.eventQueue.peekState() == 4) {
				this.playBySkill((game.action.TrickAction) result.action);
				break;
			}
			if (result.action instanceof game.action.ComboAction) { // 协力: the card given, {card} (host: handleMessage261)
				this.answer(256, true, new byte[] { (byte) result.index });
				break;
			}
			this.sendRequest(result.action);
			break;
		case 3:
			this.pendingAction = result.action;
			// 铁索连环 with no seat to chain is offered all the same: its cancel recasts it
			if (result.targets != null || result.action instanceof game.action.SequenceAction) {
				int pick = this.pickCodeOf(result.action);
				this.eventQueue.pushStateCard(pick, result.action);
				BattleScreen screen = GameState.popupAd;
				for (int i = 0; result.targets != null && i < result.targets.length; i++) {
					screen.detailPanel.resetUnit(result.targets[i]);
				}
				screen.detailPanel.showMessage(result.hint != null ? result.hint : "请选择目标", pick == 149, pick == 149 ? 2 : 1);
			} else if (result.candidates != null) {
				this.eventQueue.pushStateCard(280, result.action);
				GameState.popupAd.statusList.addCards(result.candidates);
				GameState.popupAd.statusList.setInfo(result.hint, true, 1, 0);
			}
			break;
		default:
			if (result.message != null) {
				GameState.popupAd.showMessage(result.message, false);
			}
			break;
		}
	}

	/**
	 * A card played at the play step with a skill chosen on the skill bar (TrickAction {seat,
	 * skill, card}, built for a 闪 or a 闪电): the host reads no skill record at the play step
	 * (35 only while a 闪 is asked for), it takes the card as what the skill makes of it, as the
	 * computer sends it (Conflicts.buildActionEvent): a 闪 with 龙胆 (skill 6) is a 杀 of kind 3
	 * (24). No other skill turns these cards into a play the host reads: the seat is told so.
	 */
	private void playBySkill(game.action.TrickAction play) {
		game.card.Card card = GameState.cards[play.value];
		if (play.mode2 == 6 && card instanceof game.card.BaseCard && ((game.card.BaseCard) card).type == 1) {
			ActionResult kill = new ActionResult();
			BattleActions.applyKillAction(kill, new int[] { play.value }, this, GameState.players, 4);
			if (kill.action instanceof CardAttackAction) {
				((CardAttackAction) kill.action).size = 3;
			} else if (kill.action instanceof ActionPhase) {
				((ActionPhase) kill.action).mode = 3;
			}
			this.handleAction(kill);
			return;
		}
		GameState.popupAd.showMessage("您现在不能这样使用该技能", false);
	}

	/** A skill of the skill bar was tapped: it is chosen for the next play. */
	public final void handleAction(SkillInfo skill) {
		this.activeSeat = (byte) skill.id;
		GameState.popupAd.showMessage("已选择技能【" + skill.name + "】", false);
	}

	/** Event code under which the targets of a request are picked. */
	private int pickCodeOf(Packet action) {
		if (action instanceof CardAttackAction) {
			return 13;
		} else if (action instanceof DrawAction) {
			return 19;
		} else if (action instanceof DrawSkill) {
			return 24;
		} else if (action instanceof ArmorAction) {
			return 39;
		} else if (action instanceof DuelAction) {
			return 44;
		} else if (action instanceof game.action.BorrowBladeAction) {
			return 49;
		} else if (action instanceof ActionPhase) {
			return 65;
		} else if (action instanceof TimedEffect) {
			return 119;
		} else if (action instanceof game.action.FireAttack) {
			return 142;
		} else if (action instanceof game.action.SequenceAction) {
			return 149;
		}
		return 13;
	}

	/** Sends a request of the play button with the id the host reads it under. */
	private void sendRequest(Packet action) {
		int id = requestIdOf(action, this.eventQueue.peekState());
		if (id == 57 && action instanceof CardAttackAction) {
			// a 杀 in answer (南蛮入侵, 决斗, 激将): the host reads {seat, mode, n, cards}
			// (LocalJump), as the computer sends it, not the 杀's own record
			game.action.WeaponState kill = new game.action.WeaponState(null, 0);
			kill.copyState((CardAttackAction) action);
			action = kill;
		}
		if (id > 0) {
			this.sendData(id, action);
		}
		if (id == 203) { // a 拼点's target: the 203 echo settles it
			this.eventQueue.popToState(202);
			GameState.popupAd.actionPanel.setAutoPlay(false);
		}
	}

	/** Message id of a request, by its record and the event it answers. */
	private static int requestIdOf(Packet action, int event) {
		if (action instanceof CardAttackAction) {
			switch (event) {
			case 4:
			case 13:
			case 52:
			case 213:
				return 24;
			case 33:
			case 46:
			case 72:
			case 73:
				return 57;
			case 165:
				return 161;
			case 178:
				return 175;
			case 261:
				return 267;
			default:
				return 24;
			}
		} else if (action instanceof SkillTrigger || action instanceof game.action.TrickAction) {
			return 35;
		} else if (action instanceof ActiveEffect) {
			return 18;
		} else if (action instanceof QueueAction) {
			return 19;
		} else if (action instanceof JudgeSkill) {
			return 20;
		} else if (action instanceof ChoiceAction) {
			return 21;
		} else if (action instanceof ArmorAction) {
			return 22;
		} else if (action instanceof DelayedSkill) {
			return 36;
		} else if (action instanceof CardPlay) {
			return 54;
		} else if (action instanceof ChoiceBridge) {
			return 63;
		} else if (action instanceof TargetAction) {
			return 143;
		} else if (action instanceof TimedEffect) {
			return 144;
		} else if (action instanceof DiscardAction2) {
			return event == 4 ? 14 : 15;
		} else if (action instanceof ActionPhase) {
			return 132;
		} else if (action instanceof game.action.SkillAction2) {
			return 23;
		} else if (action instanceof TargetedAction2) {
			return 59;
		} else if (action instanceof TwoCardDraw) {
			return 67;
		} else if (action instanceof DrawSkill) {
			return 69;
		} else if (action instanceof DrawAction) {
			return 71;
		} else if (action instanceof ChainStrike) {
			return 73;
		} else if (action instanceof DrawAction3) {
			return 74;
		} else if (action instanceof game.action.BorrowBladeAction) {
			return 76;
		} else if (action instanceof DuelAction) {
			return 80;
		} else if (action instanceof game.action.CardBase) {
			return 203; // a 拼点's card (202)
		} else if (action instanceof game.action.FireAttack) {
			return 146;
		} else if (action instanceof game.action.SequenceAction) {
			return 150;
		}
		return -1;
	}

	// ---- transport ----------------------------------------------------------------------------

	/**
	 * Sends a room message to the host: into the host's queue when it runs here, else over the
	 * connection. Also called send.
	 */
	public final void sendPacket(byte type, byte[] data) {
		ByteArrayPacket p = new ByteArrayPacket(type, data);
		p.seat = this.node.key;
		if (this.config.local) {
			GameState.gameTimer.frameSink.enqueuePending(p);
		} else if (GameState.mainMenu != null) {
			GameState.mainMenu.send(p);
		}
	}

	/** Sends a game message with the record's bytes (a null record sends the id alone). */
	public final void sendData(int id, Packet record) {
		app.net.Packet p;
		if (record == null) {
			p = new app.net.Packet(id, this.channel, new byte[0]);
		} else {
			p = new app.net.Packet(id, this.channel, record.toBytes());
		}
		this.sendPacket((byte) 19, p.data);
	}

	/** Sends a game message that carries one byte (a seat, a choice, a card). */
	public final void sendCommand(int id, byte value) {
		app.net.Packet p = new app.net.Packet(id, this.channel, new byte[] { value });
		this.sendPacket((byte) 19, p.data);
	}

	// ---- answers ------------------------------------------------------------------------------

	/**
	 * Answers the event on top of the session's stack: the accept id with the payload, or the
	 * decline id (with the seat, where the host wants it). Unknown events send nothing.
	 */
	private void answer(int state, boolean accept, byte[] payload) {
		for (int i = 0; i < ANSWERS.length; i++) {
			if (ANSWERS[i][0] == state) {
				int id = accept ? ANSWERS[i][1] : ANSWERS[i][2];
				byte[] body = payload;
				if (body == null) {
					body = new byte[] { this.kind };
				}
				// the hand list is modal: it closes before the host's next prompt can open it
				GameState.popupAd.statusList.hide();
				app.net.Packet p = new app.net.Packet(id, this.channel, body);
				this.sendPacket((byte) 19, p.data);
				this.canAct = false;
				GameState.popupAd.clearPrompt();
				return;
			}
		}
	}

	/** An answer that sends the record on top back with the choice written in it. */
	private void answerWith(int id, Packet record) {
		GameState.popupAd.statusList.hide();
		this.sendData(id, record);
		this.canAct = false;
		GameState.popupAd.clearPrompt();
	}

	private void answerCard(int state, boolean accept, int card) {
		if (this.pickingForSkill()) {
			this.pickedOwnCard(state, accept, card);
			return;
		}
		if (state == 93 || state == 107 || state == 111 || state == 237 || state == 240) {
			this.answerPick(state, accept, card);
			return;
		}
		if (state == 146 || state == 147) {
			// 火攻: the card alone, as the host reads it (StoreOp.emitCheckValue/emitConstOp); 255
			// gives none up
			this.answer(state, true, new byte[] { (byte) (accept ? card : -1) });
			return;
		}
		if (state == 62 && this.eventQueue.peekCard() instanceof game.action.ByteAction) {
			// 雌雄双剑: the record names the card given up, or none (the attacker draws)
			game.action.ByteAction swords = (game.action.ByteAction) this.eventQueue.peekCard();
			swords.row = accept ? card : -1;
			this.answerWith(98, swords);
			return;
		}
		this.answer(state, accept, accept ? new byte[] { this.kind, (byte) card } : null);
	}

	private void answerCards(int state, boolean accept, int[] cards) {
		if (!accept || cards == null) {
			this.answer(state, false, null);
			return;
		}
		byte[] body = new byte[cards.length + 2];
		body[0] = this.kind;
		body[1] = (byte) cards.length;
		for (int i = 0; i < cards.length; i++) {
			body[i + 2] = (byte) cards[i];
		}
		this.answer(state, true, body);
	}

	/**
	 * A skill prompt accepted whose answer names seats: the record the host reads goes on the
	 * session's stack under the pick's state (the states BattleMenu answers), and the action
	 * panel's target picker offers the other living seats (with cards in hand where the skill
	 * takes one). answerSkillTargets sends the record once they are picked.
	 */
	private void pickSeats(int pick, Packet record, String hint, int mode, boolean withCards) {
		ObjectList seats = new ObjectList(GameState.players.length);
		for (int i = 0; i < GameState.players.length; i++) {
			Player p = GameState.players[i];
			if (!p.isDisabled && p.kind != this.kind && (!withCards || p.linkSet.size > 0)) {
				seats.add(p);
			}
		}
		BattleUnit[] offered = new BattleUnit[seats.size];
		for (int i = 0; i < offered.length; i++) {
			offered[i] = (BattleUnit) seats.get(i);
		}
		this.pickSeats(pick, record, hint, mode, offered);
	}

	/** pickSeats with the seats offered given. */
	private void pickSeats(int pick, Packet record, String hint, int mode, BattleUnit[] offered) {
		this.eventQueue.pushStateCard(pick, record);
		this.askForTarget(offered, hint, mode);
	}

	/**
	 * A skill prompt accepted whose answer names a card of the hand: the record goes on the
	 * session's stack under the pick's state (a state the hand list answers) and the hand list
	 * shows the seat's hand; pickedOwnCard takes the card picked.
	 */
	private void pickOwnCard(int pick, Packet record, String hint) {
		this.eventQueue.pushStateCard(pick, record);
		GameState.popupAd.statusList.clearCards();
		game.card.CardInfo[] hand = this.buildHandView(true, false, false, false);
		for (int i = 0; i < hand.length; i++) {
			if (pick != 233 || GameState.cards[hand[i].value].suit == 2) { // 天香 takes a heart
				GameState.popupAd.statusList.addCards(new game.card.CardInfo[] { hand[i] });
			}
		}
		GameState.popupAd.statusList.setInfo(hint, true, 1, 0);
	}

	/**
	 * The card picked on the hand list (pickOwnCard) is written into the skill's record, which
	 * goes on to its seat pick; the hand list's give-up button declines the prompt below.
	 */
	private void pickedOwnCard(int state, boolean accept, int card) {
		Packet record = this.eventQueue.popToState(state);
		GameState.popupAd.statusList.hide();
		if (!accept || card < 0) {
			this.answer(this.eventQueue.peekState(), false, null);
		} else if (record instanceof game.action.StackAction) {
			((game.action.StackAction) record).value2 = card;
			this.pickSeats(190, record, "【夜袭】：请选择一名其他角色", 1, false);
		} else if (record instanceof game.action.PinDuelEffect) {
			((game.action.PinDuelEffect) record).slot = card;
			this.pickSeats(260, record, "【制霸】：请选择一名角色拼点", 1, true);
		} else if (record instanceof CardResolver) {
			((CardResolver) record).value5 = card;
			this.pickSeats(234, record, "【天香】：请选择一名其他角色", 1, false);
		}
	}

	/**
	 * Whether a skill's answer is being picked (pickSeats, pickOwnCard): the pick states the
	 * hand list and the target picker answer for the skills (119 also picks 兵粮寸断's target).
	 */
	private boolean pickingForSkill() {
		switch (this.eventQueue.peekState()) {
		case 119:
			return this.eventQueue.peekCard() instanceof game.action.AmbushAction;
		case 189:
		case 190:
		case 197:
		case 220:
		case 233:
		case 234:
		case 249:
		case 258:
		case 260:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The seats picked for a skill's record (pickSeats) are written in and the record is sent with
	 * the accept id of the prompt below the pick; no seat picked (or 取消) declines the prompt.
	 */
	private void answerSkillTargets(int state, boolean accept, BattleUnit[] targets) {
		Packet record = this.eventQueue.popToState(state);
		GameState.popupAd.detailPanel.hide();
		if (!accept || targets == null) {
			this.answer(this.eventQueue.peekState(), false, null);
			return;
		}
		if (record instanceof game.action.AmbushAction) {
			// 突袭: two seats at most, a card of each taken unseen (a random one, as the computer does)
			game.action.AmbushAction ambush = (game.action.AmbushAction) record;
			int n = Math.min(2, targets.length);
			ambush.payload0 = new byte[n];
			ambush.payload1 = new int[n];
			for (int i = 0; i < n; i++) {
				ambush.payload0[i] = targets[i].kind;
				ambush.payload1[i] = targets[i].linkSet.get(app.util.GameUtils.randomInt(targets[i].linkSet.size));
			}
			this.answerWith(29, ambush);
		} else if (record instanceof game.action.StackAction) {
			// 夜袭: {seat, target, card discarded} (CompareRule)
			((game.action.StackAction) record).value1 = targets[0].kind;
			this.answerWith(190, record);
		} else if (record instanceof game.action.PinDuelEffect) {
			((game.action.PinDuelEffect) record).state = targets[0].kind; // 制霸: {seat, target, card} (RegisterCopy)
			this.answerWith(257, record);
		} else if (record instanceof EffectAction) {
			((EffectAction) record).level = targets[0].kind; // 放逐
			this.answerWith(218, record);
		} else if (record instanceof CardResolver) {
			// 天香: {.., value2 = the seat the damage passes to, .., value5 = the heart} (CallRule)
			((CardResolver) record).value2 = targets[0].kind;
			this.answerWith(245, record);
		} else if (record instanceof game.action.CountedEffect) {
			((game.action.CountedEffect) record).flagA = targets[0].kind; // 英魂: the way follows
			int x = ((game.action.CountedEffect) record).level;
			this.eventQueue.pushStateCard(198, record);
			GameState.popupAd.summaryPanel.showMessage("【英魂】：令其摸" + x + "张牌，然后弃一张牌？（否则摸一张牌，然后弃" + x + "张牌）");
		} else if (record instanceof game.action.ResponseAction) {
			game.action.ResponseAction ask = (game.action.ResponseAction) record; // 节命
			ask.extra = new byte[Math.min(ask.subType5, targets.length)];
			for (int i = 0; i < ask.extra.length; i++) {
				ask.extra[i] = targets[i].kind;
			}
			this.answerWith(254, ask);
		}
	}

	/**
	 * 天香 not used (246): the damage the seat was asked about is dealt as usual by the action
	 * below, as the host's CallRule.dispatchCall goes on with it.
	 */
	private void damageAsUsual(StateStack q) {
		switch (q.peekState()) {
		case 15:
		case 17:
		case 18:
			((CardAttackAction) q.peekCard()).calculateDamage();
			break;
		case 29:
		case 30:
			((game.action.TargetedAction2) q.peekCard()).tryTarget();
			break;
		case 32:
		case 33:
			((CardPlay) q.peekCard()).startUse();
			break;
		case 42:
			((game.action.LightningJudge) q.peekCard()).strikeDamage();
			break;
		case 46:
		case 47:
			((game.action.DuelAction) q.peekCard()).calculateDamage();
			break;
		case 114:
		case 115:
		case 116:
			((game.action.TurnHandler) q.peekCard()).askPlay();
			break;
		case 151:
			((DamageAction) q.peekCard()).computeDamage();
			break;
		default:
			break;
		}
	}

	private void answerTargets(int state, boolean accept, BattleUnit[] targets) {
		// the picker is modal: left open, it would take every touch after the pick
		GameState.popupAd.detailPanel.hide();
		if (this.pickingForSkill()) {
			this.answerSkillTargets(state, accept, targets);
			return;
		}
		if (!accept || targets == null) {
			Packet action = this.eventQueue.popToState(state);
			this.pendingAction = null;
			if (state == 149 && !accept) {
				// 重铸: the 铁索连环 goes to the pile for a card drawn, {seat, card, 255, 0} (host:
				// LoopCounter, as the computer sends it)
				game.action.SequenceAction chain = (game.action.SequenceAction) action;
				this.sendData(149, new game.action.PacketAction(chain.typeId, chain.index, (byte) 0));
			}
			return;
		}
		Packet action = this.eventQueue.popToState(state);
		if (action == null) {
			action = this.pendingAction;
		}
		this.pendingAction = null;
		byte[] seats = new byte[targets.length];
		for (int i = 0; i < targets.length; i++) {
			seats[i] = targets[i].kind;
		}
		aim(action, seats);
		if (action instanceof game.action.BorrowBladeAction && this.pickBorrowVictim((game.action.BorrowBladeAction) action, seats[0])) {
			return;
		}
		this.state.targets = targets;
		this.sendRequest(action);
	}

	/**
	 * 借刀杀人 takes two picks on the action panel's target picker: the weapon owner (left), then
	 * the seat it is to attack (right), one of the seats in the owner's range as the computer
	 * picks them (BattleAi.getHealTargets); the host reads both (StoreOp2). True while the second
	 * pick is open.
	 */
	private boolean pickBorrowVictim(game.action.BorrowBladeAction borrow, byte seat) {
		if (borrow.left >= 0) {
			borrow.right = seat;
			return false;
		}
		BattleUnit[] victims = BattleAi.getHealTargets(BattleActions.getPlayerAt(seat), GameState.players, null);
		BattleScreen screen = GameState.popupAd;
		if (victims == null) {
			screen.showMessage("没有可以借刀杀人的目标", false);
			return true;
		}
		borrow.left = seat;
		this.pendingAction = borrow;
		this.eventQueue.pushStateCard(49, borrow);
		for (int i = 0; i < victims.length; i++) {
			screen.detailPanel.resetUnit(victims[i]);
		}
		screen.detailPanel.showMessage("请选择【杀】的目标", false, 1);
		return true;
	}

	/**
	 * The seats picked go into the request where the host reads its target (a request built with
	 * three or more seats alive carries -1 or none there until the pick).
	 */
	private static void aim(Packet action, byte[] seats) {
		if (action instanceof CardAttackAction) {
			((CardAttackAction) action).code = seats[0];
		} else if (action instanceof DrawAction) { // 过河拆桥 (host: SwitchOp.sub)
			((DrawAction) action).sub = seats[0];
		} else if (action instanceof DrawSkill) { // 顺手牵羊 (host: MoveOp.code)
			((DrawSkill) action).code = seats[0];
		} else if (action instanceof DuelAction) { // 决斗: the target, who answers first (host: InvokeOp2)
			((DuelAction) action).mode7 = seats[0];
			((DuelAction) action).slot = seats[0];
		} else if (action instanceof ArmorAction) { // 乐不思蜀 (host: FieldOp2.subType3)
			((ArmorAction) action).subType3 = seats[0];
		} else if (action instanceof TimedEffect) { // 兵粮寸断 (host: StoreConstant.mode)
			((TimedEffect) action).mode = seats[0];
		} else if (action instanceof game.action.FireAttack) { // 火攻 (host: StoreOp.mode)
			((game.action.FireAttack) action).mode = seats[0];
		} else if (action instanceof game.action.SequenceAction) { // 铁索连环: the seats chained (host: SwitchOp2)
			((game.action.SequenceAction) action).payload = seats;
		} else if (action instanceof ActionPhase) { // a 杀 at several seats or from afar (host: SwitchChain)
			((ActionPhase) action).filter(seats);
		}
	}

	// (boolean): yes / no prompts of the menu dialog.
	public final void requestSkill(boolean yes) { this.answer(79, yes, null); }
	public final void respondSkillE(boolean yes) { this.answer(105, yes, null); }
	public final void confirmSkillTrigger(boolean yes) { this.answer(113, yes, null); }
	public final void startAssault(boolean yes) {
		if (yes) { // 突袭: one or two seats picked, a card taken from each (29)
			this.pickSeats(119, new game.action.AmbushAction(this.kind), "请选择一至两名角色", 2, true);
		} else {
			this.answer(118, false, null);
		}
	}
	public final void useBait(boolean yes) { this.answer(123, yes, null); }
	public final void respondSkillD(boolean yes) { this.answer(137, yes, null); }
	public final void endPhase(boolean yes) { this.answer(139, yes, null); }
	public final void respondSkillC(boolean yes) { this.answer(163, yes, null); }
	public final void respondSkillB(boolean yes) { this.answer(164, yes, null); }
	public final void answerConfirm(boolean yes) { this.answer(170, yes, null); }
	public final void chooseCardAction(boolean yes) { this.answer(184, yes, null); }
	public final void useNightRaid(boolean yes) {
		if (yes) { // 夜袭: a card of the hand discarded (189, the hand list), then a seat (190, the picker)
			this.pickOwnCard(189, new game.action.StackAction(this.kind), "【夜袭】：请选择一张手牌");
		} else {
			this.answer(188, false, null);
		}
	}
	public final void pickTarget(boolean yes) { this.answer(191, yes, null); }
	public final void selectSoulTarget(boolean yes) {
		if (yes) { // 英魂: another seat picked (197), then the way asked (198), sent as 196
			this.pickSeats(197, this.eventQueue.peekCard(), "【英魂】：请选择一名其他角色", 1, false);
		} else {
			this.answer(194, false, null);
		}
	}
	/**
	 * 英魂's second question (event 198, the menu dialog): yes, the seat draws X cards and discards
	 * one (mode 2, as the computer helps an ally); no, it draws one and discards X (mode 1).
	 */
	public final void confirmCardSelection(boolean yes) {
		if (this.eventQueue.peekState() == 198) {
			game.action.CountedEffect soul = (game.action.CountedEffect) this.eventQueue.popToState(198);
			soul.flagB = (byte) (yes ? 2 : 1);
			this.answerWith(196, soul);
		}
	}
	public final void sendUseCard(boolean yes) {
		if (yes) { // 颂威: the record goes back as the host reads it (OpcodeDispatch)
			this.answerWith(216, this.eventQueue.peekCard());
		} else {
			this.answer(216, false, null);
		}
	}
	public final void selectTarget(boolean yes) {
		if (yes) { // 放逐: a seat picked (220), which turns over and draws (218, ReturnOp3 with level = the seat)
			this.pickSeats(220, this.eventQueue.peekCard(), "【放逐】：请选择一名其他角色", 1, false);
		} else {
			this.answer(219, false, null);
		}
	}
	public final void chooseSkillOption(boolean yes) { this.answer(228, yes, null); }
	public final void useTianxiangCard(boolean yes) {
		if (yes) { // 天香: a heart of the hand (233, the hand list), then the seat the damage passes to (234)
			this.pickOwnCard(233, this.eventQueue.peekCard(), "【天香】：请选择一张红桃手牌");
		} else {
			this.answer(232, false, null);
		}
	}
	public final void chooseJieMingTargets(boolean yes) {
		if (yes) { // 节命: the seats that draw up to their health are picked (249), as many as the record allows
			game.action.ResponseAction ask = (game.action.ResponseAction) this.eventQueue.peekCard();
			this.pickSeats(249, ask, "【节命】：请选择至多" + ask.subType5 + "名角色", 2, BattleAi.getWoundedUnits(GameState.players));
		} else {
			this.answer(248, false, null);
		}
	}
	public final void chooseCardForPin(boolean yes) {
		if (yes) { // 制霸: the 拼点 card (258, the hand list), then the seat (260, the picker)
			this.pickOwnCard(258, this.eventQueue.peekCard(), "【制霸】：请选择一张拼点牌");
		} else {
			this.answer(251, false, null);
		}
	}
	public final void answerSkillCheck(boolean yes) { this.answer(259, yes, null); }
	public final void answerPlayCheck(boolean yes) { this.answer(264, yes, null); }
	public final void answerTimeCheck(boolean yes) { this.answer(266, yes, null); }

	/**
	 * Event 224 (mode 3, a seat out of play): 1 heals a point, 0 draws a card; sent as the host's
	 * ReturnBranch {seat, mode, amount}, the amount (the card drawn) left 0 for the host to fill.
	 */
	public final void sendTargetChoice(byte choice) {
		this.answer(224, true, new byte[] { this.kind, choice, 0 });
	}

	/** Event 230 (重整): the answer (1 or 2). */
	public final void sendSkillAnswer(byte choice) {
		this.answer(230, choice == 2, new byte[] { this.kind, choice });
	}

	// ---- skill answers the host reads as a record ----------------------------------------------
	// A yes of the menu dialog that needs a pick opens the screen for it under a state of the
	// client's own, whose record is the one asked about: the hand list (statusList) for a card
	// (93 流离, 107 改判, 111 反馈, 237 烈刃), the target list (detailPanel) for a seat (94 流离,
	// 183 雷击). The host still waits at the state asked; the record goes back to it with the
	// pick written in, as the computer sends it. Giving the pick up declines the skill.

	/** 流离 (92): yes picks the card given up, then the new target. */
	public final void chooseTarget(boolean yes) {
		game.card.CardInfo[] cards = yes ? this.buildNodes(true, true, false, false) : null;
		this.askForCard(92, 93, cards, "【流离】：弃一张牌，将此【杀】转移给攻击范围内的另一名角色");
	}

	/**
	 * 改判 (106): yes picks the new judgement card (鬼道: a black card, equipment too; 鬼才: a hand
	 * card). A 雷击 judgement (rank 7) is left as it is: the host keeps its card out of the 181
	 * record (CallOp2.number), so the card the change hands back (position) is not known here.
	 */
	public final void replaceJudgement(boolean yes) {
		game.card.CardInfo[] cards = null;
		yes &= ((game.action.CardJudgeAction) this.eventQueue.peekCard()).rank != 7;
		if (yes && this.hasSkill(41)) {
			IntArrayList black = BattleAi.collectTargets(this, (game.action.CardJudgeAction) this.eventQueue.peekCard());
			cards = new game.card.CardInfo[black.size];
			for (int i = 0; i < cards.length; i++) {
				cards[i] = new game.card.CardInfo(black.get(i), true, this.isInHand(black.get(i)) ? 3 : 1);
			}
		} else if (yes) {
			cards = this.buildNodes(true, false, false, false);
		}
		this.askForCard(106, 107, cards, "改判：选择一张牌代替判定牌");
	}

	/** 反馈 (110): yes picks the card taken from the source (its hand face down, its equipment). */
	public final void selectTargets(boolean yes) {
		ResponseAction2 feedback = (ResponseAction2) this.eventQueue.peekCard();
		game.card.CardInfo[] cards = yes ? BattleActions.getPlayerAt(feedback.typeB).buildNodes(false, true, false, false) : null;
		this.askForCard(110, 111, cards, "【反馈】：获得伤害来源的一张牌");
	}

	/**
	 * 洛神 (134): the host reads {seat, card}, the card its own to draw (IfMergeRef); a decline
	 * (26) ends the judging.
	 */
	public final void sendPlayConfirm(boolean yes) {
		this.answer(134, yes, yes ? new byte[] { this.kind, (byte) -1 } : null);
	}

	/** 雷击 (179): yes picks the seat judged for thunder. */
	public final void launchAttack(boolean yes) {
		BattleUnit[] targets = yes ? BattleAi.getActiveUnits(this.kind, GameState.players) : null;
		if (targets == null) {
			this.answer(179, false, null);
			return;
		}
		this.eventQueue.pushStateCard(183, this.eventQueue.peekCard());
		this.askForTarget(targets, "【雷击】：选择一名角色进行判定");
	}

	/** 烈弓 (185): the record goes back as it came (BranchHandler). */
	public final void sendDrawCard(boolean yes) {
		if (yes) {
			this.answerWith(187, this.eventQueue.peekCard());
		} else {
			this.answer(185, false, null);
		}
	}

	/**
	 * 烈刃 (237, as the host's tryPairSlots): the hand list is the prompt; the card picked is
	 * compared (BranchOp {seat, target, card}), the action button gives the skill up.
	 */
	private void askPinDuel(game.action.CardActionHandler pin) {
		GameState.session.eventQueue.pushStateCard(237, pin);
		this.beginTurn();
		if (GameState.session == this && !this.autoPlay) {
			this.showCards(this.buildNodes(true, false, false, false),
					"是否对" + BattleActions.getPlayerAt(pin.subType).script.name + "发动技能【烈刃】？选择一张手牌拼点");
		}
	}

	/**
	 * 烈刃 (239): the cards compared, as the host's BranchOp.emitBranch (its 203 names the
	 * target's card): the target's card leaves its hand; a higher rank, with a card left to the
	 * target, lets the source take a card of the target (240: the source picks it, the host sends
	 * 250), else the 杀 goes on.
	 */
	private static void settlePinDuel(int card) {
		StateStack q = GameState.session.eventQueue;
		game.action.CardActionHandler pin = (game.action.CardActionHandler) q.peekCard();
		Player source = BattleActions.getPlayerAt(pin.typeId);
		Player target = BattleActions.getPlayerAt(pin.subType);
		target.hasCard(card);
		if (GameState.cards[pin.value].rank <= GameState.cards[card].rank || target.countEffects(true) <= 0) {
			pin.dispatch(239);
			return;
		}
		q.popToState(239);
		q.pushStateCard(240, pin);
		source.beginTurn();
		if (source == GameState.session && !source.autoPlay) {
			source.showCards(target.buildNodes(false, true, false, false), "【烈刃】：拼点赢了，获得" + target.script.name + "的一张牌");
		}
	}

	/** 制霸's 拼点 (the record {seat, target, card}) is under way: the target's card is asked (host: RegisterCopy.prepareLoop). */
	private void startPinDuel(game.action.PinDuelEffect duel) {
		StateStack q = this.eventQueue;
		if (q.peekState() == 251) {
			q.popToState(251);
		}
		q.pushStateCard(252, duel);
		Player source = BattleActions.getPlayerAt(duel.kind);
		source.hasCard(duel.slot);
		if (BattleActions.getPlayerAt(duel.state).linkSet.size <= 0) {
			q.popToState(252);
			source.playTurnAction(true);
		} else {
			this.askPinCard(source, BattleActions.getPlayerAt(duel.state));
		}
	}

	/** The target of a 拼点 is asked for its card (202) as PinDuelEffect asks it: a card of the hand, then 出牌. */
	private void askPinCard(Player source, Player target) {
		GameState.popupAd.showMessage(source.script.name + "对" + target.script.name + "【拼点】", -1);
		target.state.pending = false;
		target.beginTurn();
		if (target == this && !this.autoPlay) {
			this.eventQueue.pushStateCard(202, new game.action.CardBase(source.kind, target.kind));
			GameState.popupAd.showPrompt(source.script.name + "和您[拼点]，请选择一张拼点牌", true);
			GameState.popupAd.actionPanel.setAutoPlay(true);
			GameState.popupAd.actionPanel.updateButtons(true, false, false);
		}
	}

	/**
	 * Opens the hand list with the cards for the pick (the state asked's record under the pick
	 * state), or declines the state asked when there is no card to pick.
	 */
	private void askForCard(int asked, int pick, game.card.CardInfo[] cards, String hint) {
		if (cards == null || cards.length == 0) {
			this.answer(asked, false, null);
			return;
		}
		this.eventQueue.pushStateCard(pick, this.eventQueue.peekCard());
		this.showCards(cards, hint);
	}

	private void showCards(game.card.CardInfo[] cards, String hint) {
		GameState.popupAd.statusList.clearCards();
		GameState.popupAd.statusList.addCards(cards);
		GameState.popupAd.statusList.setInfo(hint, true, 1, 0);
	}

	/** Opens the target list (one seat, the first touch picks it). */
	private void askForTarget(BattleUnit[] targets, String hint) {
		this.askForTarget(targets, hint, 1);
	}

	/** Opens the target list: mode 1 one seat (the first touch picks it), more seats with 确定. */
	private void askForTarget(BattleUnit[] targets, String hint, int mode) {
		for (int i = 0; i < targets.length; i++) {
			GameState.popupAd.detailPanel.resetUnit(targets[i]);
		}
		GameState.popupAd.detailPanel.showMessage(hint, mode != 1, mode);
	}

	/**
	 * The card picked on the hand list (or none: the action button) for a pick state: the record
	 * goes back with it, as the host reads it.
	 */
	private void answerPick(int state, boolean accept, int card) {
		GameState.popupAd.statusList.hide();
		if (state == 237) { // 烈刃: the prompt is the hand list itself
			game.action.CardActionHandler pin = (game.action.CardActionHandler) this.eventQueue.peekCard();
			pin.value = card;
			if (accept) {
				this.answerWith(248, pin);
			} else {
				this.answer(237, false, null);
			}
			return;
		}
		if (state == 240) { // 烈刃 won: the card taken, or none (255: the host takes nothing)
			this.answer(240, true, new byte[] { (byte) (accept ? card : -1) });
			return;
		}
		Packet record = this.eventQueue.popToState(state);
		int asked = state == 93 ? 92 : state == 107 ? 106 : 110;
		if (!accept) {
			this.answer(asked, false, null);
		} else if (state == 111) { // 反馈 (DispatchOp): slot = the card taken
			((ResponseAction2) record).slot = card;
			((ResponseAction2) record).ready = true;
			this.answerWith(50, record);
		} else if (state == 107) { // 改判 (IndexedStore): index = the new card, state 3
			((game.action.CardJudgeAction) record).index = card;
			((game.action.CardJudgeAction) record).state = 3;
			this.answerWith(31, record);
		} else { // 流离: the card given up, then the new target in range (not the attacker)
			game.action.SkillTransferAction move = (game.action.SkillTransferAction) record;
			BattleUnit[] targets = BattleAi.getBackupTargets(this, BattleActions.getPlayerAt(move.typeId), GameState.players, card);
			if (targets == null) {
				GameState.popupAd.showMessage("没有可以转移的目标", false);
				this.answer(92, false, null);
				return;
			}
			move.index = card;
			this.eventQueue.pushStateCard(94, move);
			this.askForTarget(targets, "【流离】：选择一名角色成为此【杀】的目标");
		}
	}

	/** 流离's new target (InvokeRewriter: mode = the seat, index = the card given up). */
	public final void replyToEvent94(boolean yes, BattleUnit[] targets) {
		GameState.popupAd.detailPanel.hide();
		game.action.SkillTransferAction move = (game.action.SkillTransferAction) this.eventQueue.popToState(94);
		if (!yes || targets == null) {
			this.answer(92, false, null);
			return;
		}
		move.mode = targets[0].kind;
		this.answerWith(61, move);
	}

	/** 雷击's target (CallOp2: subType2 = the seat). */
	public final void replyToEvent183(boolean yes, BattleUnit[] targets) {
		GameState.popupAd.detailPanel.hide();
		ThunderStrikeAction strike = (ThunderStrikeAction) this.eventQueue.popToState(183);
		if (!yes || targets == null) {
			this.answer(179, false, null);
			return;
		}
		strike.subType2 = targets[0].kind;
		this.answerWith(181, strike);
	}

	// (boolean, int card): one card picked from the hand list.
	public final void startSkillTargeting(boolean yes, int card) { this.answerCard(280, yes, card); }
	public final void chooseSingleCard(boolean yes, int card) { this.answerCard(62, yes, card); }
	public final void chooseBuffCard(boolean yes, int card) { this.answerCard(55, yes, card); }
	public final void useDisplace(boolean yes, int card) { this.answerCard(93, yes, card); }
	public final void chooseSkillTarget(boolean yes, int card) { this.answerCard(107, yes, card); }
	public final void useStrategy(boolean yes, int card) { this.answerCard(111, yes, card); }
	public final void useEquipment(boolean yes, int card) { this.answerCard(126, yes, card); }
	public final void selectInitiator(boolean yes, int card) { this.answerCard(129, yes, card); }
	public final void chooseSwapCard(boolean yes, int card) { this.answerCard(147, yes, card); }
	public final void chooseSurpriseTarget(boolean yes, int card) { this.answerCard(153, yes, card); }
	public final void chooseBeautyTarget(boolean yes, int card) { this.answerCard(155, yes, card); }
	public final void chooseHealTarget(boolean yes, int card) { this.answerCard(157, yes, card); }
	public final void chooseSpecialTarget(boolean yes, int card) { this.answerCard(160, yes, card); }
	public final void chooseDiscardTarget(boolean yes, int card) { this.answerCard(161, yes, card); }
	public final void chooseRecoverTarget(boolean yes, int card) { this.answerCard(162, yes, card); }
	public final void chooseNightRaidTarget(boolean yes, int card) { this.answerCard(189, yes, card); }
	public final void chooseGambleTarget(boolean yes, int card) { this.answerCard(204, yes, card); }
	public final void chooseChainTarget(boolean yes, int card) { this.answerCard(222, yes, card); }
	public final void discardCard(boolean yes, int card) { this.answerCard(226, yes, card); }
	public final void chooseSpellTarget(boolean yes, int card) { this.answerCard(233, yes, card); }
	public final void chooseTrickTarget(boolean yes, int card) { this.answerCard(237, yes, card); }
	public final void startPinning(boolean yes, int card) { this.answerCard(242, yes, card); }
	public final void startFireAttack(boolean yes, int card) { this.answerCard(279, yes, card); }

	// (boolean, int[] cards): several cards picked from the hand list.
	public final void chooseCardPair(boolean yes, int[] cards) { this.answerCards(63, yes, cards); }
	public final void discardCardPair(boolean yes, int[] cards) { this.answerCards(57, yes, cards); }
	public final void discardCards(boolean yes, int[] cards) { this.answerCards(77, yes, cards); }
	public final void selectMarriageCards(boolean yes, int[] cards) { this.answerCards(98, yes, cards); }
	public final void chooseTwoCardsForAction(boolean yes, int[] cards) { this.answerCards(115, yes, cards); }
	public final void useBenevolence(boolean yes, int[] cards) { this.answerCards(152, yes, cards); }
	public final void usePairSwap(boolean yes, int[] cards) { this.answerCards(278, yes, cards); }

	/** The hand list's play button (event 280 and alike): the picked cards are sent. */
	public final void dispatchMessage() {
		int state = this.eventQueue.peekState();
		if (state == 115) { // 刚烈: the two cards discarded, in the record as the host reads it
			game.action.TurnHandler retaliation = (game.action.TurnHandler) this.eventQueue.peekCard();
			retaliation.values = GameState.popupAd.statusList.getSelectedIds();
			this.answerWith(123, retaliation);
			return;
		}
		if (this.pickingForSkill()) {
			this.pickedOwnCard(state, true, GameState.popupAd.statusList.getSelectedId());
			return;
		}
		if (state == 93 || state == 107 || state == 111 || state == 237 || state == 240) {
			this.answerPick(state, true, GameState.popupAd.statusList.getSelectedId());
			return;
		}
		if (state == 226) { // 修罗: the record with the card of the judgement card's suit (IncRule)
			((game.action.SimpleEffect) this.eventQueue.peekCard()).value2 = GameState.popupAd.statusList.getSelectedId();
			this.answerWith(237, this.eventQueue.peekCard());
			return;
		}
		if (state == 146 || state == 147) { // 火攻: the card shown, the card of its suit given up
			this.answerCard(state, true, GameState.popupAd.statusList.getSelectedId());
			return;
		}
		if (state == 89) { // 反间: the card drawn from the user's hand
			this.answer(state, true, new byte[] { (byte) GameState.popupAd.statusList.getSelectedId() });
			return;
		}
		if (state == 57 || state == 55 || state == 63 || state == 62) {
			this.answerWeapon(state, GameState.popupAd.statusList.getSelectedIds());
			return;
		}
		if (state == 25 || state == 21) {
			// 顺手牵羊 (25) and 过河拆桥 (21): the record goes back with the card picked, as the host
			// reads it (MoveOp, SwitchOp)
			Packet record = this.eventQueue.peekCard();
			int card = GameState.popupAd.statusList.getSelectedId();
			if (state == 25) {
				((DrawSkill) record).max = card;
			} else {
				((DrawAction) record).origin = card;
			}
			this.answerWith(state == 25 ? 70 : 72, record);
			return;
		}
		this.answer(state, true, null);
	}

	/**
	 * The weapon answers of the hand list's play button: the record on top goes back with the
	 * cards picked, as the host reads it and the computer sends it: 贯石斧 (57 → 33, CallOp: two
	 * of the attacker's cards), 麒麟弓 (55 → 38, RegisterRelease: the horse), 寒冰剑 (63 → 41,
	 * InspectOp: one or two of the target's cards), 雌雄双剑 (62 → 98, StoreSlotOp: the card
	 * given up).
	 */
	private void answerWeapon(int state, int[] cards) {
		if (cards.length == 0 || cards.length > (state == 57 || state == 63 ? 2 : 1) || state == 57 && cards.length < 2) {
			GameState.popupAd.show(state == 57 ? "请选择两张牌" : "请选择牌", false);
			return;
		}
		Packet record = this.eventQueue.peekCard();
		if (state == 57) {
			((game.action.WeaponDiscardAction) record).entries = cards;
			this.answerWith(33, record);
		} else if (state == 55) {
			((game.action.QilinBowEffect) record).offset = cards[0];
			this.answerWith(38, record);
		} else if (state == 63) {
			((game.action.IceSwordAction) record).values = cards;
			this.answerWith(41, record);
		} else {
			this.answerCard(62, true, cards[0]);
		}
	}

	// (boolean, BattleUnit[] targets): seats picked from the target list.
	public final void chooseAttackTargets(boolean yes, BattleUnit[] targets) { this.answerTargets(13, yes, targets); }
	public final void chooseDismantleTarget(boolean yes, BattleUnit[] targets) { this.answerTargets(19, yes, targets); }
	public final void chooseStealTarget(boolean yes, BattleUnit[] targets) { this.answerTargets(24, yes, targets); }
	public final void useContentment(boolean yes, BattleUnit[] targets) { this.answerTargets(39, yes, targets); }
	public final void replyToEvent44(boolean yes, BattleUnit[] targets) { this.answerTargets(44, yes, targets); }
	public final void chooseBorrowTarget(boolean yes, BattleUnit[] targets) { this.answerTargets(49, yes, targets); }
	public final void selectMultiTargets(boolean yes, BattleUnit[] targets) { this.answerTargets(65, yes, targets); }
	public final void replyToEvent70(boolean yes, BattleUnit[] targets) { this.answerTargets(70, yes, targets); }
	public final void replyToEvent85(boolean yes, BattleUnit[] targets) { this.answerTargets(85, yes, targets); }
	public final void replyToEvent99(boolean yes, BattleUnit[] targets) { this.answerTargets(99, yes, targets); }
	public final void replyToEvent119(boolean yes, BattleUnit[] targets) { this.answerTargets(119, yes, targets); }
	public final void replyToEvent130(boolean yes, BattleUnit[] targets) { this.answerTargets(130, yes, targets); }
	public final void replyToEvent142(boolean yes, BattleUnit[] targets) { this.answerTargets(142, yes, targets); }
	public final void replyToEvent144(boolean yes, BattleUnit[] targets) { this.answerTargets(144, yes, targets); }
	public final void replyToEvent149(boolean yes, BattleUnit[] targets) { this.answerTargets(149, yes, targets); }
	public final void replyToEvent154(boolean yes, BattleUnit[] targets) { this.answerTargets(154, yes, targets); }
	public final void chooseSingleRecipient(boolean yes, BattleUnit[] targets) { this.answerTargets(156, yes, targets); }
	public final void useQingnang(boolean yes, BattleUnit[] targets) { this.answerTargets(158, yes, targets); }
	public final void replyToEvent167(boolean yes, BattleUnit[] targets) { this.answerTargets(167, yes, targets); }
	public final void replyToEvent190(boolean yes, BattleUnit[] targets) { this.answerTargets(190, yes, targets); }
	public final void replyToEvent197(boolean yes, BattleUnit[] targets) { this.answerTargets(197, yes, targets); }
	public final void replyToEvent205(boolean yes, BattleUnit[] targets) { this.answerTargets(205, yes, targets); }
	public final void replyToEvent220(boolean yes, BattleUnit[] targets) { this.answerTargets(220, yes, targets); }
	public final void replyToEvent234(boolean yes, BattleUnit[] targets) { this.answerTargets(234, yes, targets); }
	public final void replyToEvent243(boolean yes, BattleUnit[] targets) { this.answerTargets(243, yes, targets); }
	public final void replyToEvent249(boolean yes, BattleUnit[] targets) { this.answerTargets(249, yes, targets); }
	public final void replyToEvent253(boolean yes, BattleUnit[] targets) { this.answerTargets(253, yes, targets); }
	public final void replyToEvent255(boolean yes, BattleUnit[] targets) { this.answerTargets(255, yes, targets); }

	/**
	 * 遗计 and alike: the drawn cards handed out, each to a seat (no gift: all kept).
	 */
	public final void submitCards(boolean give, int[] cards, byte[] seats) {
		this.committed = true;
		if (!give || cards == null) {
			this.answer(this.eventQueue.peekState(), false, null);
			return;
		}
		byte[] body = new byte[cards.length * 2 + 2];
		body[0] = this.kind;
		body[1] = (byte) cards.length;
		for (int i = 0; i < cards.length; i++) {
			body[2 + i * 2] = (byte) cards[i];
			body[3 + i * 2] = seats[i];
		}
		this.answer(this.eventQueue.peekState(), true, body);
	}

	// ---- incoming messages ------------------------------------------------------------------

	/**
	 * A room message from the host (also called receive): the room list and its changes while
	 * the room is open, the seat order at the start, then the game messages (type 19).
	 */
	public final void dispatchMessage(ByteArrayPacket message) {
		try {
			switch (message.type) {
			case 2:
				this.onRoomList(message.data);
				break;
			case 3:
				this.onJoinRefused(message.data);
				break;
			case 4: {
				CardInfo info = new CardInfo(true);
				info.load(message.data, 0);
				Player member = new Player(false);
				member.node = info;
				GameState.effectManager.add(member);
				if (GameState.mainMenu != null) { // single-player has no room screen
					RoomScreen.getInstance(false).placeRemotePlayer(member);
				}
				break;
			}
			case 8: {
				Player member = this.memberByKey(message.data[0]);
				if (member != null) {
					GameState.effectManager.remove(member);
					RoomScreen.getInstance(false).removePlayer(member);
				}
				break;
			}
			case 10:
				RoomScreen.getInstance(false).setSeatReady(message.data[0], message.data[1] == 1);
				break;
			case 14:
				this.onSeatOrder(message.data);
				break;
			case 19:
				this.onGameMessage(new app.net.Packet(message.data));
				break;
			case 21:
				if (GameState.mainMenu != null) { // single-player has no room screen
					RoomScreen.getInstance(false).setSeatState(message.data[0], message.data[1] == 1);
				}
				break;
			case 22: {
				CardInfo info = new CardInfo(true);
				info.load(message.data, 0);
				Player member = this.memberByKey(info.key);
				if (member != null) {
					member.node = info;
				}
				RoomScreen.getInstance(false).placePlayer(info);
				break;
			}
			case 24: {
				int role = message.data[1] & 0xFF;
				RoomScreen.getInstance(false).setSeatTeam(message.data[0], role >= 255 ? -1 : role);
				break;
			}
			case 26: // the deck: {rebuilds, cards left to draw, cards discarded} (host: sendStatus, every draw)
				GameState.popupAd.turnBar.setInfo(message.data[0], message.data[1] & 0xFF);
				break;
			case 27:
				GameState.gameMode = message.data[0];
				break;
			default:
				break;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Type 3: the host refused the join ({1}: the match is running, {2}: the room is full). The
	 * host broadcasts it, so only a device still without a room key takes it: the link is closed
	 * and the menu the join came from takes input again.
	 */
	private void onJoinRefused(byte[] data) {
		if (this.config.localId >= 0) {
			return;
		}
		boolean running = data != null && data.length > 0 && data[0] == 1;
		Container top = GameView.getInstance().getCurrentScreen();
		if (top instanceof BluetoothRoomScreen) {
			if (running) {
				((BluetoothRoomScreen) top).showGameStarted();
			} else {
				((BluetoothRoomScreen) top).showRoomFull();
			}
			return;
		}
		if (GameState.mainMenu != null) {
			Connector.hideErrors();
			GameState.mainMenu.stop();
		}
		if (top instanceof NetworkMenuScene) {
			((NetworkMenuScene) top).setLocked(false, false);
		}
		GameView.getInstance().showMessage(running ? "游戏已经开始，请稍后再试" : "房间已满，请稍后再试");
	}

	/** The network client's name for dispatchMessage. */
	public final void receive(ByteArrayPacket message) {
		this.dispatchMessage(message);
	}

	private Player memberByKey(int key) {
		ObjectList list = GameState.effectManager;
		for (int i = 0; i < list.size; i++) {
			Player p = (Player) list.get(i);
			if (p.node.key == key) {
				return p;
			}
		}
		return null;
	}

	/** Type 2: own key and the room's members. */
	private void onRoomList(byte[] data) throws UnsupportedEncodingException {
		byte key = data[0];
		this.config.localId = key;
		this.game.currentSeat = key;
		this.node.key = key;
		this.channel = key;
		CardList list = new CardList();
		list.load(data, 1);
		GameState.effectManager.clear();
		for (int i = 0; i < list.cards.size(); i++) {
			CardInfo info = list.get(i);
			Player member;
			if (info.key == key) {
				member = this;
				// The own profile stays the seat's record (coins, results): only the room's flags
				// are taken from the list.
				this.node.active = true;
				this.node.visible = info.visible;
				this.node.enabled = info.enabled;
			} else {
				member = new Player(false);
				member.node = info;
			}
			GameState.effectManager.add(member);
		}
		if (GameState.mainMenu != null) {
			RoomScreen room = RoomScreen.getInstance(true);
			room.refreshPlayers(GameState.effectManager);
			room.detach();
		}
	}

	/**
	 * Type 14: the match starts. The k-th member by key takes seat order[k], as on the host.
	 */
	private void onSeatOrder(byte[] order) {
		ObjectList list = GameState.effectManager;
		int count = list.size;
		Player[] sorted = new Player[count];
		for (int i = 0; i < count; i++) {
			sorted[i] = (Player) list.get(i);
		}
		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				if (sorted[j].node.key < sorted[i].node.key) {
					Player t = sorted[i];
					sorted[i] = sorted[j];
					sorted[j] = t;
				}
			}
		}
		Player[] players = new Player[count];
		for (int k = 0; k < count; k++) {
			Player p = sorted[k];
			p.reset();
			p.kind = order[k];
			players[p.kind] = p;
		}
		GameState.players = players;
		GameState.resources.reset();
		this.won = false;
		this.turnSeat = -1;
		this.eventQueue.clear();
		this.eventQueue.pushState(7);
		int n = count;
		this.seat0 = n > 1 ? (this.kind - 1 + n) % n : -1;
		this.seat1 = n > 2 ? (this.kind - 2 + n) % n : -1;
		this.seat2 = n > 3 ? (this.kind - 3 + n) % n : -1;
		this.seat3 = n > 4 ? (this.kind - 4 + n) % n : -1;
		GameState.running = true;
		GameState.inGame = true;
		if (GameState.popupAd == null) {
			GameState.popupAd = new BattleScreen();
		}
		GameState.popupAd.startBattle(players);
		GameState.popupAd.detach();
	}

	/**
	 * Mode 1, after the deal: the opponent of the stage the run has reached takes seat 1 and the
	 * next general of the own team seat 0 (host: emitMethodBody). False when a round of several
	 * is still on (event 174), so the opening waits.
	 */
	private boolean nextStage() {
		StateStack q = this.eventQueue;
		app.slots.Settings run = GameState.gameInfo;
		if (q.peekState() == 172) {
			q.popToState(172);
		}
		int level = run.level;
		int stage;
		if (level < 4) {
			level++;
			stage = run.stageFor(level, run.pickFor(level, GameState.players[1].script.kingdom));
		} else {
			stage = run.stageOf(run.defaultPath[level]);
		}
		Player enemy = GameState.players[1];
		enemy.script = GameState.tactics[stage];
		enemy.depth = enemy.scriptOffset = enemy.script.maxHp;
		if (run.rounds > 1) {
			// the user picks the round's general (LoadoutScene sends 171)
			q.pushState(174);
			GameState.popupAd.equipPanel.populate(run);
			GameState.popupAd.equipPanel.refresh(false);
			return false;
		}
		takeOwnGeneral(run.nextType(), true);
		return true;
	}

	/** Mode 1: the own seat takes the general (host: assignBlockType). */
	private static void takeOwnGeneral(int general, boolean flag) {
		app.slots.Settings run = GameState.gameInfo;
		Player own = GameState.players[0];
		run.select(general, flag);
		if (own.script != null) {
			run.release(own.script.generalId, own.depth);
		}
		own.script = GameState.tactics[general];
		own.depth = run.healthFor(general);
		own.scriptOffset = own.script.maxHp;
		own.isDisabled = false;
	}

	/**
	 * A trick that every seat answers in turn is on: its record goes on every seat's stack, under
	 * the user's code for the user and the others' code for the rest (the trick's end pops one
	 * entry from each).
	 */
	private static void pushAll(byte user, int userCode, int othersCode, Packet record) {
		for (int i = 0; i < GameState.players.length; i++) {
			Player seat = GameState.players[i];
			seat.eventQueue.pushStateCard(seat.kind == user ? userCode : othersCode, record);
		}
	}

	/**
	 * 火攻's target showed a card (fire.offset): its user may give up a hand card of the same suit
	 * for the damage (host state 147); a person picks it on the hand list or gives up.
	 */
	private void askFireCard(game.action.FireAttack fire) {
		BattleScreen screen = GameState.popupAd;
		screen.statusList.setVisible(false); // the target's hand list, if it was the local seat's
		Player user = BattleActions.getPlayerAt(fire.kind);
		String msg = BattleActions.getPlayerAt(fire.mode).script.name + "展示了" + GameState.cards[fire.offset].getFullTitle();
		screen.appendLog(msg, -1);
		GameState.session.eventQueue.pushStateCard(147, fire);
		user.beginTurn();
		if (GameState.session.kind == user.kind && !GameState.session.autoPlay) {
			screen.statusList.clearCards();
			screen.statusList.addCards(user.buildHandView(true, false, false, false));
			screen.statusList.setInfo(msg + "，请选择一张同花色的手牌弃置", true, 1, 18);
		} else {
			screen.showMessage("等待" + user.script.name + "弃置同花色的手牌", false);
		}
	}

	/**
	 * A 桃 or 酒 (how: 2 or 4, the seat's answer in the record) reached the dying seat on top of the
	 * stack: back above zero it stands and the interrupted action goes on, otherwise the same seat
	 * is asked again (host: InvokeOp.onTargetStanding/onTargetDown).
	 */
	private void rescued(int how) {
		DyingAction dying = (DyingAction) GameState.session.eventQueue.peekCard();
		dying.data[dying.step - 1] = (byte) how;
		dying.status = (byte) (dying.step - 1);
		if (BattleActions.getPlayerAt(dying.kind).depth > 0) {
			dying.fireDamage();
		} else {
			dying.askShowHand();
		}
	}

	/**
	 * Message 57, a 杀 played in answer: to 南蛮入侵 (32/33), to a duel (46/47), or to the
	 * 杀 given for 激将 (72/73) (host: handleMessage57).
	 */
	private void onKillAnswer(byte[] d, int off) {
		StateStack q = this.eventQueue;
		game.action.WeaponState kill = new game.action.WeaponState(d, off);
		Player user = BattleActions.getPlayerAt(kill.tag);
		switch (q.peekState()) {
		case 32:
		case 33: {
			CardPlay play = (CardPlay) q.peekCard();
			checkCounter(user, kill.slots);
			play.secondary[play.step - 1] = 2;
			play.pending = (byte) (play.step - 1);
			if (!user.hasFlagMatching(71, false) || kill.mode != 3 || !user.tryAttackTarget(play.tag, (byte) 1)) {
				play.advanceTurn();
			}
			break;
		}
		case 46:
		case 47: {
			DuelAction duel = (DuelAction) q.peekCard();
			checkCounter(user, kill.slots);
			duel.performHit(kill.mode);
			break;
		}
		case 72:
		case 73: { // 激将: the 杀 given is the lord's (host: BranchOp2.dispatch, version 2)
			game.action.JijiangKillAction ask = (game.action.JijiangKillAction) q.peekCard();
			ask.version = 2;
			ask.execute(kill.slots, checkCounter(user, kill.slots));
			break;
		}
		default:
			checkCounter(user, kill.slots);
			break;
		}
	}

	/**
	 * A game message: the record of the id is rebuilt and run (see the table in the class
	 * comment of the report: client state, record class, handler).
	 */
	private void onGameMessage(app.net.Packet p) {
		byte[] d = p.data;
		int off = p.offset;
		StateStack q = GameState.session.eventQueue;
		switch (p.id) {
		case 5: // roles per seat
			for (int i = 0; i < GameState.players.length && off + i < d.length; i++) {
				GameState.players[i].ownerIndex = d[off + i];
			}
			break;
		case 9: // generals: {seat, general} pairs; every seat has chosen
			for (int i = off; i + 1 < d.length; i += 2) {
				this.takeGeneral(d[i], d[i + 1]);
			}
			GameState.popupAd.skillPanel.hide();
			if (q.peekState() == 8) {
				q.popToState(8);
			}
			// The "waiting for the others" toast (no time limit) goes with the choice.
			app.ui.MessageToast.getInstance().detachFromParent();
			break;
		case 7: // the lord's general
			for (int i = 0; i < GameState.players.length; i++) {
				if (GameState.players[i].ownerIndex == 0) {
					this.takeGeneral(GameState.players[i].kind, d[off]);
				}
			}
			break;
		case 6:
		case 8: { // general offers to the local seat
			byte[] offers = new byte[d.length - off];
			System.arraycopy(d, off, offers, 0, offers.length);
			this.selectingGeneral = true;
			q.pushState(8);
			// heroIndex: the local seat's role; the panel marks the lord's seat. showSelection
			// empties the panel, so the offers are placed after it.
			this.heroIndex = this.ownerIndex;
			GameState.popupAd.skillPanel.showSelection(BattleAi.findFirstOwnedIndex(GameState.players));
			GameState.popupAd.skillPanel.placeTeam(offers);
			GameState.popupAd.skillPanel.show();
			break;
		}
		case 11: { // opening hands: {seat, count, cards...}
			int i = off;
			while (i + 1 < d.length) {
				Player seat = BattleActions.getPlayerAt(d[i]);
				int n = d[i + 1];
				i += 2;
				for (int k = 0; k < n && i < d.length; k++, i++) {
					seat.onIndexChanged(d[i] & 0xFF);
				}
			}
			if (GameState.gameMode == 1 && !this.nextStage()) {
				break;
			}
			this.startOpening();
			break;
		}
		case 228: { // the opening's redraw: {seat, cards...}, the seat's new hand
			Player seat = BattleActions.getPlayerAt(d[off]);
			if (seat == GameState.session) {
				GameState.popupAd.menuPanel.reset();
			}
			seat.linkSet.clear();
			for (int i = off + 1; i < d.length; i++) {
				seat.onIndexChanged(d[i] & 0xFF);
			}
			break;
		}
		case 173: // the opening is over: the first turn follows
			if (q.peekState() == 175) {
				q.popToState(175);
			}
			GameState.popupAd.bottomMenu.setVisible(false);
			break;
		case 12: // a seat's turn starts
			this.startTurn(d[off]);
			break;
		case 211: { // 乱武 used: {user, seats...}; each seat in turn plays a 杀 at its nearest or loses a point (host: handleMessage211)
			game.action.ChaosSkillAction chaos = new game.action.ChaosSkillAction(d, off);
			q.pushStateCard(212, chaos);
			BattleActions.getPlayerAt(chaos.typeId).state.isPoisoned = true;
			BattleActions.getPlayerAt(chaos.firstId).state.pending = false;
			chaos.activateChaos();
			break;
		}
		case 210: { // 乱武: the seat asked loses a point (100 in mode 2), {seat} (host: GotoChain.emitPush)
			game.action.ChaosSkillAction chaos = (game.action.ChaosSkillAction) q.peekCard();
			chaos.values[chaos.mode - 1] = 1;
			chaos.state = (byte) (chaos.mode - 1);
			Player seat = BattleActions.getPlayerAt(d[off]);
			seat.takeDamage(GameState.gameMode == 2 ? 100 : 1, (byte) 4, true, false);
			if (seat.depth <= 0) {
				seat.callForHelp(seat.kind);
			} else {
				chaos.advanceChaos();
			}
			break;
		}
		case 174: { // 天择 at a turn's start: {seat, mode}; mode 1 costs two health (200 in mode 2) above that, mode 2 heals fully (host: startTurn)
			game.action.SkipAction event = new game.action.SkipAction(d, off);
			Player seat = BattleActions.getPlayerAt(event.value0);
			q.pushStateCard(177, event);
			event.value2 = GameState.gameMode == 2 ? 200 : 2;
			if (event.value1 != 1) {
				seat.depth = seat.scriptOffset;
				event.passTurn();
			} else if (seat.depth > event.value2) {
				event.value2 = seat.takeDamage(event.value2, (byte) 1, true, false);
				if (seat.depth <= 0) {
					seat.callForHelp(seat.kind);
				} else {
					event.onPlayerDone(seat);
				}
			} else {
				event.passTurn();
			}
			break;
		}
		case 13: { // the seat in turn draws: {count, cards...}, then plays (host: sendIntList)
			Player current = BattleActions.getPlayerAt(this.turnSeat);
			int n = d[off];
			for (int k = 0; k < n && off + 1 + k < d.length; k++) {
				current.onIndexChanged(d[off + 1 + k] & 0xFF);
			}
			handleTurnState();
			break;
		}
		case 14: // the play step ends, with or without discards
		case 15: // discards asked at the discard step
			this.onDiscard(p.id, d, off);
			break;
		case 17: // the turn ends
			this.advanceTurn();
			break;
		case 18: { // attack horse
			ActiveEffect e = new ActiveEffect(d, off);
			BattleActions.getPlayerAt(e.kind).equip(e.value);
			break;
		}
		case 19: { // defence horse
			QueueAction e = new QueueAction(d, off);
			BattleActions.getPlayerAt(e.kind).equip(e.amount);
			break;
		}
		case 20: { // armour
			JudgeSkill e = new JudgeSkill(d, off);
			BattleActions.getPlayerAt(e.tag).equip(e.value);
			break;
		}
		case 21: { // weapon
			ChoiceAction e = new ChoiceAction(d, off);
			BattleActions.getPlayerAt(e.value0).equip(e.value1);
			break;
		}
		case 22: { // 乐不思蜀 on the target
			ArmorAction e = new ArmorAction(d, off);
			BattleActions.getPlayerAt(e.typeId).hasCard(e.index5);
			BattleActions.getPlayerAt(e.subType3).placeJudgement(e.index5, 0);
			break;
		}
		case 24: { // 杀
			CardAttackAction attack = new CardAttackAction(d, off);
			attack.applyHitResult(true, true);
			break;
		}
		case 175: // 顺劈: the follow-up 杀, {the 杀} (host: handleMessage175)
			if (q.peekState() == 178) {
				((game.action.SlashEffect) q.popToState(178)).applySlash(new CardAttackAction(d, off));
			}
			break;
		case 176: // or not: the 杀 ends (host: BlockExit.endBlock)
			if (q.peekState() == 178) {
				q.popToState(178);
				((CardAttackAction) q.peekCard()).finalizeTurn();
			}
			break;
		case 35: { // 闪 played: {seat, card, kind}
			SkillTrigger dodge = new SkillTrigger(d, off);
			Player user = BattleActions.getPlayerAt(dodge.tag);
			switch (q.peekState()) {
			case 15:
			case 17:
			case 18:
				user.hasCard(dodge.value);
				((CardAttackAction) q.peekCard()).performAttack(dodge.code2);
				break;
			case 29:
			case 30:
				user.hasCard(dodge.value);
				((TargetedAction2) q.peekCard()).onPick(dodge.code2);
				break;
			case 102:
			case 103:
			case 104:
				user.hasCard(dodge.value);
				game.action.DodgeAction guard = (game.action.DodgeAction) q.peekCard();
				guard.version = 2; // the 闪 given counts as the lord's (host: LoopOp mode 2)
				guard.finishAttack();
				break;
			default:
				break;
			}
			// a 闪 with 脱兔 draws a card: it comes with message 178
			break;
		}
		case 61: // 流离 used: {seat, ...} the 杀 passes to another seat (host: InvokeRewriter at 92)
		case 62: // 流离 not used; at 185 a departed seat's 烈弓 not used (host: BranchPeephole.tryAlternateBranch)
			if (p.id == 62 && q.peekState() == 185) {
				((game.action.ChooseSkillAction) q.popToState(185)).onConfirm(false);
			} else if (q.peekCard() instanceof game.action.SkillTransferAction) {
				game.action.SkillTransferAction move = (game.action.SkillTransferAction) q.popToState(q.peekState());
				if (p.id == 61) {
					move.decode(d, off);
				}
				move.onUseSkill(p.id == 61);
			}
			break;
		case 178: // the 脱兔 card: {seat, card}
		case 105: // the 急智 card, drawn on playing a 决斗: {seat, card} (host: sendBuildCommand)
			BattleActions.getPlayerAt(d[off]).onIndexChanged(d[off + 1] & 0xFF);
			break;
		case 82: { // 护驾: {lord, first, .., count, .., seats}; the Wei seats are asked in turn for a 闪 (host: LoopOp at 102)
			game.action.DodgeAction guard = new game.action.DodgeAction(d, off);
			guard.phase = 1; // the step and the count fireDamage walks
			guard.level = (byte) guard.labels.length;
			pushAll(guard.kind, 102, 103, guard);
			guard.askShowHand();
			break;
		}
		case 83: // 护驾 declined: {seat}; the next seat is asked, or the 闪 is not given (host: LoopOp.emitNext)
			if (q.peekState() >= 102 && q.peekState() <= 104) {
				game.action.DodgeAction guard = (game.action.DodgeAction) q.peekCard();
				guard.version = 0; // the host goes on undodged with no 37 or 60 (emitExit): so does this side
				guard.fireDamage();
				if (q.peekCard() instanceof CardAttackAction) {
					((CardAttackAction) q.peekCard()).step2 = 2;
					((CardAttackAction) q.peekCard()).discardTile();
				} else if (q.peekCard() instanceof TargetedAction2) {
					((TargetedAction2) q.peekCard()).giveUp();
				}
			}
			break;
		case 84: { // 激将: {lord, target, first, ..}; the Shu seats are asked in turn for a 杀 (host: BranchOp2 at 72)
			game.action.JijiangKillAction ask = new game.action.JijiangKillAction(d, off);
			pushAll(ask.kind, 72, 73, ask);
			ask.onResolve();
			break;
		}
		case 85: // 激将 declined: {seat}; the next seat is asked, or the lord goes on without (host: BranchOp2.advance)
			if (q.peekState() == 72 || q.peekState() == 73) {
				game.action.JijiangKillAction asked = (game.action.JijiangKillAction) q.peekCard();
				BattleActions.getPlayerAt(asked.start).canAct = false;
				asked.values3[asked.step - 1] = 1;
				asked.stop = (byte) (asked.step - 1);
				if (asked.step < asked.span) {
					asked.step++;
					asked.start = asked.keys[asked.step - 1];
					asked.onResolve();
				} else {
					asked.execute(null, false);
				}
			}
			break;
		case 37: // no 闪: {seat} (host: the attack's state 2, then stageTargetReaction)
			if (q.peekState() == 15 || q.peekState() == 17 || q.peekState() == 18) {
				CardAttackAction attack = (CardAttackAction) q.peekCard();
				attack.step2 = 2;
				attack.discardTile();
			}
			break;
		case 156: // 铁骑 used: the judgement card comes with message 104
		case 157: // or not (host: ConditionalJump.executeConditional)
			if (q.peekState() == 163) {
				q.popToState(163);
				GameState.popupAd.summaryPanel.setVisible(false); // asked on auto play too
				if (p.id == 157) {
					CardAttackAction attack = (CardAttackAction) q.peekCard();
					attack.tryBowSkill(BattleActions.getPlayerAt(attack.tag), BattleActions.getPlayerAt(attack.code));
				}
			}
			break;
		case 128: { // 遗计: {seat, damage, cards, seats} (host: sendTileOffer)
			game.action.PairEffect gift = new game.action.PairEffect((byte) 0, (byte) 0);
			gift.parseFrom(d, off);
			q.pushStateCard(169, gift);
			Player giver = BattleActions.getPlayerAt(gift.value0);
			giver.beginTurn();
			if (giver == this && !this.autoPlay) {
				this.answerWith(129, gift); // there is no board to hand them out: the seat keeps them
			}
			break;
		}
		case 129: // 遗计's cards handed out to the seats named: the interrupted action goes on
			if (q.peekState() == 169) {
				q.popToState(169);
				game.action.PairEffect gift = new game.action.PairEffect((byte) 0, (byte) 0);
				gift.parseFrom(d, off);
				for (int i = 0; gift.payload0 != null && i < gift.payload0.length; i++) {
					BattleActions.getPlayerAt(gift.payload1[i]).onIndexChanged(gift.payload0[i]);
				}
				// it goes on as after a 反馈 not used
				new game.action.ResponseAction2(gift.value0, gift.value0).onResponse(q.peekState(), false);
			}
			break;
		case 164: // 朱雀羽扇 used: the 杀 is a fire 杀 (host: CompareJump2)
		case 165: // or not
			if (q.peekState() == 170) {
				q.popToState(170);
				GameState.popupAd.summaryPanel.setVisible(false);
				CardAttackAction attack = (CardAttackAction) q.peekCard();
				attack.level = (byte) (p.id == 164 ? 2 : 1);
				attack.tryOpportunity(BattleActions.getPlayerAt(attack.tag), BattleActions.getPlayerAt(attack.code));
			}
			break;
		case 181: { // 雷击 used: the record with the seat judged and the result (host: handleMessage181)
			if (q.peekState() == 179) {
				ThunderStrikeAction strike = (ThunderStrikeAction) q.popToState(179);
				strike.readFrom(d, off);
				byte changer = BattleAi.findTargetIndex(strike.subType2, -1, 7, GameState.players);
				if (changer >= 0) {
					q.pushStateCard(180, strike);
					BattleActions.getPlayerAt(changer).showJudgement(strike.subType2, strike.count, (byte) 7, (byte) -1);
				} else {
					strike.resolveJudge();
				}
			}
			break;
		}
		case 182: // 雷击 not used: the action goes on (host: CallOp2.dispatchTail)
			if (q.peekState() == 179) {
				((ThunderStrikeAction) q.popToState(179)).onResponse(q.peekState());
			}
			break;
		case 249: // 烈刃 not used: the 杀 goes on (host: BranchOp.applyOp)
			if (q.peekState() == 237) {
				((game.action.CardActionHandler) q.peekCard()).dispatch(237);
			}
			break;
		case 218: // 放逐 used, a person's or a computer's: {seat, count, target, 1, n, cards drawn}
		case 219: // or not (host: ReturnOp3.dispatchOrEmit)
			if (q.peekState() == 219) {
				EffectAction exile = (EffectAction) q.popToState(219);
				GameState.popupAd.summaryPanel.setVisible(false);
				if (p.id == 218) {
					exile.readFrom(d, off);
				}
				exile.enabled = p.id == 218;
				if (exile.values == null) {
					exile.values = new int[0];
				}
				exile.applyEffect();
			}
			break;
		case 245: { // 天香 used, a person's or a computer's: {seat, source, target, amount, kind, heart, rate, n, cards} (host: handleMessage245)
			if (q.peekState() != 232) {
				break;
			}
			CardResolver scent = (CardResolver) q.popToState(232);
			GameState.popupAd.summaryPanel.setVisible(false);
			scent.parseFrom(d, off);
			BattleActions.getPlayerAt(scent.value0).hasCard(scent.value5);
			if (q.peekState() == 235) {
				q.topCard();
			}
			q.pushStateCard(235, scent);
			// the damage passes to the seat picked, who may pass it on in turn
			if (!BattleActions.getPlayerAt(scent.value2).interceptDamage(scent.value1, scent.value3, scent.value4,
					scent.value6, scent.payload)) {
				scent.resolveAction();
			}
			break;
		}
		case 246: // 天香 not used: the damage as usual (host: CallRule.dispatchCall)
			if (q.peekState() == 232) {
				q.popToState(232);
				GameState.popupAd.summaryPanel.setVisible(false);
				this.damageAsUsual(q);
			}
			break;
		case 180: { // cards drawn: {seat, mode, n, cards}; mode 1, 天香's target draws its lost health (host: sendMeldOffer)
			Player seat = BattleActions.getPlayerAt(d[off]);
			for (int i = 0; i < d[off + 2]; i++) {
				seat.onIndexChanged(d[off + 3 + i] & 0xFF);
			}
			if (d[off + 1] == 1 && q.peekState() == 235 && q.peekCard() instanceof CardResolver) {
				((CardResolver) q.peekCard()).tryCardEffect();
			}
			break;
		}
		case 203: // a 拼点's other card: {seat, target, card}; 烈刃's settles here (host: BranchOp.emitBranch)
			if (q.peekState() == 202) { // the echo of this seat's answer
				q.popToState(202);
			}
			if (q.peekState() == 239) {
				settlePinDuel(d[off + 2] & 0xFF);
			} else if (q.peekState() == 203) { // 天义: won with a higher card, the seat's 杀 reach further this turn (host: CompareRule.applyCompare)
				game.action.StackAction duel = (game.action.StackAction) q.popToState(203);
				Player source = BattleActions.getPlayerAt(duel.value0);
				BattleActions.getPlayerAt(duel.value1).hasCard(d[off + 2] & 0xFF);
				source.state.isBurning = GameState.cards[duel.value2].rank > GameState.cards[d[off + 2] & 0xFF].rank;
				source.state.phase++;
				handleTurnState();
			} else if (q.peekState() == 252) { // 制霸: the winner's two cards came with 180; the turn goes on (host: RegisterCopy.copyRegister)
				game.action.PinDuelEffect duel = (game.action.PinDuelEffect) q.popToState(252);
				BattleActions.getPlayerAt(duel.state).hasCard(d[off + 2] & 0xFF);
				turnPlayer().playTurnAction(true);
			} else if (q.peekState() == 246) { // 驱虎: won, the seat named is hurt by the target; lost, the user is hurt by it (host: ValueJump.reassign)
				game.action.ResponseSkill tiger = (game.action.ResponseSkill) q.peekCard();
				BattleActions.getPlayerAt(tiger.code).hasCard(d[off + 2] & 0xFF);
				tiger.flag = GameState.cards[tiger.offset].rank > GameState.cards[d[off + 2] & 0xFF].rank;
				Player user = BattleActions.getPlayerAt(tiger.tag);
				if (!tiger.flag) {
					tiger.index = user.takeDamage(1, (byte) 1, false, true);
					if (user.depth <= 0) {
						user.callForHelp(tiger.code);
					} else {
						tiger.handleResponse();
					}
				} else if (tiger.step < 0) {
					tiger.finishAction();
				} else if (!BattleActions.getPlayerAt(tiger.step).interceptDamage(tiger.tag, 1, (byte) 1, (byte) 1, null)) {
					tiger.startJudge();
				}
			}
			break;
		case 267: // 拖刀: the counter 杀 at the attacker; the 杀 dodged waits under 262 (host: handleMessage267)
		case 268: // or not: the 杀 dodged goes on (host: FieldRule.applyField)
			if (q.peekState() == 261 && p.id == 267) {
				q.setState(262);
				new CardAttackAction(d, off).applyHitResult(true, true);
			} else if (q.peekState() == 261) {
				q.popToState(261);
				((CardAttackAction) q.peekCard()).trySpecialAction();
			}
			break;
		case 269: // 冲阵: {seat, target, mode, card} a card of the target's hand taken (host: handleMessage269)
		case 270: // or not (host: SwitchJump.executeSwitchFrom)
			if (q.peekState() == 264) {
				if (p.id == 269) {
					BattleActions.getPlayerAt(d[off + 1]).hasCard(d[off + 3] & 0xFF);
					BattleActions.getPlayerAt(d[off]).onIndexChanged(d[off + 3] & 0xFF);
				}
				((game.action.PhaseAction) q.peekCard()).resolvePhase();
			}
			break;
		case 257: { // 制霸 used: {seat, target, card}; the target's card is asked of it (host: RegisterCopy.prepareLoop)
			game.action.PinDuelEffect duel = new game.action.PinDuelEffect(d[off]);
			duel.readFrom(d, off);
			this.startPinDuel(duel);
			break;
		}
		case 260: { // 协力 used: {lord, opponent, ...seats asked}; each seat asked gives a card or not (host: handleMessage260, SwitchRule)
			game.action.ComboAction combo = new game.action.ComboAction(d, off);
			BattleActions.getPlayerAt(combo.value0).state.pending = true;
			q.pushStateCard(256, combo);
			combo.offerCombo();
			break;
		}
		case 261: // 协力: the card given, {card} (host: handleMessage261)
		case 262: // or none (host: SwitchRule.applySwitchCall)
			if (q.peekState() == 256) {
				game.action.ComboAction combo = (game.action.ComboAction) q.peekCard();
				combo.payload1[combo.value4 - 1] = p.id == 261 ? d[off] & 0xFF : -1;
				combo.value3 = (byte) (combo.value4 - 1);
				if (p.id == 261) {
					BattleActions.getPlayerAt(combo.value2).hasCard(d[off] & 0xFF);
				}
				combo.advanceCombo();
			}
			break;
		case 263: // 协力: the card the lord took for its 拼点, {card}; the 203 that settles it follows, or 制霸 goes on (host: SwitchRule.applySwitchValue)
			if (q.peekState() == 257) {
				game.action.ComboAction combo = (game.action.ComboAction) q.popToState(257);
				GameState.popupAd.targetPanel.hide();
				if (q.peekState() == 251) {
					game.action.PinDuelEffect duel = (game.action.PinDuelEffect) q.peekCard();
					duel.state = combo.value1;
					duel.slot = d[off] & 0xFF;
					this.startPinDuel(duel);
				}
			}
			break;
		case 258: // 制霸 not used: the turn goes on to its judgements (host: RegisterCopy.finishStore)
			if (q.peekState() == 251) {
				q.popToState(251);
				GameState.popupAd.summaryPanel.setVisible(false);
				turnPlayer().playTurnAction(true);
			}
			break;
		case 202: { // 天义 used: {user, target, card}; the target's card is asked of it (host: handleMessage202)
			game.action.StackAction duel = new game.action.StackAction(d, off);
			q.pushStateCard(203, duel);
			BattleActions.getPlayerAt(duel.value0).hasCard(duel.value2);
			this.askPinCard(BattleActions.getPlayerAt(duel.value0), BattleActions.getPlayerAt(duel.value1));
			break;
		}
		case 252: { // 驱虎 used: {user, target, seat to hurt, card}; the target's card is asked of it (host: handleMessage252)
			game.action.ResponseSkill tiger = new game.action.ResponseSkill(d, off);
			q.pushStateCard(246, tiger);
			Player source = BattleActions.getPlayerAt(tiger.tag);
			source.state.pendingCount++;
			source.hasCard(tiger.offset);
			this.askPinCard(source, BattleActions.getPlayerAt(tiger.code));
			break;
		}
		case 248: { // 烈刃 used: {seat, target, card}; the target's card is asked of it (host: handleMessage248)
			if (q.peekState() != 237) {
				break;
			}
			game.action.CardActionHandler pin = (game.action.CardActionHandler) q.popToState(237);
			pin.decode(d, off);
			Player source = BattleActions.getPlayerAt(pin.typeId);
			Player target = BattleActions.getPlayerAt(pin.subType);
			source.hasCard(pin.value);
			source.canAct = false;
			q.pushStateCard(239, pin);
			this.askPinCard(source, target);
			break;
		}
		case 250: { // 烈刃 won: {card} the source takes from the target (host: BranchOp.emitBranchAt)
			int card = d[off] & 0xFF;
			if (q.peekState() == 240) {
				game.action.CardActionHandler pin = (game.action.CardActionHandler) q.peekCard();
				Player target = BattleActions.getPlayerAt(pin.subType);
				GameState.popupAd.statusList.hide();
				if (target.isInHand(card) || target.isEquipped(card)) {
					target.removeEquipment(card);
					BattleActions.getPlayerAt(pin.typeId).onIndexChanged(card);
				}
				pin.dispatch(240);
			}
			break;
		}
		case 187: // 烈弓 used (host: handleMessage187)
		case 188: // or not
			if (q.peekState() == 185) {
				GameState.popupAd.summaryPanel.setVisible(false);
				((game.action.ChooseSkillAction) q.popToState(185)).onConfirm(p.id == 187);
			}
			break;
		case 104: { // 铁骑 judged: {seat, target, card, result}; a red card leaves no 闪 to the target
			game.action.FightAction judge = new game.action.FightAction(d, off);
			byte changer = BattleAi.findTargetIndex(judge.value0, -1, 3, GameState.players);
			if (changer >= 0) {
				q.pushStateCard(135, judge);
				BattleActions.getPlayerAt(changer).showJudgement(judge.value0, judge.value2, (byte) 3, (byte) -1);
			} else {
				judge.applyFight();
			}
			break;
		}
		case 36: { // 桃: {user, healed, card}, in the play step or to save a dying seat
			DelayedSkill peach = new DelayedSkill(d, off);
			Player user = BattleActions.getPlayerAt(peach.value0);
			Player healed = BattleActions.getPlayerAt(peach.value1);
			int step = GameState.gameMode == 2 ? 100 : 1;
			user.hasCard(peach.value2);
			healed.gainStrength(step, true);
			if (q.peekState() == 12) {
				if (BattleAi.canSwapWith(user, healed, GameState.gameMode)) {
					healed.gainStrength(step, true);
				}
				this.rescued(2);
			} else {
				handleTurnState();
			}
			break;
		}
		case 118: { // 急救: a red card as a 桃 for the dying seat, {user, healed, card} (host: handleMessage118)
			game.action.SkillAction aid = new game.action.SkillAction(d, off);
			BattleActions.getPlayerAt(aid.kind).hasCard(aid.amount);
			BattleActions.getPlayerAt(aid.mode5).gainStrength(GameState.gameMode == 2 ? 100 : 1, true);
			if (q.peekState() == 12) {
				this.rescued(2);
			}
			break;
		}
		case 143: { // 酒: {seat, card}, for the next 杀 or to save the drinker
			TargetAction wine = new TargetAction(d, off);
			Player user = BattleActions.getPlayerAt(wine.typeId);
			user.hasCard(wine.value);
			if (q.peekState() == 12) {
				user.gainStrength(GameState.gameMode == 2 ? 100 : 1, true);
				this.rescued(4);
			} else {
				user.state.armed = true;
				handleTurnState();
			}
			break;
		}
		case 144: { // 兵粮寸断 on the target
			TimedEffect e = new TimedEffect(d, off);
			BattleActions.getPlayerAt(e.kind).hasCard(e.duration);
			BattleActions.getPlayerAt(e.mode).placeJudgement(e.duration, 2);
			break;
		}
		case 52: // the seat asked does not save the dying seat: the next one is asked, or it dies
			if (q.peekState() == 12) {
				DyingAction dying = (DyingAction) q.peekCard();
				while (dying.step < dying.size) {
					dying.step++;
					dying.first = dying.keys[dying.step - 1];
					if (!BattleActions.getPlayerAt(dying.first).isDisabled) {
						dying.askShowHand();
						return;
					}
				}
				if (d.length > off + 1) { // a rebel's killer's three cards (host InvokeOp.emitSplitTagged)
					dying.extras2 = new int[d[off + 1]];
					for (int k = 0; k < dying.extras2.length; k++) {
						dying.extras2[k] = d[off + 2 + k] & 0xFF;
					}
				}
				dying.fireDamage();
			}
			break;
		case 54: { // 南蛮入侵: {user, first target, card, ..., targets} (host: CallChain at 32)
			CardPlay play = new CardPlay(d, off);
			pushAll(play.tag, 32, 33, play);
			BattleActions.getPlayerAt(play.tag).hasCard(play.offset);
			if (play.primary.length <= 0) {
				play.endAction();
			} else if (!triggerSkillEffect(play.tag, play.code, (byte) 4, new int[] { play.offset })) {
				BattleActions.getPlayerAt(play.code).state.pending = false;
				play.announceSkill();
			}
			break;
		}
		case 55: // 南蛮入侵 not answered: {seat}; it takes the damage (host: CallChain.emitPush)
			if (q.peekState() == 32 || q.peekState() == 33) {
				CardPlay play = (CardPlay) q.peekCard();
				play.secondary[play.step - 1] = 1;
				play.pending = (byte) (play.step - 1);
				Player hit = BattleActions.getPlayerAt(play.code);
				if (!hit.interceptDamage(play.findJudgeTarget().kind, 1, (byte) 1, play.version, new int[] { play.offset })) {
					play.startUse();
				}
			}
			break;
		case 57: // 杀 played in answer: {seat, kind, count, cards...}
			this.onKillAnswer(d, off);
			break;
		case 59: { // 万箭齐发: {user, target, ...} (host: IterRule at 29)
			TargetedAction2 arrows = new TargetedAction2(d, off);
			pushAll(arrows.value0, 29, 30, arrows);
			BattleActions.getPlayerAt(arrows.value0).removeCards(arrows.payload0);
			if (arrows.payload1.length <= 0) {
				arrows.finishAction();
			} else if (!triggerSkillEffect(arrows.value0, arrows.value1, (byte) 3, arrows.payload0)) {
				Player target = BattleActions.getPlayerAt(arrows.value1);
				target.state.pending = false;
				target.state.drawCount = 0;
				arrows.tryEscape();
			}
			break;
		}
		case 60: // 万箭齐发 not answered: {seat}
			if (q.peekState() == 29 || q.peekState() == 30) {
				((TargetedAction2) q.peekCard()).giveUp();
			}
			break;
		case 65: { // 八卦阵 judged: {seat, on, card, result, mode, ...} (host: handleMessage65)
			if (q.peekState() == 137) {
				game.action.ResponseEffect judge = (game.action.ResponseEffect) q.popToState(137);
				judge.enabled = true;
				judge.limit = d[off + 2] & 0xFF;
				judge.minimum = d[off + 3];
				judge.maximum = d[off + 4];
				byte changer = BattleAi.findTargetIndex(judge.kind, -1, 2, GameState.players);
				if (changer >= 0) {
					q.pushStateCard(137, judge);
					BattleActions.getPlayerAt(changer).showJudgement(judge.kind, judge.limit, (byte) 2, (byte) -1);
				} else {
					judge.activate();
				}
			}
			break;
		}
		case 66: // 八卦阵 not used
			if (q.peekState() == 137) {
				game.action.ResponseEffect judge = (game.action.ResponseEffect) q.popToState(137);
				judge.minimum = 3;
				judge.handleResponse(q.peekState());
			}
			break;
		case 67: { // 无中生有: {user, card, count, drawn...} (host: FlushRule at 138)
			TwoCardDraw draw = new TwoCardDraw(d, off);
			BattleActions.getPlayerAt(draw.value0).hasCard(draw.value1);
			q.pushStateCard(138, draw);
			if (!triggerSkillEffect(draw.value0, draw.value0, (byte) 5, new int[] { draw.value1 })) {
				draw.onDrawResult(true);
			}
			break;
		}
		case 69: { // 顺手牵羊: {user, target, card, ...} (host: MoveOp at 28)
			DrawSkill steal = new DrawSkill(d, off);
			BattleActions.getPlayerAt(steal.tag).hasCard(steal.min);
			q.pushStateCard(28, steal);
			if (!triggerSkillEffect(steal.tag, steal.code, (byte) 2, new int[] { steal.min })) {
				steal.confirmGuard(true);
			}
			break;
		}
		case 70: // 顺手牵羊: the card taken (host: MoveOp.apply)
			if (q.peekState() == 25) {
				DrawSkill steal = (DrawSkill) q.popToState(25);
				steal.read(d, off);
				GameState.popupAd.statusList.setVisible(false); // the card list the user picks from
				BattleActions.getPlayerAt(steal.code).removeEquipment(steal.max);
				BattleActions.getPlayerAt(steal.tag).onIndexChanged(steal.max);
				handleTurnState();
			}
			break;
		case 71: { // 过河拆桥: {user, target, card, ...} (host: SwitchOp at 22)
			DrawAction raze = new DrawAction(d, off);
			BattleActions.getPlayerAt(raze.kind).hasCard(raze.target);
			q.pushStateCard(22, raze);
			if (!triggerSkillEffect(raze.kind, raze.sub, (byte) 1, new int[] { raze.target })) {
				raze.drawCards(true);
			}
			break;
		}
		case 72: // 过河拆桥: the card discarded (host: SwitchOp.resume)
			if (q.peekState() == 21) {
				DrawAction raze = (DrawAction) q.popToState(21);
				raze.readFrom(d, off);
				GameState.popupAd.statusList.setVisible(false); // the card list the user picks from
				BattleActions.getPlayerAt(raze.sub).removeEquipment(raze.origin);
				handleTurnState();
			}
			break;
		case 73: { // 桃园结义: {user, card, ..., seats} (host: handleMessage73, LoopRule at 35)
			ChainStrike peaches = new ChainStrike(d, off);
			BattleActions.getPlayerAt(peaches.value0).hasCard(peaches.value1);
			pushAll(peaches.value0, 35, 35, peaches);
			if (peaches.payload == null) {
				peaches.endTurn();
			} else if (!triggerSkillEffect(peaches.value0, peaches.value2, (byte) 6, new int[] { peaches.value1 })) {
				int step = GameState.gameMode == 2 ? 100 : 1;
				for (int i = peaches.value3; i <= peaches.value4; i++) {
					Player seat = BattleActions.getPlayerAt(peaches.payload[i - 1]);
					if (seat.depth < seat.scriptOffset) {
						seat.gainStrength(step, true);
					}
				}
				peaches.endTurn();
			}
			break;
		}
		case 74: { // 五谷丰登: {..., user, first chooser, ..., card, cards shown} (host: ArrayLoopRule at 38)
			game.action.DrawAction3 harvest = new game.action.DrawAction3(d, off);
			BattleActions.getPlayerAt(harvest.value1).hasCard(harvest.value5);
			pushAll(harvest.value1, 38, 38, harvest);
			GameState.popupAd.logPanel.addCards(harvest.payload0);
			GameState.popupAd.logPanel.show();
			if (!triggerSkillEffect(harvest.value1, harvest.value2, (byte) 7, new int[] { harvest.value5 })) {
				harvest.chooseCard();
			}
			break;
		}
		case 75: // 五谷丰登: {seat, card} taken
			if (q.peekState() == 38) {
				game.action.DrawAction3 harvest = (game.action.DrawAction3) q.peekCard();
				int card = d[off + 1] & 0xFF;
				BattleActions.getPlayerAt(d[off]).onIndexChanged(card);
				GameState.popupAd.logPanel.setCardGeneral(d[off], card); // taken: no longer picked
				for (int i = 0; i < harvest.payload0.length; i++) {
					if (harvest.payload0[i] == card) {
						harvest.payload2[i] = 1;
						break;
					}
				}
				harvest.value0++;
				harvest.nextCard();
			}
			break;
		case 146: { // 火攻: {user, target, card, ...} (host: StoreOp at 145)
			game.action.FireAttack fire = new game.action.FireAttack(d, off);
			BattleActions.getPlayerAt(fire.kind).hasCard(fire.width);
			pushAll(fire.kind, 145, 145, fire);
			if (!triggerSkillEffect(fire.kind, fire.mode, (byte) 13, new int[] { fire.width })) {
				fire.askShowHand();
			}
			break;
		}
		case 147: // 火攻: the card the target shows, {card} (host: StoreOp.emitCheckValue)
			if (q.peekState() == 146) {
				game.action.FireAttack fire = (game.action.FireAttack) q.popToState(146);
				fire.offset = d[off] & 0xFF;
				this.askFireCard(fire);
			}
			break;
		case 148: // 火攻: the card of the shown suit given up, {card} or 255 (host: StoreOp.emitConstOp)
			if (q.peekState() == 147) {
				game.action.FireAttack fire = (game.action.FireAttack) q.popToState(147);
				GameState.popupAd.statusList.setVisible(false); // the hand list the user picks from
				int card = d[off] & 0xFF;
				Player user = BattleActions.getPlayerAt(fire.kind);
				if (card < GameState.cards.length && GameState.cards[card].suit == GameState.cards[fire.offset].suit
						&& user.hasCard(card)) {
					fire.span = card;
					fire.fireDamage();
				} else {
					fire.endTurn();
				}
			}
			break;
		case 150: { // 铁索连环: {user, card, 0, n, seats} (host: SwitchOp2 at 150)
			game.action.SequenceAction chain = new game.action.SequenceAction(d, off);
			BattleActions.getPlayerAt(chain.typeId).hasCard(chain.index);
			pushAll(chain.typeId, 150, 150, chain);
			chain.extraB = 0;
			chain.extraC = (byte) chain.payload.length;
			chain.next();
			break;
		}
		case 132: { // a 杀 at several seats or from afar: {user, cards, ..., seats} (host: SwitchChain at 66)
			ActionPhase phase = new ActionPhase(d, off);
			Player user = BattleActions.getPlayerAt(phase.tag);
			if (checkCounter(user, phase.slots)) {
				phase.mode = 2;
			}
			user.state.name++;
			pushAll(phase.tag, 66, 66, phase);
			phase.flags = new boolean[phase.primary.length];
			phase.announceSkill();
			break;
		}
		case 80: // 决斗: the record of the duel (host: InvokeOp2.enterLoop)
			new DuelAction(d, off).apply(false);
			break;
		case 81: // 决斗 not answered with a 杀: {seat}
			if (q.peekState() == 46 || q.peekState() == 47) {
				DuelAction duel = (DuelAction) q.peekCard();
				duel.reserved = 1;
				byte holder = duel.slot == duel.typeId ? duel.mode7 : duel.typeId;
				if (!BattleActions.getPlayerAt(duel.slot).interceptDamage(holder, 1, (byte) 1, duel.trailer,
						new int[] { duel.index2 })) {
					duel.calculateDamage();
				}
			}
			break;
		case 33: // 贯石斧: {seat, target, count, cards} discarded to hit anyway
		case 34: // or not used
			if (q.peekState() == 57) {
				game.action.WeaponDiscardAction axe = (game.action.WeaponDiscardAction) q.topCard();
				if (p.id == 33) {
					axe.readFrom(d, off);
				}
				axe.discardWeapon();
			}
			break;
		case 38: // 麒麟弓: {seat, target, horse} discarded
		case 40: // or not used
			if (q.peekState() == 55) {
				game.action.QilinBowEffect bow = (game.action.QilinBowEffect) q.popToState(55);
				if (p.id == 38) {
					bow.read(d, off);
				}
				bow.startJudge();
			}
			break;
		case 41: // 寒冰剑: {seat, target, count, cards} discarded instead of the damage
		case 43: // or not used
			if (q.peekState() == 63) {
				game.action.IceSwordAction sword = (game.action.IceSwordAction) q.popToState(63);
				if (p.id == 41) {
					sword.readFrom(d, off);
				}
				sword.discardIceSword();
			}
			break;
		case 45: // 奸雄 used: the cards that did the damage are taken
		case 46: // or not
			if (q.peekState() == 105) {
				game.action.DrawAction2 take = (game.action.DrawAction2) q.popToState(105);
				take.resolve(q.peekState(), p.id == 45);
			}
			break;
		case 50: // 反馈 used: {seat, source, card} taken from the source
		case 51: // or not
			if (q.peekState() == 110) {
				ResponseAction2 feedback = (ResponseAction2) q.popToState(110);
				if (p.id == 50) {
					feedback.readFrom(d, off);
				}
				feedback.onResponse(q.peekState(), p.id == 50);
			}
			break;
		case 76: { // 借刀杀人: {user, card, owner, victim} (host: StoreOp2 at 51)
			game.action.BorrowBladeAction borrow = new game.action.BorrowBladeAction(d, off);
			BattleActions.getPlayerAt(borrow.kind).hasCard(borrow.size);
			pushAll(borrow.kind, 51, 53, borrow);
			BattleActions.getPlayerAt(borrow.left).state.pending = false;
			if (!triggerSkillEffect(borrow.kind, borrow.left, (byte) 8, new int[] { borrow.size })) {
				borrow.onResolve();
			}
			break;
		}
		case 79: // 借刀杀人: the owner gives its weapon up
			if (q.peekState() >= 51 && q.peekState() <= 53) {
				game.action.BorrowBladeAction borrow = (game.action.BorrowBladeAction) q.peekCard();
				Player owner = BattleActions.getPlayerAt(borrow.left);
				int weapon = owner.slotFIndex;
				owner.removeEquipment(weapon);
				BattleActions.getPlayerAt(borrow.kind).onIndexChanged(weapon);
				borrow.calculateDamage();
			}
			break;
		case 159: // 雌雄双剑 used: the target discards a card or the attacker draws one
		case 160: // or not (host: RelJump.generate)
			if (q.peekState() == 164) {
				game.action.ActionTarget swords = (game.action.ActionTarget) q.popToState(164);
				GameState.popupAd.summaryPanel.setVisible(false);
				Player source = BattleActions.getPlayerAt(swords.tag);
				Player target = BattleActions.getPlayerAt(swords.code);
				if (p.id == 160) {
					((CardAttackAction) q.peekCard()).tryFeatherFanSkill(source, target);
				} else if (target.linkSet.size > 0) {
					q.pushStateCard(62, new game.action.ByteAction(swords.tag, swords.code));
					target.beginTurn();
					if (GameState.session.kind == target.kind && !this.autoPlay) {
						GameState.popupAd.statusList.clearCards();
						GameState.popupAd.statusList.addCards(target.buildNodes(false, false, false, false));
						GameState.popupAd.statusList.setInfo("【雌雄双剑】：弃一张手牌，或令对方摸一张牌", true, 1, 0);
					}
				}
				// the outcome comes with message 98
			}
			break;
		case 98: { // 雌雄双剑: {attacker, target, card discarded or -1, card drawn or -1}
			game.action.ByteAction outcome = new game.action.ByteAction(d, off);
			if (q.peekState() == 62) {
				q.popToState(62);
			}
			GameState.popupAd.statusList.setVisible(false);
			Player source = BattleActions.getPlayerAt(outcome.kind);
			Player target = BattleActions.getPlayerAt(outcome.group);
			if (outcome.row != 255) {
				target.hasCard(outcome.row);
			} else {
				source.onIndexChanged(outcome.column);
			}
			if (q.peekState() == 15 || q.peekState() == 17 || q.peekState() == 18) {
				((CardAttackAction) q.peekCard()).tryFeatherFanSkill(source, target);
			}
			break;
		}
		case 31: // the judgement card changed (鬼才/鬼道): the record with the new card
		case 32: // or left as it is
			if (q.peekState() == 106) {
				game.action.CardJudgeAction change = (game.action.CardJudgeAction) q.popToState(106);
				if (p.id == 31) {
					change.readFrom(d, off);
				} else {
					change.state = 2;
				}
				change.resolveJudge();
			}
			break;
		case 63: { // 无懈可击 played by {seat, card}: a new round is asked about it (host 63)
			if (q.peekState() == 136) {
				NegationTrick round = (NegationTrick) q.peekCard();
				byte seat = d[off];
				int card = d[off + 1] & 0xFF;
				BattleActions.getPlayerAt(seat).hasCard(card);
				round.first = seat;
				round.count++;
				byte[] seats = BattleAi.getFlaggedIndices(seat, GameState.players);
				if (seats != null) {
					round.init(seats, seat, new int[] { card });
					round.execute();
				} else {
					round.finishChain();
				}
			}
			break;
		}
		case 64: // 无懈可击 declined by the seat asked
			if (q.peekState() == 136) {
				((NegationTrick) q.peekCard()).next();
			}
			break;
		case 89: { // 乐不思蜀 judged: {seat, card, judgement card, result, mode} (host ArrayOp.toggle)
			if (q.peekState() == 41) {
				game.action.JudgeAction judge = (game.action.JudgeAction) q.peekCard();
				judge.index4 = d[off + 2] & 0xFF;
				judge.padding = d[off + 3];
				judge.mode = d[off + 4];
				byte changer = BattleAi.findTargetIndex(judge.typeId, -1, 0, GameState.players);
				if (changer >= 0) {
					BattleActions.getPlayerAt(changer).showJudgement(judge.typeId, judge.index4, (byte) 0, (byte) -1);
				} else {
					judge.execute();
				}
			}
			break;
		}
		case 90: { // 闪电 judged: {seat, target, card, judgement card, step, mode, level}
			if (q.peekState() == 42) {
				game.action.LightningJudge hit = (game.action.LightningJudge) q.peekCard();
				hit.offset = d[off + 3] & 0xFF;
				hit.step = d[off + 4];
				hit.mode = d[off + 5];
				hit.judgeLightning();
			}
			break;
		}
		case 145: { // 兵粮寸断 judged: {seat, card, judgement card, result, tier}
			if (q.peekState() == 143) {
				game.action.JudgeEffect judge = (game.action.JudgeEffect) q.peekCard();
				judge.total = d[off + 2] & 0xFF;
				judge.bonus = d[off + 3];
				judge.tier = d[off + 4];
				byte changer = BattleAi.findTargetIndex(judge.kind, -1, 6, GameState.players);
				if (changer >= 0) {
					BattleActions.getPlayerAt(changer).showJudgement(judge.kind, judge.total, (byte) 6, (byte) -1);
				} else {
					judge.resolveJudge();
				}
			}
			break;
		}
		case 216: // the seat asked takes the judgement card: {seat, card, flag}, to the lord
		case 217: // or lets it go
			if (q.peekState() == 216) {
				q.popToState(216);
				if (p.id == 216) {
					BattleActions.getPlayerAt(BattleActions.findFirstOwnedIndex(GameState.players))
							.onIndexChanged(d[off + 1] & 0xFF);
				}
				PendingDispatcher.dispatchPending();
			}
			break;
		case 138: { // cards drawn: {seat, cards}
			GainTokensAction draw = new GainTokensAction(d, off);
			draw.onResolve();
			break;
		}
		case 140: // 观星: the cards from the deck, {seat, cards} (host: ReturnOp at 140)
			if (q.peekState() == 139) {
				q.popToState(139);
				GameState.popupAd.summaryPanel.setVisible(false);
				DiscardAction look = new DiscardAction(d, off);
				q.pushStateCard(140, look);
				turnPlayer().beginTurn();
				if (turnPlayer() == this && !this.autoPlay) {
					this.answerWith(142, look); // there is no board to reorder them: they go back as dealt
				}
			}
			break;
		case 141: // 观星 not used
		case 142: // 观星's order, {seat, top, bottom}: the turn goes on
			if (q.peekState() == (p.id == 141 ? 139 : 140)) {
				q.popToState(q.peekState());
				GameState.popupAd.summaryPanel.setVisible(false);
				turnPlayer().playTurnAction(true);
			}
			break;
		case 168: { // mode 1: the run's board
			game.action.ListAction board = new game.action.ListAction(d, off);
			if (GameState.gameInfo == null) {
				GameState.gameInfo = new app.slots.Settings();
			}
			GameState.gameInfo.init(board.name);
			GameState.gameInfo.configure(board.listA, board.listB, board.listC, board.listD);
			// The host waits (172) for the route: the opponents are picked on the board.
			q.pushState(172);
			GameState.popupAd.itemPanel.bind(GameState.gameInfo);
			GameState.popupAd.itemPanel.show();
			break;
		}
		case 170: { // mode 1: the opponents' generals, {count, (seat, general)...}; the seat at 0 is
			// cleared for its own (host: handleMessage170)
			for (int i = 1; i < GameState.players.length; i++) {
				GameState.players[i].clearSlots();
			}
			GameState.players[0].clearSlots();
			for (int i = off + 1; i + 1 < d.length; i += 2) {
				this.takeGeneral(d[i], d[i + 1]);
			}
			GameState.gameInfo.pick = -1;
			if (q.peekState() == 172) {
				q.popToState(172);
			}
			GameState.popupAd.itemPanel.hide();
			break;
		}
		case 177: { // a tactic card used
			SkillEffect tactic = new SkillEffect(d, off);
			GameState.popupAd.showMessage(BattleActions.getPlayerAt(tactic.tag).script.name + "使用奇策卡【"
					+ GameState.generals[tactic.value].cardName + "】", -1);
			this.applyTactic(tactic);
			break;
		}
		case 25: { // 洛神 judged: {seat, card}; a black card joins the hand (host: IfMergeRef)
			if (q.peekState() == 134) {
				game.action.MoveAction judged = new game.action.MoveAction(d, off);
				byte changer = BattleAi.findTargetIndex(judged.typeId, -1, 4, GameState.players);
				if (changer >= 0) {
					q.pushStateCard(134, judged);
					BattleActions.getPlayerAt(changer).showJudgement(judged.typeId, judged.index, (byte) 4, (byte) -1);
				} else {
					judged.onAccept();
				}
			}
			break;
		}
		case 102: { // 离间: a card discarded, one seat duels another {user, first, second, card} (host: GotoOp at 131)
			game.action.TimedAction sow = new game.action.TimedAction(d, off);
			BattleActions.getPlayerAt(sow.typeId).hasCard(sow.index3);
			pushAll(sow.typeId, 131, 131, sow); // DuelAction.finish takes it off every seat's stack
			new DuelAction(sow.primary, sow.secondary, sow.secondary, sow.index3,
					BattleAi.getAbilityCode(BattleActions.getPlayerAt(sow.primary))).apply(true);
			break;
		}
		case 86: { // 反间: {user, target}; the target names a suit (host: CondJumpOp at 86, 88)
			game.action.SkillAction3 trick = new game.action.SkillAction3((byte) -1);
			trick.readFrom(d, off);
			BattleActions.getPlayerAt(trick.typeA).state.energy++;
			pushAll(trick.typeA, 86, 86, trick); // finishRound takes it off every seat's stack
			q.pushStateCard(88, trick);
			if (trick.typeB == this.kind && !this.autoPlay) {
				GameState.popupAd.buffPanel.show();
			}
			break;
		}
		case 112: // 反间: the suit named; the target draws a card of the user's hand (host: 89)
			if (q.peekState() == 88) {
				game.action.SkillAction3 trick = (game.action.SkillAction3) q.popToState(88);
				trick.slot = d[off];
				q.pushStateCard(89, trick);
				if (trick.typeB == this.kind && !this.autoPlay) {
					GameState.popupAd.statusList.clearCards();
					GameState.popupAd.statusList.addCards(BattleActions.getPlayerAt(trick.typeA).buildNodes(false, false, false, false));
					GameState.popupAd.statusList.setInfo(null, false, 1, 0);
				}
			}
			break;
		case 114: // 反间: the card drawn goes to the target, which another suit hurts (host: setOperandIndex)
			if (q.peekState() == 89) {
				game.action.SkillAction3 trick = (game.action.SkillAction3) q.popToState(89);
				trick.count = d[off] & 0xFF;
				GameState.popupAd.statusList.setVisible(false);
				BattleActions.getPlayerAt(trick.typeA).removeCards(new int[] { trick.count });
				BattleActions.getPlayerAt(trick.typeB).onIndexChanged(trick.count);
				if (trick.slot == GameState.cards[trick.count].suit) {
					trick.finishRound();
				} else {
					trick.prepareAction();
				}
			}
			break;
		case 121: { // 刚烈 judged: {seat, result, card, source} (host: ValueOp at 114)
			if (q.peekState() == 113) {
				game.action.TurnHandler retaliation = (game.action.TurnHandler) q.popToState(113);
				retaliation.readFrom(d, off);
				pushAll(retaliation.kind, 114, 114, retaliation); // endTurn takes it off every seat's stack
				byte changer = BattleAi.findTargetIndex(retaliation.kind, -1, 5, GameState.players);
				if (changer >= 0) {
					q.pushStateCard(114, retaliation); // for CardJudgeAction, as on the host
					BattleActions.getPlayerAt(changer).showJudgement(retaliation.kind, retaliation.limit, (byte) 5, (byte) -1);
				} else {
					retaliation.startPlay();
				}
			}
			break;
		}
		case 123: // 刚烈: the source discards two cards {seat, result, card, source, 0, 2, cards}
		case 124: // or takes the damage
			if (q.peekState() == 115) {
				game.action.TurnHandler retaliation = (game.action.TurnHandler) q.popToState(115);
				GameState.popupAd.statusList.setVisible(false);
				if (p.id == 124) {
					retaliation.askDiscard();
				} else {
					retaliation.readFrom(d, off);
					BattleActions.getPlayerAt(retaliation.group).removeCards(retaliation.values);
					retaliation.endTurn();
				}
			}
			break;
		case 122: // 刚烈 not used: the interrupted action goes on (host: ValueOp at 113)
			if (q.peekState() == 113) {
				game.action.TurnHandler retaliation = (game.action.TurnHandler) q.popToState(113);
				retaliation.dispatchByCard(q.peekState());
			}
			break;
		case 107: { // 苦肉: the seat loses a point and draws two, {seat, count, cards} (host: NewOp at 80)
			game.action.GainTokensAction pain = new game.action.GainTokensAction(d, off);
			Player seat = BattleActions.getPlayerAt(pain.typeId);
			q.pushStateCard(80, pain);
			seat.takeDamage(1, (byte) 1, false, false);
			if (seat.depth <= 0) {
				seat.callForHelp(seat.kind);
			} else {
				pain.onResolve();
			}
			break;
		}
		case 133: { // 闭月 (skill 39): the seat ending its turn draws a card (host advanceTurn)
			game.action.PlainAction draw = new game.action.PlainAction(d, off);
			BattleActions.getPlayerAt(draw.value0).onIndexChanged(draw.value1);
			break;
		}
		case 23: { // 闪电 placed by the seat in turn
			game.action.SkillAction2 e = new game.action.SkillAction2(d, off);
			BattleActions.getPlayerAt(e.tag).placeJudgement(e.value, 1);
			break;
		}
		case 103: { // 仁德: cards given; the giver heals once when the count reaches two
			game.action.Skill gift = new game.action.Skill(d, off);
			Player giver = BattleActions.getPlayerAt(gift.tag);
			giver.removeCards(gift.slots);
			BattleActions.getPlayerAt(gift.code).applyIndices(gift.slots);
			boolean below = giver.state.frame < 2;
			giver.state.frame += gift.slots.length;
			if (below && giver.state.frame >= 2 && giver.depth < giver.scriptOffset) {
				giver.gainStrength(GameState.gameMode == 2 ? 100 : 1, true);
			}
			break;
		}
		case 106: { // 制衡: cards discarded and as many drawn
			game.action.DataEffect swap = new game.action.DataEffect(d, off);
			Player user = BattleActions.getPlayerAt(swap.kind);
			user.removeCards(swap.firstList);
			user.applyIndices(swap.secondList);
			user.state.rage++;
			break;
		}
		case 110: { // 结姻: two cards discarded, both seats heal
			game.action.PlayAction pair = new game.action.PlayAction(d, off);
			Player user = BattleActions.getPlayerAt(pair.typeId);
			int heal = GameState.gameMode == 2 ? 100 : 1;
			user.removeCards(pair.values2);
			user.gainStrength(heal, true);
			BattleActions.getPlayerAt(pair.subType4).gainStrength(heal, true);
			user.state.mana++;
			break;
		}
		case 131: { // 青囊: a card discarded, the target heals
			game.action.ActiveSkill cure = new game.action.ActiveSkill(d, off);
			Player user = BattleActions.getPlayerAt(cure.tag);
			user.removeCards(new int[] { cure.value });
			BattleActions.getPlayerAt(cure.code).gainStrength(GameState.gameMode == 2 ? 100 : 1, true);
			user.state.lifeCounter++;
			break;
		}
		case 185: { // 黄天: a card given to the lord
			game.action.TrickAction give = new game.action.TrickAction(d, off);
			Player giver = BattleActions.getPlayerAt(give.kind);
			giver.removeCards(new int[] { give.value });
			BattleActions.getPlayerAt(give.mode2).onIndexChanged(give.value);
			giver.state.shield++;
			break;
		}
		case 27: // 裸衣 chosen
			BattleActions.getPlayerAt(d[off]).state.hasChanged = true;
			// fall through: the draw follows either way (message 13)
		case 28: // 裸衣 not chosen
			if (q.peekState() == 123) {
				q.popToState(123);
			}
			break;
		case 29: // 突袭: {seat, seats, cards taken} (host: NopRule at 118)
			if (q.peekState() == 118) {
				new game.action.AmbushAction(d, off).launchAmbush();
			}
			break;
		case 194: { // 涅槃 (dying): {seat, cards drawn}; its cards go, three drawn, health 3 (300 in mode 2), the rescue over (host: handleMessage194)
			game.action.CardEffect restart = new game.action.CardEffect(d, off);
			Player seat = BattleActions.getPlayerAt(restart.tag);
			seat.removeCards(seat.collectIndices(true, true));
			seat.state.isDirty = seat.state.marked;
			seat.state.marked = false;
			seat.applyIndices(restart.slots);
			seat.gainStrength((GameState.gameMode == 2 ? 300 : 3) - seat.depth, true);
			seat.state.isFrozen = true;
			if (q.peekState() == 12) {
				this.rescued(5);
			}
			break;
		}
		case 189: // 夜袭's target answered (host: CompareRule.emitCompare)
		case 191: // or 夜袭 not used (host: handleMessage191): the next turn follows
			if (q.peekState() == 188) {
				q.popToState(188);
			}
			break;
		case 190: { // 夜袭 used: {seat, target, card discarded} (host: CompareRule at 188)
			game.action.StackAction raid = new game.action.StackAction(d, off);
			Player raider = BattleActions.getPlayerAt(raid.value0);
			raider.removeCards(new int[] { raid.value2 });
			raider.canAct = false;
			GameState.popupAd.showMessage(raider.script.name + "发动技能【夜袭】", -1);
			if (raid.value1 == this.kind && !this.autoPlay) {
				// the host waits for the target at 191 and reads nothing of its answer but the seat
				this.sendCommand(189, this.kind);
			}
			break;
		}
		case 196: { // 英魂 used: the record with the cards drawn (host: RegisterStore at 194, then 195)
			if (q.peekState() != 194) {
				break;
			}
			game.action.CountedEffect soul = (game.action.CountedEffect) q.peekCard();
			soul.readFrom(d, off);
			BattleActions.getPlayerAt(soul.kind).applyIndices(soul.listA);
			if (soul.kind == this.kind && !this.autoPlay) {
				// The host asks the user again (196) for the cards of its own it names (198), and
				// reads them as the computer's TailSelector sends them. There is no board for
				// them: the seat names its last cards, one in mode 1, else up to X.
				game.card.CardInfo[] own = this.buildNodes(true, true, false, true);
				int n = soul.flagB == 1 ? 1 : Math.min(soul.level, own.length);
				soul.listA = new int[Math.min(n, own.length)];
				for (int i = 0; i < soul.listA.length; i++) {
					soul.listA[i] = own[own.length - soul.listA.length + i].value;
				}
				this.answerWith(198, soul);
			}
			break;
		}
		case 197: // 英魂 not used
		case 198: // or done (host: RegisterStore.execute): the turn goes on to its judgements
			if (q.peekState() == 194) {
				game.action.CountedEffect soul = (game.action.CountedEffect) q.popToState(194);
				if (p.id == 198) {
					soul.readFrom(d, off);
					BattleActions.getPlayerAt(soul.flagA).removeCards(soul.listB);
				}
				GameState.popupAd.summaryPanel.setVisible(false);
				turnPlayer().playTurnAction(true);
			}
			break;
		case 254: // 节命 used: {seat, count, seats, cards each drew} (host: StackOp at 248)
		case 255: // or not: the interrupted action goes on either way
			if (q.peekState() == 248) {
				game.action.ResponseAction fate = (game.action.ResponseAction) q.popToState(248);
				if (p.id == 254) {
					fate.readFrom(d, off);
					for (int i = 0; fate.extra != null && fate.groups != null && i < fate.extra.length; i++) {
						BattleActions.getPlayerAt(fate.extra[i]).applyIndices(fate.groups[i]);
					}
				}
				fate.onResolve();
			}
			break;
		case 271: // 据守 used: {seat, count, cards drawn} (host: ToggleRule at 266); the next turn follows
		case 272: // or not
			if (q.peekState() == 266 && q.peekCard() instanceof game.action.GainCardSkill) {
				game.action.GainCardSkill hold = (game.action.GainCardSkill) q.peekCard();
				if (p.id == 271) {
					hold.ids = new int[d[off + 1]];
					for (int i = 0; i < hold.ids.length; i++) {
						hold.ids[i] = d[off + 2 + i] & 0xFF;
					}
				}
				hold.confirmGain(p.id == 271);
			}
			break;
		case 265: // 再起 used: {seat, n, cards drawn}; a heart heals instead, then the play step (host: handleMessage265)
			if (q.peekState() == 259) {
				Player seat = BattleActions.getPlayerAt(d[off]);
				for (int i = 0; i < d[off + 1]; i++) {
					int card = d[off + 2 + i] & 0xFF;
					if (BattleAi.getAllegiance(GameState.cards[card], seat) == 2) {
						seat.gainStrength(1, true);
					} else {
						seat.onIndexChanged(card);
					}
				}
				q.popToState(259);
				handleTurnState();
			}
			break;
		case 266: // 再起 not used: the draw comes with message 13 (host: ReturnCall.finishCall)
			if (q.peekState() == 259) {
				q.popToState(259);
			}
			break;
		case 237: // 修罗 used: {seat, judgement (0 闪电, 1 乐不思蜀, 2 兵粮寸断), card of its suit} (host: handleMessage237)
		case 238: // or not: the next judgement card is offered (host: IncRule.applyInc)
			if (q.peekState() == 226) {
				game.action.SimpleEffect ask = (game.action.SimpleEffect) q.peekCard();
				Player seat = BattleActions.getPlayerAt(ask.value0);
				if (p.id == 237) {
					ask.parseFrom(d, off);
					int judged = ask.value1 == 0 ? seat.slotBIndex : ask.value1 == 1 ? seat.slotAIndex : seat.slotGIndex;
					seat.removeCards(new int[] { judged, ask.value2 });
				}
				ask.value1++;
				offerXiuluo(seat);
			}
			break;
		case 30: // 突袭 not used: the draw follows (message 13)
			if (q.peekState() == 118) {
				q.popToState(118);
			}
			break;
		case 116: { // an empty hand draws a card: {seat, card} (host: sendRecruit)
			game.action.ItemAction draw = new game.action.ItemAction(d, off);
			BattleActions.getPlayerAt(draw.kind).onIndexChanged(draw.count2);
			break;
		}
		case 117: { // two cards drawn: {seat, cards} (host: sendAssignRole)
			game.action.ChoiceRoot draw = new game.action.ChoiceRoot(d, off);
			BattleActions.getPlayerAt(draw.value0).applyIndices(draw.payload);
			break;
		}
		case 161: // 青龙刀: the 杀 follows the dodge, {the 杀} (host: handleMessage161)
			if (q.peekState() == 165) {
				((game.action.BladeKillEffect) q.popToState(165)).applyKill(new CardAttackAction(d, off));
			}
			break;
		case 162: // 青龙刀 not used: the 杀 ends
			if (q.peekState() == 165) {
				q.popToState(165);
				((CardAttackAction) q.peekCard()).endAttackSequence();
			}
			break;
		case 149: { // a card recast in the play step: {seat, card, card drawn} (host: LoopCounter)
			game.action.PacketAction recast = new game.action.PacketAction(d, off);
			Player user = BattleActions.getPlayerAt(recast.kind);
			user.hasCard(recast.level);
			user.onIndexChanged(recast.count);
			handleTurnState();
			break;
		}
		case 171: // mode 1: the own general picked on LoadoutScene, {general} (host: handleMessage171)
			if (q.peekState() == 174) {
				// a new round: the opening follows
				q.popToState(174);
				takeOwnGeneral(d[off] & 0xFF, true);
				this.startOpening();
			} else if (q.peekState() == 173) {
				// the own general fell: the next one stands up and the interrupted action goes on
				q.popToState(173);
				takeOwnGeneral(d[off] & 0xFF, false);
				((DyingAction) q.peekCard()).fireDamage();
			} else { // swapped in the play step (host state 4)
				takeOwnGeneral(d[off] & 0xFF, false);
			}
			break;
		case 226: { // 驰援: {seat, general} swapped in the play step, health kept within the new maximum (host: handleMessage226)
			Player seat = BattleActions.getPlayerAt(d[off]);
			int mode = GameState.gameMode;
			if (mode == 1 && GameState.gameInfo.pick < 0) {
				GameState.gameInfo.pick = seat.script.generalId;
				GameState.gameInfo.addGeneral(GameState.gameInfo.pick, seat.depth);
			}
			if (mode <= 2) {
				seat.script = GameState.tactics[d[off + 1]];
			}
			if (mode < 2) {
				seat.scriptOffset = seat.script.maxHp + (mode == 0 && seat.ownerIndex == 0 && GameState.players.length >= 5 ? 1 : 0);
			}
			if (seat.depth > seat.scriptOffset) {
				seat.depth = seat.scriptOffset;
			}
			break;
		}
		case 240: // mode 3: the deck rebuilt twice or three times: a draw ends the match (host: sendFrame)
			this.won = false;
			this.startGameMode();
			break;
		case 26: // 洛神 not used: the judgements follow (host: sendHold)
			if (q.peekState() == 134) {
				q.popToState(134);
				GameState.popupAd.summaryPanel.setVisible(false);
				turnPlayer().playTurnAction(true);
			}
			break;
		case 235: { // mode 3: the turn of a seat out of play (host: ReturnBranch): {seat, mode, card}
			Player seat = BattleActions.getPlayerAt(d[off]);
			if (q.peekState() == 224) {
				q.popToState(224);
				GameState.popupAd.summaryPanel.setVisible(false);
			}
			if (d[off + 1] == 2) {
				seat.isDisabled = false;
			} else if (d[off + 1] == 0) {
				seat.onIndexChanged(d[off + 2] & 0xFF);
			} else {
				seat.gainStrength(1, true);
			}
			break;
		}
		case 242: // 重整: the seat asked draws the card, {card} (host: LoadLocalOp), or not
		case 243:
			if (q.peekState() == 230) {
				DrawAction4 regroup = (DrawAction4) q.peekCard();
				GameState.popupAd.summaryPanel.setVisible(false);
				if (p.id == 242) {
					BattleActions.getPlayerAt(regroup.kind).onIndexChanged(d[off] & 0xFF);
				}
				regroup.drawNext();
			}
			break;
		case 230: // mode 3: a turned-over seat is turned back and passed over
			BattleActions.getPlayerAt(d[off]).state.marked = false;
			break;
		case 232: // mode 3: {seat, 1} had its turn this round, {seat, 0} a new round
			BattleActions.getPlayerAt(d[off]).state.skipped = d[off + 1] == 1;
			break;
		default:
			break;
		}
	}

	/**
	 * The host's handling of a tactic card (handleMessage177) on this side: the use is counted
	 * (BattleUnitState.isBelowLimit) and the card's effect is applied. The local seat's use was
	 * counted by BattlePanel.playCard when it was sent, so only the other seats' uses are counted here.
	 */
	private void applyTactic(SkillEffect tactic) {
		Player user = BattleActions.getPlayerAt(tactic.tag);
		byte[] payload = tactic.payload;
		switch (((game.card.TacticCard) GameState.generals[tactic.value]).cardId) {
		case 0:
		case 6: // 木牛: two cards drawn
			if (user != GameState.session) user.state.healthBonus++;
			for (int i = 0; payload != null && i < payload.length; i++) {
				user.onIndexChanged(payload[i] & 0xFF);
			}
			break;
		case 1:
		case 7: // 流马: hand limit +1
			if (user != GameState.session) user.state.attackBonus++;
			user.state.speedBonus++;
			break;
		case 2:
		case 8: // 禁术: full health
			if (user != GameState.session) user.state.defenseBonus++;
			user.depth = user.scriptOffset;
			break;
		case 3:
		case 9: // 三思: {count, removed cards, count, new cards}
			if (user != GameState.session) user.state.luckBonus++;
			if (payload != null && payload.length > 0) {
				int n = payload[0] & 0xFF;
				int[] removed = new int[n];
				for (int i = 0; i < n; i++) {
					removed[i] = payload[1 + i] & 0xFF;
				}
				user.removeCards(removed);
				int m = payload[n + 1] & 0xFF;
				for (int i = 0; i < m; i++) {
					user.onIndexChanged(payload[n + 2 + i] & 0xFF);
				}
			}
			break;
		case 4:
		case 10: // 狂暴
			if (user != GameState.session) user.state.evadeBonus++;
			break;
		case 5:
		case 11: // 脱兔
			if (user != GameState.session) user.state.accuracyBonus++;
			break;
		case 12:
		case 13: // 还魂
			if (user != GameState.session) user.state.critBonus++;
			break;
		case 14:
			if (user != GameState.session) user.state.magicBonus++;
			break;
		case 15:
			if (user != GameState.session) user.state.resistBonus++;
			break;
		default:
			break;
		}
	}

	/** A seat gets its general: its health and maximum health follow the general. */
	private void takeGeneral(int seat, int generalId) {
		Player p = BattleActions.getPlayerAt(seat);
		if (p == null) {
			return;
		}
		General general = GameState.tactics[generalId];
		p.script = general;
		int hp = general.maxHp;
		if (p.ownerIndex == 0 && GameState.players.length >= 5) {
			hp++;
		}
		if (GameState.gameMode == 2) {
			hp *= 100;
		}
		p.scriptOffset = hp;
		p.depth = hp;
		if (p == this) {
			this.selectingGeneral = false;
		}
	}
}
