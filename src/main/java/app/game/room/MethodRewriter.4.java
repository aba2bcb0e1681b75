package app.game.room;

import game.card.JixianCard;
import app.game.GameState;
import app.flow.ops.Attack;
import vm.ops.CallChain;
import app.flow.ops.CardPlay;
import app.flow.ops.ChallengeAction;
import app.flow.ops.DrawChoice;
import app.flow.ops.DrawOffer;
import app.flow.ops.ExchangeAction;
import vm.ops.FieldOp;
import vm.ops.FlagRule;
import vm.ops.JumpState;
import app.flow.ops.Offer;
import app.flow.ops.RandomEvent;
import app.flow.ops.RefillAction;
import vm.ops.RegisterStore;
import app.flow.ops.RestartAction;
import vm.ops.ReturnBranch;
import vm.ops.ReturnCall;
import app.flow.ops.Selection;
import app.flow.ops.StealAction;
import app.flow.ops.Trade;
import app.flow.ops.Trick;
import app.frame.TurnState;
import app.slots.BattleUnit;
import app.game.Board;
import app.game.Judge;
import app.slots.Options;
import app.slots.SlotAllocator;
import app.codegen.Conflicts;
import app.net.ByteArrayPacket;
import app.net.Packet;
import app.net.card.CardInfo;
import app.net.card.CardList;
import app.state.StateStack;
import app.util.Event;
import app.util.GameUtils;
import app.util.TickListener;
import com.rentenix.bluetooth.BluetoothListener;
import com.rentenix.bluetooth.ConnectorCallback;

/**
 * Room controller: holds the seats and the turn state and handles the
 * actions that players send during a game.
 */
public final class MethodRewriter implements BluetoothListener,
		ConnectorCallback, TickListener {

	public int activeCount;

	public int pendingCount;

	/** The sides seated in the room, indexed by seat. */
	public Side[] slots;

	/** The side whose turn it is. */
	public Side currentSlot;

	/** The local seat. */
	public byte defaultSlot;

	/** Turn sequence number sent with every packet. */
	public byte baseOffset;

	public MessageThread frameSink;

	/** The game mode. */
	public int mode;

	public Board board;

	public int depth;

	public boolean finished;

	public boolean active2;

	private long deadline;

	private long endTime;

	private boolean blocked;

	public int computerCount = 0;

	public final Rules rules = new Rules();

	public final SlotAllocator bitReader = new SlotAllocator();

	/** Stack of pending action states and their data. */
	public final StateStack actionQueue = new StateStack();

	public final boolean[] seatFlags = new boolean[6];

	public final boolean[] active = new boolean[8];

	/** The participants in the room. */
	public final CardList computers = new CardList();

	public final Conflicts annotator = new Conflicts(this);

	public Options liveness = new Options();

	/**
	 * Removes the participant in the seat named by the packet and forwards
	 * the packet.
	 */
	private void removeParticipant(ByteArrayPacket packet) {
		int index = 0;
		byte seat = packet.payload[0];
		CardList participants = this.computers;
		int size = participants.cards.size();
		CardInfo entry;
		while (true) {
			if (index >= size) {
				entry = null;
				break;
			}
			entry = (CardInfo)participants.cards.elementAt(index);
			if (entry.seat == seat) {
				participants.cards.removeElementAt(index);
				break;
			}
			index++;
		}
		if (entry != null) {
			if (entry.pending) {
				this.pendingCount--;
			}
			if (!entry.human) {
				this.computerCount--;
			}
			this.activeCount--;
			this.active[seat - 1] = true;
			MessageThread.forward(packet);
		}
	}

	/**
	 * Replaces the hand of a side with newly drawn cards, at most three times.
	 */
	private void assignSide(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 175) {
			byte seat = packet.data[packet.offset++];
			if (seat < 0 || seat >= this.slots.length) {
				MessageThread.sendToNamed(this, sender);
				return;
			}
			Side side = this.slots[seat];
			if (side.uses < 3) {
				side.uses++;
				int count = side.cardIds.size;
				int[] oldCards = side.takeFlags();
				int[] newCards = drawCards(count);
				side.applyIndices(newCards);
				this.bitReader.cancelReleaseAll(oldCards);
				byte[] data = new byte[newCards.length + 1];
				data[0] = seat;
				for (int i = 0; i < newCards.length; i++) {
					data[i + 1] = (byte)newCards[i];
				}
				MessageThread.broadcastData(new Packet(228, this.baseOffset, data));
				return;
			}
			MessageThread.sendToNamed(this, sender);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void sendToPlayer(String sender, boolean flag) {
		switch (this.actionQueue.peekState()) {
		case 170:
			{
				FlagRule rule = (FlagRule)this.actionQueue.popToState(170);
				rule.flag = flag;
				rule.finish(this);
				break;
			}
		default:
			MessageThread.sendToNamed(this, sender);
			break;
		}
	}

	/**
	 * Makes the current side discard the cards above its hand limit and
	 * broadcasts the result with the given packet type.
	 */
	private final void discardExcess(int type) {
		int limit = Judge.handLimit(this.currentSlot, this.slots, this.mode);
		int excess = this.currentSlot.cardIds.size - limit;
		ReturnCall discard = (ReturnCall)this.actionQueue.peekCard();
		if (excess > 0) {
			int[] cards = new int[excess];
			int last = this.currentSlot.cardIds.size - 1;
			for (int i = 0; i < cards.length; i++) {
				cards[i] = this.currentSlot.cardIds.elementAt(last - i);
			}
			discard.count = cards.length;
			discard.cards = cards;
		} else {
			discard.count = 0;
		}
		MessageThread.broadcastData(new Packet(type, this.baseOffset, discard.toBytes()));
		discard.finish(this);
		afterDiscard();
	}

	private void forwardCardPlay(String sender) {
		if (this.actionQueue.peekState() == 194) {
			resumeDrawChoice();
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void syncPlayerFlags(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 224) {
			ReturnBranch branch = (ReturnBranch)this.actionQueue.popToState(224);
			branch.read(packet.data, packet.offset);
			branch.finish(this);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Assigns the chosen role to a seat; once every seat has chosen, the
	 * roles are broadcast and the game begins.
	 */
	private void assignSlotResult(byte seat, byte role) {
		Side side = this.slots[seat];
		if (side.ready == null) {
			JumpState selection = (JumpState)this.actionQueue.peekCard();
			selection.chosen++;
			side.ready = GameState.roles[role];
			side.gauge = side.maxGauge = side.ready.baseGauge;
			if (selection.chosen >= this.slots.length) {
				Packet packet = new Packet(9, this.baseOffset, (this.computers.cards.size() - 1 << 1) + 3);
				for (byte i = 0; i < this.computers.cards.size() - 1; i++) {
					packet.data[packet.offset++] = selection.seats[i];
					packet.data[packet.offset++] = this.slots[selection.seats[i]].ready.id;
				}
				MessageThread.broadcastData(packet);
				beginGame((Event)null);
				return;
			}
		}
	}

	/**
	 * Adds the general card with the given index; if that changes the
	 * options, every side is marked dirty.
	 */
	private final void markSeatsDirty(int index) {
		if (index >= 0) {
			JixianCard general = (JixianCard)GameState.generals[index];
			this.liveness.add(general);
			if (this.liveness.changed) {
				for (int i = 0; i < this.slots.length; i++) {
					this.slots[i].dirty = true;
				}
				return;
			}
		}
	}

	private void advanceCombatChoice(String sender) {
		if (this.actionQueue.peekState() == 137) {
			Attack attack = (Attack)this.actionQueue.popToState(137);
			attack.started = true;
			this.annotator.record(attack);
			BattleUnit attacker = this.slots[attack.source];
			attack.card = drawCard();
			if (Rules.canAttack(attack.card, attacker)) {
				attack.result = 1;
			} else {
				attack.result = 2;
			}
			if (attacker.hasFlag(31, false)) {
				attack.hitType = 2;
			}
			MessageThread.broadcastData(new Packet(65, this.baseOffset, attack.toBytes()));
			byte blocker = Rules.findBlocker(attack.source, -1, 2, this.slots);
			if (blocker >= 0) {
				this.actionQueue.pushStateCard(137, attack);
				requestResponse(blocker, attack.source, attack.card, (byte)2, (byte)-1);
			} else {
				attack.finish(this);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void executeCommand(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 226) {
			ExchangeAction exchange = (ExchangeAction)this.actionQueue.peekCard();
			exchange.read(packet.data, packet.offset);
			MessageThread.broadcastData(packet);
			Side side = this.slots[exchange.seat];
			int card = -1;
			switch (exchange.stage) {
			case 0:
				card = side.xSlot;
				break;
			case 1:
				card = side.vSlot;
				break;
			case 2:
				card = side.zSlot;
				break;
			default:
				break;
			}
			side.releaseItem(card);
			side.releaseItem(exchange.card);
			this.bitReader.allocate(card);
			this.bitReader.allocate(exchange.card);
			exchange.stage++;
			exchangeNext(side);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Draws the cards a side is missing; cards the judge rates 2 go to the
	 * pile and are made up for afterwards.
	 */
	private void assignSlotData(String sender) {
		if (this.actionQueue.peekState() == 259) {
			RefillAction refill = (RefillAction)this.actionQueue.peekCard();
			Side side = this.slots[refill.seat];
			refill.cards = drawCards(side.maxGauge - side.gauge);
			int count = 0;
			for (int i = 0; i < refill.cards.length; i++) {
				int card = refill.cards[i];
				if (Judge.checkCard(GameState.unitTypes[card], side) == 2) {
					count++;
					this.bitReader.allocate(card);
				} else {
					side.onIndexChanged(card);
				}
			}
			if (count > 0) {
				side.advance(count);
			}
			MessageThread.broadcastData(new Packet(265, this.baseOffset, refill.toBytes()));
			this.actionQueue.popToState(259);
			update();
			return;
		}
		MessageThread.sendToNamed(this, sender);
	}

	private void continueExchange(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 226) {
			((ExchangeAction)this.actionQueue.peekCard()).resume(this, packet);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/** Moves a random card from the victim's hand to the thief's. */
	private void takeRandomCard(String sender) {
		if (this.actionQueue.peekState() == 264) {
			StealAction steal = (StealAction)this.actionQueue.peekCard();
			Side thief = this.slots[steal.thief];
			Side victim = this.slots[steal.victim];
			int index = GameUtils.randomInt(victim.cardIds.size);
			steal.card = victim.cardIds.elementAt(index);
			victim.releaseItem(steal.card);
			thief.onIndexChanged(steal.card);
			MessageThread.broadcastData(new Packet(269, this.baseOffset, steal.toBytes()));
			this.annotator.record(steal);
			steal.finish(this);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void answerChallenge(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 179) {
			ChallengeAction challenge = (ChallengeAction)this.actionQueue.popToState(179);
			challenge.read(packet.data, packet.offset);
			challenge.accepted = true;
			BattleUnit target = this.slots[challenge.target];
			this.actionQueue.pushStateCard(180, challenge);
			challenge.card = drawCard();
			if (Rules.canChallenge(challenge.card, target)) {
				challenge.result = 1;
			} else {
				challenge.result = 2;
			}
			if (target.hasFlag(31, false)) {
				challenge.hitType = 2;
			}
			MessageThread.broadcastData(new Packet(181, this.baseOffset, challenge.toBytes()));
			byte blocker = Rules.findBlocker(challenge.target, -1, 7, this.slots);
			if (blocker >= 0) {
				this.actionQueue.pushStateCard(180, challenge);
				requestResponse(blocker, challenge.target, challenge.card, (byte)7, (byte)-1);
			} else {
				challenge.finish(this);
			}
			this.annotator.record(challenge);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Assigns the role chosen for the local seat and offers roles to the
	 * other seats; AI seats take their first offer at once.
	 */
	private void chooseRole(byte role) {
		Side side = this.slots[this.defaultSlot];
		if (side.ready == null) {
			JumpState selection = (JumpState)this.actionQueue.peekCard();
			selection.role = role;
			selection.chosen++;
			side.ready = GameState.roles[role];
			if (this.slots.length >= 5) {
				side.gauge = side.maxGauge = side.ready.baseGauge + 1;
			} else {
				side.gauge = side.maxGauge = side.ready.baseGauge;
			}
			Packet packet = new Packet(7, this.baseOffset, 4);
			packet.data[packet.offset] = role;
			MessageThread.sendWithData(this, this.defaultSlot, packet);
			selection.offers = this.rules.dealRoles(role, this.computers.cards.size() - 1);
			selection.seats = new byte[this.computers.cards.size() - 1];
			for (byte i = 0; i < this.computers.cards.size(); i++) {
				if (i < this.defaultSlot) {
					selection.seats[i] = i;
				} else if (i > this.defaultSlot) {
					selection.seats[i - 1] = i;
				}
			}
			Packet[] packets = new Packet[2];
			packets[0] = packet;
			for (int i = 0; i < selection.seats.length; i++) {
				packets[1] = new Packet(8, this.baseOffset, 6);
				System.arraycopy(selection.offers[i], 0, packets[1].data, packets[1].offset, 3);
				MessageThread.sendAll(this, selection.seats[i], packets);
			}
			startTimer((int)GameState.config.turnTime);
			for (int i = 0; i < selection.seats.length; i++) {
				Side other = this.slots[selection.seats[i]];
				if (other.ready == null) {
					if (other.isAi) {
						byte offered = selection.offers[i][0];
						assignSlotResult(other.seat, offered);
					} else {
						other.setStateWithSync(8, selection, false);
					}
				}
			}
			return;
		}
	}

	private void cancelChallenge(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 179) {
			MessageThread.broadcastData(packet);
			((ChallengeAction)this.actionQueue.popToState(179)).accepted = false;
			ChallengeAction.finish(this, this.actionQueue.peekState());
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/** Starts the turn of the given seat. */
	private void startTurn(byte seat) {
		if (this.currentSlot != null) {
			this.currentSlot.current = false;
		}
		this.currentSlot = this.slots[seat];
		this.currentSlot.current = true;
		this.currentSlot.unit.reset(false, true, false);
		this.currentSlot.timer.restart();
		MessageThread.broadcastData(new Packet(12, this.baseOffset, new byte[]{seat}));
		this.baseOffset++;
		if (this.mode == 3 && !this.currentSlot.special) {
			this.active2 = this.currentSlot.order == 0;
		}
		if (this.mode == 3 && this.currentSlot.special) {
			Side player = this.currentSlot;
			ReturnBranch branch = new ReturnBranch(player.seat);
			this.actionQueue.pushStateCard(224, branch);
			if (player.gauge + player.cardIds.size >= 6) {
				finishSpecialTurn();
			} else if (player.gauge <= 0) {
				finishSpecialTurn();
			} else if (player.gauge >= player.maxGauge) {
				finishSpecialTurn();
			} else if (player.isAi) {
				finishSpecialTurn();
			} else {
				player.setState(224, branch);
			}
		} else {
			this.actionQueue.pushState(1);
			if (this.liveness.randomEvents) {
				RandomEvent event = new RandomEvent(this.currentSlot.seat);
				if (GameUtils.randomInt(100) < 50) {
					event.kind = 1;
				} else {
					event.kind = 2;
				}
				byte[] data = event.toBytes();
				MessageThread.broadcastData(new Packet(174, this.baseOffset, data));
				this.actionQueue.pushStateCard(177, event);
				Side side = this.slots[event.seat];
				if (event.kind == 1) {
					if (this.mode == 2) {
						event.amount = 200;
					} else {
						event.amount = 2;
					}
					if (side.gauge > event.amount) {
						event.amount = side.applyDamage(event.amount, (byte)1, true);
						if (side.gauge <= 0) {
							onDeath(event.seat, event.seat);
						} else if (!event.apply(this)) {
							event.finish(this);
						}
					} else {
						event.finish(this);
					}
				} else {
					side.gauge = side.maxGauge;
					event.finish(this);
				}
			} else {
				beginTurnPhase();
			}
		}
	}

	/** Moves a card from the current side to another side. */
	private void giveCard(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 4) {
			MessageThread.broadcastData(packet);
			FieldOp give = new FieldOp(packet.data, packet.offset);
			if (this.currentSlot.seat == give.source) {
				Side giver = this.slots[give.source];
				Side receiver = this.slots[give.target];
				giver.unit.numActions++;
				this.annotator.record(give);
				giver.removeCard(give.card);
				receiver.onIndexChanged(give.card);
				update();
			} else {
				MessageThread.rejectSeat(this, give.source);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void confirmDraw(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 216) {
			DrawOffer offer = (DrawOffer)this.actionQueue.popToState(216);
			offer.read(packet.data, packet.offset);
			offer.accepted = true;
			Side side = this.slots[this.defaultSlot];
			offer.card = drawCard();
			side.onIndexChanged(offer.card);
			MessageThread.broadcastData(new Packet(216, this.baseOffset, offer.toBytes()));
			DrawOffer.finish(this);
			this.annotator.record(offer);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void declineDraw(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 216) {
			MessageThread.broadcastData(packet);
			((DrawOffer)this.actionQueue.popToState(216)).accepted = false;
			DrawOffer.finish(this);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void acceptOffer(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 185) {
			MessageThread.broadcastData(packet);
			((Offer)this.actionQueue.popToState(185)).read(packet.data, packet.offset);
			Offer.finish(this, true);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void declineOffer(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 185) {
			MessageThread.broadcastData(packet);
			this.actionQueue.popToState(185);
			Offer.finish(this, false);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void handleDrawChoice(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 194) {
			DrawChoice choice = (DrawChoice)this.actionQueue.popToState(194);
			choice.read(packet.data, packet.offset);
			this.actionQueue.pushStateCard(195, choice);
			Side side = this.slots[choice.target];
			if (choice.type == 1) {
				choice.cards = drawCards(choice.count);
			} else if (choice.type == 2) {
				choice.cards = drawCards(1);
			}
			side.applyIndices(choice.cards);
			MessageThread.broadcastData(new Packet(196, this.baseOffset, choice.toBytes()));
			if (side.isAi) {
				resolveDrawChoice();
			} else {
				side.setState(196, choice);
			}
			this.annotator.record(choice);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void handleCardTransfer(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 188) {
			MessageThread.broadcastData(packet);
			RegisterStore transfer = (RegisterStore)this.actionQueue.popToState(188);
			transfer.read(packet.data, packet.offset);
			this.actionQueue.pushStateCard(191, transfer);
			this.slots[transfer.source].removeCard(transfer.card);
			this.bitReader.allocate(transfer.card);
			Side target = this.slots[transfer.target];
			if (target.isAi) {
				resolveTransfer();
			} else {
				target.setState(191, transfer);
			}
			this.annotator.record(transfer);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void cancelCardTransfer(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 188) {
			MessageThread.broadcastData(packet);
			this.actionQueue.popToState(188);
			finishPlay((BattleUnit)this.currentSlot);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Gives a side a fresh start: its cards are discarded, three new ones
	 * are drawn and its gauge is refilled.
	 */
	private void handleRestart(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 12) {
			RestartAction restart = new RestartAction(packet.data, packet.offset);
			restart.read(packet.data, packet.offset);
			Side side = this.slots[restart.seat];
			discardCards(side, side.collectCards(true, true));
			side.wasDirty = side.dirty;
			side.dirty = false;
			restart.cards = drawCards(3);
			side.applyIndices(restart.cards);
			if (this.mode == 2) {
				side.advance(300 - side.gauge);
			} else {
				side.advance(3 - side.gauge);
			}
			MessageThread.broadcastData(new Packet(194, this.baseOffset, restart.toBytes()));
			switch (this.actionQueue.peekState()) {
			case 12:
				{
					TurnState turn = (TurnState)this.actionQueue.peekCard();
					turn.phases[turn.count - 1] = 5;
					turn.current = (byte)(turn.count - 1);
					this.slots[restart.seat].unit.rescued = true;
					turn.resume(this);
					break;
				}
			default:
				break;
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void acceptTrade(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 92) {
			MessageThread.broadcastData(packet);
			Trade trade = (Trade)this.actionQueue.popToState(92);
			trade.read(packet.data, packet.offset);
			trade.finish(this, true);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void declineTrade(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 92) {
			MessageThread.broadcastData(packet);
			((Trade)this.actionQueue.popToState(92)).finish(this, false);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void handleSelection(String sender, Packet packet) {
		switch (this.actionQueue.peekState()) {
		case 169:
			{
				Selection selection = (Selection)this.actionQueue.peekCard();
				selection.read(packet.data, packet.offset);
				selection.resume(this, packet);
				break;
			}
		default:
			MessageThread.sendToNamed(this, sender);
			break;
		}
	}

	private void startTrick(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 4) {
			Trick trick = new Trick(packet.data, packet.offset);
			if (this.currentSlot.seat == trick.source) {
				this.actionQueue.pushStateCard(212, trick);
				this.slots[trick.source].unit.tricked = true;
				MessageThread.broadcastData(packet);
				this.slots[trick.target].unit.responding = false;
				trick.finish(this);
			} else {
				MessageThread.rejectSeat(this, trick.source);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void answerTrick(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 212) {
			byte seat = packet.data[packet.offset];
			Trick trick = (Trick)this.actionQueue.peekCard();
			if (seat == trick.target) {
				trick.resume(this);
			} else {
				MessageThread.sendToNamed(this, sender);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void answerPlay(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 32) {
			byte seat = packet.data[packet.offset];
			CallChain chain = (CallChain)this.actionQueue.peekCard();
			if (seat == chain.target) {
				chain.resume(this);
			} else {
				MessageThread.sendToNamed(this, sender);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void playCard(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 4) {
			CardPlay play = new CardPlay(packet.data, packet.offset);
			if (this.currentSlot.seat == play.source) {
				beginAttack(play.source);
				this.actionQueue.pushStateCard(29, play);
				this.slots[play.source].removeCards(play.cards);
				this.bitReader.cancelReleaseAll(play.cards);
				MessageThread.broadcastData(packet);
				if (play.targets.length <= 0) {
					play.finishUntargeted(this);
				} else if (!requestDefense(play.source, play.target, (byte)3, play.cards)) {
					Side target = this.slots[play.target];
					target.unit.defending = false;
					target.unit.defenseCount = 0;
					play.finish(this);
				}
			} else {
				MessageThread.rejectSeat(this, play.source);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void answerCard(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 29) {
			byte seat = packet.data[packet.offset];
			CardPlay play = (CardPlay)this.actionQueue.peekCard();
			if (seat == play.target) {
				play.answer(this, true);
			} else {
				MessageThread.sendToNamed(this, sender);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}
}
