package app.game.room;

import vm.ops.SwitchOp;
import app.logic.actions.ResolveAction;
import app.logic.actions.Monitor;
import app.logic.actions.ToggleHolder;
import vm.ops.SlotOp;
import app.logic.actions.BorrowBladeCard;
import app.logic.actions.ExchangeAction;
import app.logic.actions.ArmorAction;
import vm.ops.GotoOp;
import vm.ops.GotoChain;
import app.logic.actions.BranchOp2Holder;
import game.card.Weapon;
import vm.ops.CompareJump;
import vm.ops.BranchOp2;
import vm.ops.BranchPeephole;
import app.logic.actions.InstanceOf;
import vm.ops.CondJumpOp;
import app.logic.actions.LoopHead;
import app.logic.actions.EscortAction;
import app.logic.actions.Jsr;
import vm.ops.CallChain;
import vm.ops.InvokeOp2;
import vm.ops.LoadDispatch;
import app.logic.actions.BlockEnterHolder;
import vm.ops.ReturnBranch;
import vm.ops.SlotOp2;
import app.logic.actions.TurnAction;
import vm.ops.BlockEnter;
import vm.ops.ToggleRule;
import app.slots.BattleUnit;
import app.slots.Settings;
import app.slots.BattleAi;
import app.slots.SlotAllocator;
import app.slots.Options;
import app.state.StateStack;
import app.codegen.Conflicts;
import app.game.GameState;
import net.Packet;
import app.net.ByteArrayPacket;
import net.info.CardInfo;
import app.net.card.CardList;
import com.rentenix.bluetooth.BluetoothListener;
import com.rentenix.bluetooth.ConnectorCallback;
import app.util.TickListener;
import java.io.UnsupportedEncodingException;
import vm.ops.NewOp;
import vm.ops.ReturnOp;
import vm.ops.ReturnOp2;
import vm.ops.LocalJump;
import vm.ops.FlagRule;
import vm.ops.ReturnCall;
import vm.ops.RegisterCopy;
import vm.ops.SwitchRule;
import vm.ops.FieldRule;
import vm.ops.SwitchJump;
import vm.ops.StoreSlotOp;
import vm.ops.StoreOp;
import vm.ops.RegisterStore;
import app.vm.ops.RegisterMark;
import vm.ops.ConstantPush;
import vm.ops.LoopCounter;
import app.ai.OrderPlanner;
import app.game.card.CardInfo;
import game.card.AttackHorse;
import app.game.equip.BlockType;
import app.game.equip.Card;
import game.card.DefenceHorse;
import game.card.ShieldCard;
import app.util.IntArrayList;
import app.util.ObjectList;
import app.net.Packet;
import vm.ops.aa;
import vm.ops.af;
import vm.ops.am;
import vm.ops.ao;
import vm.ops.as;
import vm.ops.az;
import vm.ops.bd;
import vm.ops.bk;
import vm.ops.bm;
import vm.ops.bp;
import vm.ops.bs;
import vm.ops.cc;
import vm.ops.cd;
import vm.ops.cu;
import vm.ops.cv;
import vm.ops.t;
import vm.ops.x;
import vm.ops.y;
import app.net.card.CardInfo;
import game.card.TacticCard;
import game.card.JixianCard;
import app.flow.ops.Attack;
import app.flow.ops.CardPlay;
import app.flow.ops.ChallengeAction;
import app.flow.ops.DrawChoice;
import app.flow.ops.DrawOffer;
import app.flow.ops.ExchangeAction;
import vm.ops.FieldOp;
import vm.ops.JumpState;
import app.flow.ops.Offer;
import app.flow.ops.RandomEvent;
import app.flow.ops.RefillAction;
import app.flow.ops.RestartAction;
import app.flow.ops.Selection;
import app.flow.ops.StealAction;
import app.flow.ops.Trade;
import app.flow.ops.Trick;
import app.frame.TurnState;
import app.game.Board;
import app.game.Judge;
import app.util.Event;
import app.util.GameUtils;
import app.ui.BluetoothRoomScreen;
import app.ui.MessageToast;
import app.ui.NetworkMenuScene;
import com.rentenix.bluetooth.BluetoothConnector;
import com.rentenix.bluetooth.WifiController;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import game.card.Card;
import vm.ops.BlockExit;
import vm.ops.BranchOp;
import vm.ops.CompareJump2;
import vm.ops.CompareRule;
import vm.ops.ConditionalJump;
import vm.ops.IncRule;
import vm.ops.IndexedStore;
import vm.ops.InvokeOp;
import vm.ops.InvokeRewriter;
import vm.ops.IterRule;
import vm.ops.LoadLocalOp;
import vm.ops.LoadOp;
import vm.ops.LookupTable;
import vm.ops.LoopRule;
import vm.ops.OpcodeDispatch;
import vm.ops.RelJump;
import vm.ops.StoreJump;
import vm.ops.SwitchDispatch;
import vm.ops.ValueJump;
import vm.ops.ArrayConstant;
import vm.ops.ArrayRule;
import vm.ops.BaseRule;
import vm.ops.BranchRule;
import vm.ops.CallOp;
import vm.ops.CastOp;
import vm.ops.CompareOp;
import app.vm.ops.CompareRule;
import vm.ops.ConstBranchOp;
import vm.ops.DispatchOp;
import vm.ops.FieldOp2;
import vm.ops.IfMergeRef;
import vm.ops.JumpTargetBase;
import vm.ops.LoadOp2;
import vm.ops.LoopOp;
import vm.ops.NopRule;
import vm.ops.RegisterRelease;
import vm.ops.ReturnOp3;
import vm.ops.StoreConstant;
import vm.ops.StoreOp2;
import vm.ops.StoreOp3;
import vm.ops.ValueOp;
import app.battle.BattleActions;
import app.util.TickThread;
import app.vm.ops.ArrayOp;
import vm.ops.CallOp2;
import vm.ops.CallRule;
import vm.ops.FusedJump;
import vm.ops.IncrementOp;
import vm.ops.ShortOp;
import vm.ops.StackOp;
import vm.ops.StoreJump2;
import vm.ops.IndexOp;
import vm.ops.ConstOp;
import vm.ops.TargetOp;
import vm.ops.MoveOp;
import vm.ops.ArrayLoopRule;
import vm.ops.PairOp;
import vm.ops.CountOp;
import vm.ops.SlotCall;
import vm.ops.ValueBranch;
import vm.ops.SimpleCall;
import app.slots.SlotExhaustedException;
import game.card.CardInfoUnit;
import app.ui.TableController;
import net.room.CardInfo;

/**
 * Room controller: holds the seats and the turn state and handles the
 * actions that players send during a game.
 * Runs the room's action flow as a stack of numbered states, each with a card holding its pending
 * action. Actions for a local seat are resolved at once. Those for a remote seat are parked on
 * that seat with setState, and onTick resolves whatever state is still on top once the deadline
 * passes.
 * Incoming packets are accepted only when the state on top of actionQueue matches the handler.
 * Otherwise the sender is answered through sendToNamed or sendTo.
 */
public final class MethodRewriter implements BluetoothListener, ConnectorCallback,
		TickListener {

	/**
	 * Amount of computer controlled battleUnits in the current battle phase.
	 */
	public int computerCount = 0;

	/**
	 * Only active battleUnits in the current battle phase.
	 */
	public int activeCount;
	
	/**
	 * All battleUnits listed in the current battle phase
	 */
	public int pendingCount;

	/**
	 * The seats of the current game.
	 */
	public Side[] slots;

	public byte[] outBuffer;

	/**
	 * The battleUnit whose turn it currently is.
	 */
	public Side currentSlot;

	/** The local seat. */
	public byte defaultSlot;

	/**
	 * This value is passed as the second argument of every outgoing Packet built here.
	 */
	public byte baseOffset;

	public final Base clock = new Base();

	public final SlotAllocator bitReader = new SlotAllocator();

	/**
	 * The operations which are expected to be received at the current game state.
	 */
	public final StateStack actionQueue = new StateStack();

	public final boolean[] seatFlags = new boolean[6];

	/**
	 * An entry is true while that seat is free. resetRoom frees all eight and addToRoom claims the
	 * lowest free one.
	 */
	public final boolean[] active = new boolean[8];

	/** The participants in the room. */
	public final CardList computers = new CardList();

	public MessageThread frameSink;

	public final Conflicts annotator = new Conflicts(this);

	public Options liveness = new Options();

	/**
	 * The current game setting.
	 */
	public int mode;

	public Settings clock2;

	public int depth;

	public boolean finished;

	public boolean blocked;

	private long deadline;

	private long endTime;

	private boolean active2;

	private int boundRoomId;

	public int roundCounter;

	private boolean isSeat(int seat) {
		return slots != null && seat >= 0 && seat < slots.length;
	}

	private void handleOp136(String key, Packet value) {
				
		if (actionQueue.peekState() == 136) {			
			LoadDispatch armor = (LoadDispatch) actionQueue.peekCard();
			EscortAction packetdata = new EscortAction(value.data, value.offset);
			
			// ignore packets from none targeted players
			if (armor.seat == packetdata.from) {				
			sendDiscard(packetdata.from);
			
			slots[packetdata.from].removeCard(packetdata.card);			
			bitReader.add(packetdata.card);
			MessageThread.broadcastData(value);		

			armor = (LoadDispatch) actionQueue.peekCard();
			armor.seat = packetdata.from;
			
			annotator.record(armor);						
			armor.round = (byte) (armor.round +1);

			byte[] res = Base.responders(packetdata.from, slots);
			if (res != null) {
					int[] cardIndices = new int[] { packetdata.card };
					armor.setTargets(res, packetdata.from, cardIndices);
					armor.start(this);
				}
			else armor.finish(this);
			} else	MessageThread.sendToNamed(this, key);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void handleOp136Byte(String key, Packet value) {
	
		if (actionQueue.peekState() == 136) {
			LoadDispatch blocker = (LoadDispatch) actionQueue.peekCard();
			byte packetByte = value.data[value.offset++];
			if (blocker.seat == packetByte) {
				blocker.onReply(this, value);
			} else	MessageThread.sendToNamed(this, key);			
		} else	MessageThread.sendToNamed(this, key);
	}

	private void handleOp137(String key, Packet value) {
		if (actionQueue.peekState() == 137) {			
			MessageThread.broadcastData(value);

			TurnAction turnCounter = (TurnAction) actionQueue.popToState(137);
			turnCounter.stage = 3;
			turnCounter.pending = false;
			annotator.record(turnCounter);
			turnCounter.run(this, actionQueue.peekState());
		} else	MessageThread.sendToNamed(this, key);
	}

	private void handleOp4Cell(String key, Packet value) {
		if (actionQueue.peekState() == 4) {			
			Jsr move = new Jsr(value.data, value.offset);
			// ignore packets from other players
			if (currentSlot.seat == move.from) {
			sendDiscard(move.from);
			move.cards = nextCards(2);
			slots[move.from].removeCard(move.card);
			bitReader.add(move.card);
			MessageThread.broadcastData(new Packet(67, baseOffset, move.toBytes()));
			actionQueue.pushStateCard(138, move);
			if (!awaitReaction(move.from, move.from, (byte) 5,
					new int[] { move.card })) {
							move.run(this, true);
			}
			} else	MessageThread.sendTo(this, move.from);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void handleOp4Write(String key, Packet value) {
		if (actionQueue.peekState() == 4) {			
			InstanceOf action = new InstanceOf(value.data, value.offset);
			if (currentSlot.seat == action.from) {
			sendDiscard(action.from);
			slots[action.from].removeCard(action.card);
			bitReader.add(action.card);
			MessageThread.broadcastData(value);

			actionQueue.pushStateCard(28, action);
			annotator.record(action);
			if (!awaitReaction(action.from, action.to, (byte) 2,
					new int[] { action.card })) {
							action.run(this, true);
			}
			} else	MessageThread.sendTo(this, action.from);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void handleOp25(String key, Packet value) {
		
		if (actionQueue.peekState() == 25) {
			MessageThread.broadcastData(value);
			InstanceOf action = (InstanceOf) actionQueue.popToState(25);
			action.read(value.data, value.offset);
			action.resume(this);
			
		} else	MessageThread.sendToNamed(this, key);
		
	}

	private void handleOp4Read(String key, Packet value) {		
		if (actionQueue.peekState() == 4) {			
			SwitchOp move = new SwitchOp(value.data, value.offset);
			// ignore packets from other players
			if (currentSlot.seat == move.from) {
			sendDiscard(move.from);

			useCards(slots[move.from], new int[] { move.card });

			MessageThread.broadcastData(value);
			actionQueue.pushStateCard(22, move);
			annotator.record(move);			
			if (!awaitReaction(move.from, move.to, (byte) 1,
					new int[] { move.card })) {
							move.run(this, true);
			}
			} else	MessageThread.sendTo(this, move.from);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void handleOp21(String key, Packet value) {
		if (actionQueue.peekState() == 21) {
			MessageThread.broadcastData(value);

			SwitchOp action = (SwitchOp) actionQueue.popToState(21);
			action.read(value.data, value.offset);
			action.resume(this);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void handleOp4Table(String key, Packet value) {
		if (actionQueue.peekState() == 4) {			
			LoopHead move = new LoopHead(value.data, value.offset);
			// ignore packets from other players
			if (currentSlot.seat == move.from) {
			sendDiscard(move.from);
			move.drawn = nextCards(move.targets.length);
			move.taken = new byte[move.targets.length];

			slots[move.from].removeCard(move.card);
			bitReader.add(move.card);

			actionQueue.pushStateCard(38, move);
			MessageThread.broadcastData(new Packet(74, baseOffset, move.toBytes()));

			if (!awaitReaction(move.from, move.to, (byte) 7,
					new int[] { move.card })) {
							move.run(this);
			}
			} else	MessageThread.sendTo(this, move.from);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void handleOp38(String key, Packet value) {
		if (actionQueue.peekState() == 38) {
			byte d = value.data[value.offset++];
			LoopHead move = (LoopHead) actionQueue.peekCard();
			if (move.to == d && isSeat(d)) {
			MessageThread.broadcastData(value);

			int member = value.data[value.offset++] & 0xff;

			slots[d].addCard(member);

			for (int i = 0; i < move.drawn.length; i++) {
				if (move.drawn[i] == member) {
					move.taken[i] = (byte) 1;
					break;
				}
			}

			move.replies++;
			move.next(this);

			} else	MessageThread.sendToNamed(this, key);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void handleOp4Patch(String key, Packet value) {
		if (actionQueue.peekState() == 4) {			
			BorrowBladeCard move = new BorrowBladeCard(value.data, value.offset);
			if (currentSlot.seat == move.from && isSeat(move.to)) {	// ignore packets from other players
			sendDiscard(move.from);

			slots[move.from].removeCard(move.card);
			bitReader.add(move.card);

			actionQueue.pushStateCard(51, move);
			MessageThread.broadcastData(value);

			slots[move.to].turn.guarded = false;

			annotator.record(move);
			if (!awaitReaction(move.from, move.to, (byte) 8,
					new int[] { move.card })) {
							move.run(this);
			}

			} else MessageThread.sendTo(this, move.from);
		} else	MessageThread.sendToNamed(this, key);
	}

	private final byte[] collectSlots() throws UnsupportedEncodingException {
		activeCount = 0;
		computerCount = 0;
		pendingCount =0;
		computers.items.removeAllElements();
		
		for (int i = 0; i < slots.length; i++) {
			
			Side show = slots[i];
			CardInfo info = show.info;
				
			if (info.connected) {
				info.active = true;
				activeCount++;
			}
			else if (show.removed) {
				active[info.number - 1] = true;
				continue;
			}
			else
			if (info.reserved) info.active = false;
			else {
					info.active = true;
					activeCount++;
					computerCount++;
				}
			
			computers.add(info);
		}
		
		pendingCount = computers.items.size();
		return computers.toBytes();
	}

	private void flushSlots() {
		try {
			Packet set = new Packet(134, baseOffset, collectSlots());
			MessageThread.broadcastData(set);

		} catch (Exception e) {
			e.printStackTrace();
		}

		syncView(false);
	}

	private void handleOp51(String key, Packet value) {
		if (actionQueue.peekState() == 51) {
			BorrowBladeCard cc = (BorrowBladeCard) actionQueue
					.top();
			cc.onReply(this, value);
		} else {
			MessageThread.sendToNamed(this, key);
		}
	}

	private void sendFrame() {
		try {
			if (mode == 3) {
				BattleAi.prepare(3, -1, slots);
			}

			Packet set = new Packet(240, baseOffset, collectSlots());
			MessageThread.broadcastData(set);

		} catch (Exception e) {
			e.printStackTrace();
		}

		syncView(false);
	}

	private void handleOp4Call(String key, Packet value) {
		if (actionQueue.peekState() == 4) {			
			ArmorAction move = new ArmorAction(value.data, value.offset);
			move.run(this, value, false);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void sendStatus() {
		int s1 = bitReader.primaryCount();
		byte[] bytes = new byte[] { (byte) s1,
				(byte) bitReader.secondaryCount(),
				(byte) bitReader.tertiaryCount() };
		ByteArrayPacket spSet = new ByteArrayPacket((byte) 26, bytes);
		MessageThread.broadcastMessage(spSet);

		if (mode == 3) {
			if (seatFlags[2]) {
				if (s1 >= 2) {
				sendFrame();
				}
			} else
				if (s1 >= 3) {
				sendFrame();
			}
		}
	}

	private void handleOp46(String key, Packet cs) {
		if (actionQueue.peekState() == 46) {
			byte cc = cs.data[cs.offset];
			ArmorAction cct = (ArmorAction) actionQueue.peekCard();
			if (cct.responder == cc) {				
			cct.onReply(this, cs);
			} else	MessageThread.sendToNamed(this, key);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void resolveTargets() {
		BranchOp2 duel = (BranchOp2) actionQueue.peekCard();

		if (duel.kind == -1) {
			sendDiscardSlot(duel.seats[0]);
		} else
			for (int i = 0; i < duel.targets.length; i++) {
				Side dd = slots[duel.targets[i]];
				if (dd.selection == null) {
					byte row = duel.rows[i][0];
					resolveRow(dd.seat, row);
				}
			}
	}

	private void handleOp15Or29(String key, Packet value) {
		
		int type = actionQueue.peekState();
		Monitor cs = new Monitor(value.data, value.offset);

		switch (type) {
		case 29:
			if (((CondJumpOp) actionQueue.peekCard()).seat == cs.seat) {
				cs.onReply(this, value);
			} else	MessageThread.sendToNamed(this, key);
			break;

		case 15:
			if (((BranchPeephole) actionQueue.peekCard()).seat == cs.seat) {
				cs.onReply(this, value);
			} else	MessageThread.sendToNamed(this, key);
			break;

		default:
			MessageThread.sendToNamed(this, key);
			break;
		}
	}

	private void sendEnd() {
		actionQueue.pushState(175);
		startTimer((int) GameState.config.turnTime);		
	}

	private void handleOp102(String key, Packet value) {		
		switch (actionQueue.peekState()) {
			case 102:	
				Monitor move = (Monitor) actionQueue.peekCard();
				byte packetData = value.data[value.offset]; 
				if (move.responder == packetData)   move.confirm(this, value, true);
				else MessageThread.sendToNamed(this, key);
				break;	
		default:  MessageThread.sendToNamed(this, key); }
	}

	private void markAllSlots() {
		for (int i = 0; i < slots.length; i++) {
			Side battleUnit = slots[i];
			battleUnit.marked = true;
		}
		
		depth = slots.length;
		dispatchSeat();
	}

	private void handleOpSwitch(String key, Packet value) {	
		int type = actionQueue.peekState();
		ToggleHolder holder = new ToggleHolder(value.data, value.offset);	
		
		switch (type) {
		case 46:
			if (((ArmorAction) actionQueue.peekCard()).responder == holder.seat) 	holder.onReply(this, value);
			else	MessageThread.sendToNamed(this, key);
			break;

		case 4:						
			// ignore packets from other players
			if (currentSlot.seat == holder.seat) {
				if(currentSlot.turn.canRespond){
					holder.onReply(this, value);
				}
				else 	MessageThread.sendToNamed(this, key);
			}
			else
			MessageThread.sendToNamed(this, key);
			break;								

		case 32:
			if (((BranchOp2Holder) actionQueue.peekCard()).seat == holder.seat) 	holder.onReply(this, value);
			else	MessageThread.sendToNamed(this, key);
			break;		
	
		case 51:
			if (((BorrowBladeCard) actionQueue.peekCard()).to == holder.seat)
			holder.onReply(this, value);
			else	MessageThread.sendToNamed(this, key);
			break;
			
		case 212:
			if (((GotoChain) actionQueue.peekCard()).seat == holder.seat)		holder.onReply(this, value);
			else	MessageThread.sendToNamed(this, key);
			break;
			
		case 165:
			if (((BlockEnter) actionQueue.peekCard()).seat == holder.seat)		holder.onReply(this, value);
			else	MessageThread.sendToNamed(this, key);
			break;
			
		default:
			MessageThread.sendToNamed(this, key);
			break;
		}
	}

	private final void dispatchSeat() {
		actionQueue.popToState(175);
		startTimer(-1);
		
		byte[] bytes = new byte[1];
		Packet packet = new Packet(173, baseOffset, bytes);
		MessageThread.broadcastData(packet);

		switch (mode) {
		case 0:
			beginTurn(defaultSlot);
			break;

		case 1:
			if (clock2.rounds % 2 == 0) {
				for (int i = 0; i < slots.length; i++) {
					BattleUnit side = slots[i];
					CardInfo si = side.info;
					if (si.reserved) {
						beginTurn(side.seat);
						break;
					}
				}
			}

			else {
				for (int i = 0; i < slots.length; i++) {
					BattleUnit side = slots[i];
					CardInfo si = side.info;
					if (!si.reserved) {
						beginTurn(side.seat);
						break;
					}
				}
			}
			break;

		case 2:
			beginTurn(defaultSlot);
			break;

		case 3:
			beginTurn(BattleAi
					.nextSeat(slots[defaultSlot], slots));
			break;
		}
	}

	private void handleOp4Exchange(String key, Packet value) {
		
		switch (actionQueue.peekState()) {
			case 72:
				ToggleHolder bp = (ToggleHolder) actionQueue.peekCard();
				byte packetData = value.data[value.offset];
				if (bp.responder == packetData)		
					bp.onConfirm(this, value);
				 else	MessageThread.sendToNamed(this, key);
				 break;
				 
		default:	MessageThread.sendToNamed(this, key);	}							 			
	}	

	private void chooseSlotState() {
		ReturnBranch action = (ReturnBranch) actionQueue
				.pop(224);
		Side ci = slots[action.seat];

		if (ci.health + ci.hand.size >= 6) {
			action.result = 2;
		} else {
			if (ci.health <= 0) {
				action.result = 1;
			} else {
				int wantHang = ci.health;
				int hitHang = ci.maxHealth;
				action.result = 0;
			}
		}

		action.run(this);
		}
	

	private void handleOp4Timer(String key, Packet value) {
		switch (actionQueue.peekState()) {
		case 4:
			GotoOp move = new GotoOp(value.data, value.offset);
			if (!isSeat(move.from) || !isSeat(move.to)) {
				MessageThread.sendToNamed(this, key);
				break;
			}
			Side side = slots[move.from];
			if (side.turn.specialUses <= 0) {
				MessageThread.broadcastData(value);
				side.turn.specialUses++;
				useCards(side, new int[] { move.card });

				actionQueue.pushStateCard(131, move);
				annotator.record(move);

					Side targetSlot = slots[move.to];
					byte target = BattleAi.pickTarget(targetSlot);

					ArmorAction action = new ArmorAction(
							move.to, move.kind, move.kind, move.card,
							target);
					action.run(this, null, true);
					}
				else { MessageThread.sendTo(this, move.from); }
	
			break;
			
		default: 
		 MessageThread.sendToNamed(this, key);		
		break;
		}						
	}

	private void sendAck() {
		((CallChain) actionQueue.peekCard()).onReply(this, new Packet(238, baseOffset, 3));
		}

	private void handleOp4Transfer(String key, Packet value) {		
		if (actionQueue.peekState() == 4) {			
			CompareJump move = new CompareJump(value.data, value.offset);
			if (!isSeat(move.from) || !isSeat(move.to)) {
				MessageThread.sendToNamed(this, key);
				return;
			}

			Side target = slots[move.from];
			Side target2 = slots[move.to];
			// ignore packets from other players			
			if (currentSlot.seat == target.seat) {
			target.removeCards(move.cards);
			target2.addCards(move.cards);

			// heal once when the given count reaches two
			boolean flag = target.turn.given < 2;
			target.turn.given += move.cards.length;
			if (flag && target.turn.given >= 2 && target.health < target.maxHealth) {
				if (mode == 2) {
					target.heal(100);
				} else {
					target.heal(1);
				}
			}

			MessageThread.broadcastData(value);
			annotator.record(move);

			continueTurn();
			
			} else	MessageThread.sendTo(this, move.from);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void sendPing() {
		actionQueue.popToState(4);
		SlotOp2 move = new SlotOp2(
				currentSlot.seat);
		actionQueue.pushStateCard(5, move);

		int index = BattleAi.handLimit(currentSlot, slots, mode);
		if (index >= currentSlot.hand.size) {			
			closeState(14);
		} else if (currentSlot.automated) {
			closeState(14);
		} else {
			MessageThread.broadcastData(new Packet(14, baseOffset,
					move.toBytes()));
			currentSlot.request(5, null);
		}
	}

	private void handleOp4Exchange2(String key, Packet value) {
		if (actionQueue.peekState() == 4) {
			
			ExchangeAction move = new ExchangeAction(value.data, value.offset);
			if (!isSeat(move.from) || !isSeat(move.to)) {
				MessageThread.sendToNamed(this, key);
				return;
			}

			Side target = slots[move.from];
			Side target2 = slots[move.to];

			// ignore packets from other players
			if (currentSlot.seat == target.seat) {
			target.removeCards(move.cards);
			bitReader.addAll(move.cards);

			if (mode == 2) {
				if (target.health < target.maxHealth) {
					target.heal(100);
				}
				target2.heal(100);
			}

			else {
				if (target.health < target.maxHealth) {
					target.heal(1);
				}
				target2.heal(1);
			}

			target.turn.exchanges++;
			MessageThread.broadcastData(value);
			annotator.record(move);

			continueTurn();

			} else	MessageThread.sendTo(this, move.from);
		} else	MessageThread.sendToNamed(this, key);
	}

	private void advanceTurn() {
		actionQueue.clear();
		Side cSlot = currentSlot;
		
		cSlot.turn.reset(false, false, true);
		cSlot.acted = false;
		cSlot.effects.clear();

		if (!cSlot.exhausted && cSlot.turn.regenLevel > 0){ 
			int depth = cSlot.turn.regenTurns;
			
			if (depth > 0) {
				int hp = cSlot.health;
				if (mode == 2) {
					if (hp > 100) {
						cSlot.loseHealth(100, (byte) 1, true);
					}
				} else {
					if (hp > 1) {
						cSlot.loseHealth(1, (byte) 1, true);
					}
				}
			}
			cSlot.turn.regenTurns++;
		}
			
		if(cSlot.hasSkill(39, false)){
			byte slot = cSlot.seat;			
			int batspec = readInt();

			BlockEnterHolder eb = new BlockEnterHolder(slot, batspec);
			slots[eb.seat].addCard(eb.card);
			MessageThread.broadcastData(new Packet(133, baseOffset, eb.toBytes()));
			endTurn((BattleUnit) currentSlot);
		}
		else if(cSlot.hasSkill(44, false)){ 
			if(currentSlot.hand.size > 0) {

			byte slot = cSlot.seat;			

			InvokeOp2 chp = new InvokeOp2(slot);
			actionQueue.pushStateCard(188, chp);
			
			Side cc = slots[slot];
			
			if (cc.automated) { sendTurnStart(); return; }
			else	cc.request(188, chp);
				}
			else	endTurn((BattleUnit) currentSlot); }

		else if(cSlot.hasSkill(72, false)){
			Side hold = currentSlot;

			int wantTransfer = BattleAi.transferCount(hold, slots);

			ToggleRule dt = new ToggleRule(hold.seat,
					wantTransfer);
			actionQueue.pushStateCard(266, dt);
			
			if (hold.automated) { sendAcknowledge(); return; }
			else	hold.request(266, dt);
			}
		
		else	endTurn( (BattleUnit) currentSlot);
	}
	
	private void handleOp12(String key, Packet value) {
		if (actionQueue.peekState() == 12) {			
			SlotOp cc = new SlotOp(value.data, value.offset);
			ResolveAction rsl = (ResolveAction) actionQueue.peekCard();
			// ignore other players acks
			if (cc.from == rsl.seat && isSeat(cc.to)) {
				Side ci = slots[cc.from];
				ci.removeEquipped(cc.card);
				bitReader.add(cc.card);

				Side ci2 = slots[cc.to];
				if (mode == 2) {
					ci2.heal(100);
				} else {
					ci2.heal(1);
				}

				annotator.record(cc);
				MessageThread.broadcastData(value);

				rsl.states[rsl.index - 1] = 2;
				rsl.current = (byte) (rsl.index - 1);

				if (ci2.health > 0) {
					rsl.next(this);
				} else if (ci.automated) {
					handleIdleReply();
				} else {
					ci.request(12, rsl);
				}
				}
			else	 MessageThread.sendTo(this, cc.from);
		} else	MessageThread.sendToNamed(this, key);
	}
	
	private void sendHold() {
		actionQueue.popToState(134);
		MessageThread.broadcastData(new Packet(26, baseOffset, 3));
		closeRound(true);
	}

	private void handleOp4Buy(String key, Packet value) {		
		if (actionQueue.peekState() == 4) {
			Weapon cc = new Weapon(value.data, value.offset);
			if (!isSeat(cc.from) || !isSeat(cc.to)) {
				MessageThread.sendToNamed(this, key);
				return;
			}
			Side ci = slots[cc.from];
			Side ci2 = slots[cc.to];
			// ignore other packets

			if (currentSlot.seat == ci.seat) {
				if (ci.turn.purchases <= 0 && ci2.health < ci2.maxHealth) {
					ci.removeCard(cc.card);					
					bitReader.add(cc.card);

					if (mode == 2) {
						ci2.heal(100);
					} else {
						ci2.heal(1);
					}

					ci.turn.purchases += 1;
					MessageThread.broadcastData(value);
					annotator.record(cc);

					continueTurn();
									
				} else
					MessageThread.sendTo(this, cc.from);
			} else
				MessageThread.sendTo(this, cc.from);
		} else
			MessageThread.sendToNamed(this, key);				
	}

   private void emitEndOfLoop() {
      this.actionQueue.popToState(139);
      MessageThread.broadcastData(new Packet(141, this.baseOffset, 3));
      this.endTurn(true);
   }

   private void handleLoadLocal(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         if(packet.data[packet.offset] == this.currentSlot.slotId) {
            NewOp op = new NewOp(this.currentSlot.slotId);
            Side side = this.slots[op.source];
            if(side.health > 0) {
               this.actionQueue.pushStateCard(80, op);
               op.cards = this.drawCards(2);
               MessageThread.broadcastData(new Packet(107, this.baseOffset, op.encode()));
               side.damage(1, (byte)1, false);
               if(!this.interceptLoss(side)) {
                  if(side.health <= 0) {
                     this.resolveDefeat(op.source, op.source);
                  } else {
                     op.run(this);
                  }
               }
            } else {
               MessageThread.sendTo(this, op.source);
            }
         } else {
            MessageThread.sendToNamed(this, command);
         }
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void emitRetainValue() {
      if(this.actionQueue.peekState() == 140) {
         ReturnOp op = (ReturnOp)this.actionQueue.peekCard();
         MessageThread.broadcastData(new Packet(142, this.baseOffset, op.encode()));
         this.bitReader.discard(op.card);
         this.endTurn(true);
      }

   }

   private void handleDupX(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         CondJumpOp op = new CondJumpOp((byte)-1, (byte)-1);
         op.readFrom(packet.data, packet.offset);
         if(!this.isSlotIndex(op.source) || !this.isSlotIndex(op.target)) {
            MessageThread.sendTo(this, op.source);
            return;
         }

         Side side = this.slots[op.source];
         if(side.stats.moveUses <= 0) {
            side.stats.moveUses += 1;
            MessageThread.broadcastData(packet);
            Side target = this.slots[op.target];
            this.actionQueue.pushStateCard(86, op);
            this.actionQueue.pushStateCard(88, op);
            this.annotator.record(op);
            if(target.done) {
               this.emitPutStatic();
            } else {
               target.request(88, op);
            }
         } else {
            MessageThread.sendTo(this, op.source);
         }
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void emitJumpBack() {
      this.actionQueue.popToState(118);
      MessageThread.broadcastData(new Packet(30, this.baseOffset, 3));
      this.dealCards(this.drawCards(2));
   }

   private void handleStoreField(String command, Packet packet) {
      if(this.actionQueue.peekState() == 88) {
         MessageThread.broadcastData(packet);
         ((CondJumpOp)this.actionQueue.peekCard()).onAnswer(this, packet.data[packet.offset++]);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private final void assignBlockType(int typeIndex, BattleUnit unit, boolean flag) {
      this.clock2.select(typeIndex, flag);
      if(unit.blockType != null && this.clock2.marker < 0) {
         this.clock2.release(unit.blockType.category, unit.health);
      }

      BlockType type = unit.blockType = GameState.blockTypes[typeIndex];
      unit.health = this.clock2.healthFor(typeIndex);
      unit.capacity = type.baseCapacity;
      unit.flagged = false;
   }

   private void handleBranchOp(Packet packet) {
      LocalJump jump = new LocalJump(packet.data, packet.offset);
      switch(this.actionQueue.peekState()) {
      case 72:
         BranchOp2 branch = (BranchOp2)this.actionQueue.topCard();
         if(jump.source == branch.responder) {
            boolean matched = this.checkSlot(this.slots[jump.source], jump.card);
            MessageThread.broadcastData(packet);
            branch.state = 2;
            branch.respond(this, jump.card, matched);
         } else {
            MessageThread.sendTo(this, jump.source);
         }
         break;
      case 32:
         CallChain chain = (CallChain)this.actionQueue.topCard();
         if(jump.source == chain.responder) {
            this.checkSlot(this.slots[jump.source], jump.card);
            MessageThread.broadcastData(packet);
            byte kind = jump.kind;
            BattleUnit unit = this.slots[chain.responder];
            chain.choices[chain.count - 1] = 2;
            chain.index = (byte)(chain.count - 1);
            if(!unit.hasAbility(71, false) || kind != 3 || !this.checkTrigger(chain.responder, chain.source, (byte)1)) {
               chain.proceed(this);
            }
         } else {
            MessageThread.sendTo(this, jump.source);
         }
         break;
      case 46:
         ReturnOp2 returnOp = (ReturnOp2)this.actionQueue.topCard();
         if(jump.source == returnOp.responder) {
            this.checkSlot(this.slots[jump.source], jump.card);
            MessageThread.broadcastData(packet);
            returnOp.respond(this, jump.kind);
         } else {
            MessageThread.sendTo(this, jump.source);
         }
         break;
      default:
         MessageThread.sendTo(this, jump.source);
      }

   }

   // Deals every slot its opening cards in seat order and sends them in one packet.
   private void emitMethodBody(IntArrayList preset) {
      for(int index = this.slots.length - 1; index >= 0; --index) {
         Side side = this.slots[index];
         side.plan = OrderPlanner.getOrder(side);
      }

      this.annotator.resize(this.slots.length);
      this.baseOffset = 0;
      this.liveness.reset();
      if(GameState.featureEnabled) {
         this.bitReader.prepare(this.seatFlags, preset, GameState.popupAd.adUnit);
      } else {
         this.bitReader.prepare(this.seatFlags, preset, null);
      }

      int count = this.slots.length;
      int total;
      int[] perSlot;
      if(this.mode != 3) {
         total = count << 2;
         perSlot = new int[count];

         for(int index = count - 1; index >= 0; --index) {
            perSlot[index] = 4;
         }
      } else {
         perSlot = new int[]{8, 3, 4, 5};
         total = 20;
      }

      int size = (count << 1) + total;
      int[] drawn = this.drawCards(total);
      byte[] payload = new byte[size];
      int slotNumber = 0;
      byte slot = this.defaultSlot;
      int pos = 0;
      int drawnIndex = 0;

      while(true) {
         Side side = this.slots[slot];
         payload[pos++] = side.slotId;
         int amount = perSlot[slotNumber++];
         payload[pos++] = (byte)amount;

         for(int i = 0; i < amount; ++i) {
            int card = drawn[drawnIndex++];
            payload[pos++] = (byte)card;
            side.addFlag(card);
         }

         slot = BattleAi.nextIndex(side, this.slots);
         if(slot == this.defaultSlot) {
            Packet packet = new Packet(11, this.baseOffset, payload);
            switch(this.mode) {
            case 0: {
               // Trim the card table back to its 160 base cards.
               if(GameState.cards.length != 160) {
                  ObjectList list = new ObjectList();

                  for(int i = 0; i < 160; ++i) {
                     list.add(GameState.cards[i]);
                  }

                  GameState.cards = new Card[160];

                  for(int i = 0; i < 160; ++i) {
                     GameState.cards[i] = (Card)list.get(i);
                  }
               }

               MessageThread.broadcastData(packet);
               this.actionQueue.popToState(8);
               this.sendEnd();
               break;
            }
            case 1: {
               if(GameState.cards.length != 160) {
                  ObjectList list = new ObjectList();

                  for(int i = 0; i < 160; ++i) {
                     list.add(GameState.cards[i]);
                  }

                  GameState.cards = new Card[160];

                  for(int i = 0; i < 160; ++i) {
                     GameState.cards[i] = (Card)list.get(i);
                  }
               }

               MessageThread.broadcastData(packet);
               this.actionQueue.popToState(172);
               int level = this.clock2.level;
               int stage;
               if(level < 4) {
                  level++;
                  byte category = this.slots[1].blockType.category;
                  stage = this.clock2.stageFor(level, this.clock2.pickFor(level, category));
               } else {
                  stage = this.clock2.stageOf(this.clock2.stages[level]);
               }

               this.applyStage(stage);
               if(this.clock2.rounds > 1) {
                  this.actionQueue.pushState(174);
                  break;
               }

               Side first = this.slots[0];
               this.assignBlockType(this.clock2.nextType(), first, true);
               this.sendEnd();
               break;
            }
            case 2: {
               ObjectList list = new ObjectList();

               for(int i = 0; i < 160; ++i) {
                  list.add(GameState.cards[i]);
               }

               CardInfo info = GameState.session.card;
               Side owner = this.slots[GameState.session.slot];
               int next = 160;
               if(info.attackHorseIndex >= 0) {
                  AttackHorse horse = (AttackHorse)GameState.cards[info.attackHorseIndex].copy();
                  horse.reset();
                  owner.slotF = horse;
                  next = 160 + 1;
                  owner.slotFIndex = 160;
                  list.add(horse);
               }

               if(info.shieldIndex >= 0) {
                  ShieldCard shield = (ShieldCard)GameState.cards[info.shieldIndex].copy();
                  shield.reset();
                  owner.slotE = shield;
                  owner.slotEIndex = next;
                  list.add(shield);
                  next++;
               }

               if(info.weaponIndex >= 0) {
                  Weapon weapon = (Weapon)GameState.cards[info.weaponIndex].copy();
                  weapon.reset();
                  owner.slotC = weapon;
                  owner.slotCIndex = next;
                  list.add(weapon);
                  next++;
               }

               if(info.defenceHorseIndex >= 0) {
                  DefenceHorse horse = (DefenceHorse)GameState.cards[info.defenceHorseIndex].copy();
                  horse.reset();
                  owner.slotD = horse;
                  owner.slotDIndex = next;
                  list.add(horse);
               }

               int listSize = list.size;
               GameState.cards = new Card[listSize];

               for(int i = 0; i < listSize; ++i) {
                  GameState.cards[i] = (Card)list.get(i);
               }

               IntArrayList extras = GameState.ranking.extras;
               if(extras != null && extras.size > 0) {
                  owner.addAll(extras.toArray());
               }

               MessageThread.broadcastData(packet);
               this.sendEnd();
               break;
            }
            case 3: {
               if(GameState.cards.length != 160) {
                  ObjectList list = new ObjectList();

                  for(int i = 0; i < 160; ++i) {
                     list.add(GameState.cards[i]);
                  }

                  GameState.cards = new Card[160];

                  for(int i = 0; i < 160; ++i) {
                     GameState.cards[i] = (Card)list.get(i);
                  }
               }

               MessageThread.broadcastData(packet);
               this.actionQueue.popToState(8);
               this.sendEnd();
               break;
            }
            default:
               break;
            }

            return;
         }
      }
   }

   private void handleFlagOp(String command, boolean accepted) {
      switch(this.actionQueue.peekState()) {
      case 163:
         FlagRule rule = (FlagRule)this.actionQueue.popToState(163);
         rule.accepted = accepted;
         rule.run(this);
         break;
      default:
         MessageThread.sendToNamed(this, command);
      }

   }

   // Returns the kinds still missing once the slots' own kinds are taken off.
   private byte[] buildStackMap(byte[] kinds, int count) {
      int threes = 0;
      int twos = 0;
      int ones = 0;
      int zeros = 0;

      for(int i = 0; i < count; ++i) {
         switch(kinds[i]) {
         case 0:
            ++zeros;
            break;
         case 1:
            ++ones;
            break;
         case 2:
            ++twos;
            break;
         case 3:
            ++threes;
         }
      }

      for(int i = 0; i < count; ++i) {
         switch(this.slots[i].profile.camp) {
         case 0:
            --zeros;
            break;
         case 1:
            --ones;
            break;
         case 2:
            --twos;
            break;
         case 3:
            --threes;
         }
      }

      IntArrayList remaining = new IntArrayList(count);

      for(int i = 0; i < zeros; ++i) {
         remaining.add(0);
      }

      for(int i = 0; i < ones; ++i) {
         remaining.add(1);
      }

      for(int i = 0; i < twos; ++i) {
         remaining.add(2);
      }

      for(int i = 0; i < threes; ++i) {
         remaining.add(3);
      }

      byte[] result = new byte[remaining.size];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (byte)remaining.get(i);
      }

      return result;
   }

   private void handleReturnVoid(String command, Packet packet) {
      if(this.actionQueue.peekState() == 248) {
         this.actionQueue.topCard();
         ReturnCall.attempt(this, packet);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleInvokeVirtual(String command, Packet packet) {
      if(this.actionQueue.peekState() == 251) {
         RegisterCopy copy = (RegisterCopy)this.actionQueue.topCard();
         copy.readFrom(packet.data, packet.offset);
         copy.prepareLoop(this, packet, true);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleInvokeStatic(String command, Packet packet) {
      if(this.actionQueue.peekState() == 251) {
         this.actionQueue.topCard();
         RegisterCopy.finishStore(this, packet);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleIfCompare(String command, Packet packet) {
      boolean allowed = false;
      switch(this.actionQueue.peekState()) {
      case 202:
         allowed = true;
         break;
      case 251:
         allowed = true;
         break;
      default:
         break;
      }

      if(allowed) {
         SwitchRule rule = new SwitchRule(packet.data, packet.offset);
         if(!this.isSlotIndex(rule.source)) {
            MessageThread.sendTo(this, rule.source);
            return;
         }

         this.slots[rule.source].stats.locked = true;
         MessageThread.broadcastData(packet);
         this.actionQueue.pushStateCard(256, rule);
         rule.applySwitch(this);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleTableSwitch(String command, Packet packet) {
      if(this.actionQueue.peekState() == 256) {
         int card = packet.data[packet.offset++] & 255;
         SwitchRule rule = (SwitchRule)this.actionQueue.topCard();
         MessageThread.broadcastData(packet);
         this.slots[rule.target].removeFlag(card);
         rule.choices[rule.count - 1] = card;
         rule.index = (byte)(rule.count - 1);
         rule.nextSwitch(this);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleSwitchCase(String command, Packet packet) {
      if(this.actionQueue.peekState() == 256) {
         ((SwitchRule)this.actionQueue.topCard()).applySwitchCall(this, packet);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleLookupSwitch(String command, Packet packet) {
      if(this.actionQueue.peekState() == 257) {
         int value = packet.data[packet.offset++] & 255;
         ((SwitchRule)this.actionQueue.topCard()).applySwitchValue(this, packet, value);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleNewArray(String command, Packet packet) {
      if(this.actionQueue.peekState() == 259) {
         this.actionQueue.topCard();
         SwitchOp.emitSwitch(this, packet);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleMonitorEnter(String command, Packet packet) {
      if(this.actionQueue.peekState() == 261) {
         this.actionQueue.topCard();
         MessageThread.broadcastData(packet);
         this.actionQueue.setState(262);
         (new BranchPeephole(packet.data, packet.offset)).activate(this, null, true, true);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleMonitorExit(String command, Packet packet) {
      if(this.actionQueue.peekState() == 261) {
         this.actionQueue.topCard();
         FieldRule.applyField(this, packet);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleFieldRead(String command, Packet packet) {
      if(this.actionQueue.peekState() == 264) {
         ((SwitchJump)this.actionQueue.topCard()).executeSwitchFrom(this, packet);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleFieldWriteWide(String command, Packet packet) {
      if(this.actionQueue.peekState() == 266) {
         ((ToggleRule)this.actionQueue.topCard()).applyToggle(this, packet, true);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void handleFieldWriteNarrow(String command, Packet packet) {
      if(this.actionQueue.peekState() == 266) {
         ((ToggleRule)this.actionQueue.topCard()).applyToggle(this, packet, false);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void emitJumpForward() {
      this.actionQueue.popToState(123);
      MessageThread.broadcastData(new Packet(28, this.baseOffset, 3));
      this.dealCards(this.drawCards(2));
   }

   private void handleDupValue(String command, Packet packet) {
      if(this.actionQueue.peekState() == 89) {
         MessageThread.broadcastData(packet);
         ((CondJumpOp)this.actionQueue.peekCard()).onChoice(this, packet.data[packet.offset++] & 255);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void emitCallSite() {
      StoreSlotOp op = (StoreSlotOp)this.actionQueue.popToState(106);
      op.state = 2;
      op.send(this, new Packet(32, this.baseOffset, op.encode()));
   }

   private void handleLocalStore(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         StoreOp op = new StoreOp(packet.data, packet.offset);
         if(this.currentSlot.slotId == op.source) {
            this.markActive(op.source);
            this.actionQueue.pushStateCard(145, op);
            this.slots[op.source].removeFlag(op.card);
            this.bitReader.discard(op.card);
            MessageThread.broadcastData(packet);
            this.annotator.recordStore(op);
            if(!this.validateSlots(op.source, op.targets, (byte)13, new int[]{op.card})) {
               op.run(this);
            }
         } else {
            MessageThread.sendTo(this, op.source);
         }
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void emitNopPadding() {
      MessageThread.broadcastData(new Packet(182, this.baseOffset, 3));
   }

   private void handleIntConst(String command, Packet packet) {
      if(this.actionQueue.peekState() == 146) {
         MessageThread.broadcastData(packet);
         ((StoreOp)this.actionQueue.peekCard()).onChoice(this, packet.data[packet.offset++] & 255);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void emitTailJump() {
      this.actionQueue.popToState(194);
      MessageThread.broadcastData(new Packet(197, this.baseOffset, 3));
      this.endTurn(true);
   }

   private void handleByteConst(String command, Packet packet) {
      if(this.actionQueue.peekState() == 147) {
         MessageThread.broadcastData(packet);
         ((StoreOp)this.actionQueue.peekCard()).onConfirm(this, packet.data[packet.offset++] & 255);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void emitSwitchTable() {
      RegisterStore store = (RegisterStore)this.actionQueue.topCard();
      if(store.mode == 1) {
         store.values = new int[]{this.currentSlot.held.get(0)};
      } else {
         int available = this.currentSlot.countFlags(true);
         int[] flags = this.currentSlot.listFlags(false, true);
         int index;
         if(available > store.limit) {
            store.values = new int[store.limit];

            for(index = 0; index < store.values.length; ++index) {
               store.values[index] = flags[index];
            }
         } else {
            store.values = new int[flags.length];

            for(index = 0; index < store.values.length; ++index) {
               store.values[index] = flags[index];
            }
         }
      }

      store.send(this, new Packet(198, this.baseOffset, store.encode()));
   }

   private void handleNewInstance(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         ConstantPush push = new ConstantPush(packet.data, packet.offset);
         if(!this.isSlotIndex(push.source)) {
            MessageThread.sendTo(this, push.source);
            return;
         }

         Side side = this.slots[push.source];
         if(this.checkSlot(side, push.card)) {
            push.state = 2;
         }

         ++side.stats.attackUses;
         this.actionQueue.pushStateCard(66, push);
         push.responses = new boolean[push.targets.length];
         MessageThread.broadcastData(packet);
         push.run(this);
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void emitPopBlock() {
      this.actionQueue.popToState(188);
      this.resumeTurn((BattleUnit)this.currentSlot);
   }

   private void handleGetField(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         LoopCounter counter = new LoopCounter(packet.data, packet.offset);
         if(!this.isSlotIndex(counter.source)) {
            MessageThread.sendTo(this, counter.source);
            return;
         }

         Side side = this.slots[counter.source];
         if(this.currentSlot.slotId == side.slotId) {
            side.takeFlag(counter.card);
            this.bitReader.discard(counter.card);
            counter.drawn = this.drawCard();
            side.addFlag(counter.drawn);
            MessageThread.broadcastData(new Packet(149, this.baseOffset, counter.encode()));
            this.advance();
         } else {
            MessageThread.sendTo(this, counter.source);
         }
      } else {
         MessageThread.sendToNamed(this, command);
      }

   }

   private void emitArrayTail() {
      RegisterMark mark = (RegisterMark)this.actionQueue.topCard();
      mark.mode = 1;
      mark.send(this, new Packet(189, this.baseOffset, mark.encode()));
   }

   private boolean isSlotIndex(int index) {
      return this.slots != null && index >= 0 && index < this.slots.length;
   }

   private boolean isSlot(int index) {
      return index >= 0 && index < this.slots.length;
   }

   private static boolean isTactic(int index) {
      return index >= 0 && index < GameState.tactics.length;
   }

   /**
    * The range must lie inside data, and every byte in it must index GameState.tactics. A count of
    * 0 returns true.
    */
   private static boolean hasTactics(byte[] data, int offset, int count) {
      if (offset < 0 || count < 0 || offset + count > data.length) {
         return false;
      }
      for (int i = 0; i < count; ++i) {
         if (!isTactic(data[offset + i])) {
            return false;
         }
      }
      return true;
   }

   private void handleInvokeVirtual2(String name, Packet packet) {
      if (this.actionQueue.peekState() == 4) {
         SwitchOp2 op = new SwitchOp2(packet.data, packet.offset);
         if (!this.isSlot(op.slot)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         Side side = this.slots[op.slot];
         // Only the side whose turn it is may do this. Other slots are answered through sendTo.
         if (this.currentSlot.index == side.index) {
            this.sendDiscard(op.slot);
            side.releaseItem(op.value);
            MessageThread.broadcastData(packet);
            op.state = 1;
            op.count = (byte)op.values.length;
            op.current = op.values[0];
            // The card is pushed and recorded before tryAction, so toggle sees state 150 on top.
            this.actionQueue.pushStateCard(150, op);
            this.annotator.record(op);
            if (!this.tryAction(op.slot, op.current, (byte)14, new int[] { op.value })) {
               op.toggle(this);
            }
         } else {
            MessageThread.sendTo(this, op.slot);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }

   }

   private void emitReturnRef() {
      MessageThread.broadcastData(new Packet(62, this.baseOffset, 3));
      ((InvokeRewriter)this.actionQueue.popToState(92)).finish(this, false);
   }

   private void handleReturnRef(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 165:
         this.actionQueue.popToState(165);
         BlockEnter.applyBlock(this, packet, new BranchPeephole(packet.data, packet.offset));
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitMonitorEnter() {
      MessageThread.broadcastData(new Packet(46, this.baseOffset, 3));
      ((LoadOp)this.actionQueue.popToState(105)).execute(this, this.actionQueue.peekState(), false);
   }

   private void handleMonitorEnter2(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 165:
         this.actionQueue.popToState(165);
         BlockEnter.beginBlock(this, packet);
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitNewArray() {
      MessageThread.broadcastData(new Packet(51, this.baseOffset, 3));
      ((DispatchOp)this.actionQueue.popToState(110)).invokeByOpcode(this, this.actionQueue.peekState(), false);
   }

   private void handleNewArray2(String name, Packet packet) {
      // Both bytes are consumed before validation. Bytes are signed, so values 128 to 255 read as
      // negative and fail isSlot and isTactic.
      byte slotIndex = packet.data[packet.offset++];
      byte tacticIndex = packet.data[packet.offset++];
      if (!this.isSlot(slotIndex) || !isTactic(tacticIndex)) {
         MessageThread.sendToNamed(this, name);
         return;
      }
      Side side = this.slots[slotIndex];
      if (this.actionQueue.peekState() == 4) {
         MessageThread.broadcastData(packet);
         switch(this.mode) {
         case 0:
            side.tactic = GameState.tactics[tacticIndex];
            if (side.flag == 0) {
               // With flag 0 and five or more slots, the cap is one above the tactic limit. For
               // example, limit 3 with 5 slots gives maxValue 4, and with 4 slots it gives 3.
               if (this.slots.length >= 5) {
                  side.maxValue = side.tactic.limit + 1;
               } else {
                  side.maxValue = side.tactic.limit;
               }
            } else {
               side.maxValue = side.tactic.limit;
            }
            break;
         case 1:
            // Only the first switch saves the previous tactic id and value, while selectedId is
            // still negative. This must run before side.tactic is overwritten, or the new tactic's
            // id would be saved.
            if (this.clock2.selectedId < 0) {
               this.clock2.selectedId = side.tactic.id;
               this.clock2.saveValue(this.clock2.selectedId, side.value);
            }

            side.tactic = GameState.tactics[tacticIndex];
            side.maxValue = side.tactic.limit;
            break;
         case 2:
            // In mode 2 the tactic changes but maxValue keeps its earlier cap.
            side.tactic = GameState.tactics[tacticIndex];
         }

         // The value is clamped to the new cap. For example, a value of 5 with maxValue 3 becomes
         // 3.
         if (side.value > side.maxValue) {
            side.value = side.maxValue;
         }

         if (side.indices.size <= 0) {
            this.markSeatsDirty(side.index);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitDupStore() {
      MessageThread.broadcastData(new Packet(122, this.baseOffset, 3));
      ValueOp valueOp = (ValueOp)this.actionQueue.topCard();
      // completed is cleared before the value is dispatched again, and the card is recorded after
      // the dispatch.
      valueOp.completed = false;
      ValueOp.dispatchValue(this, this.actionQueue.peekState());
      this.annotator.record(valueOp);
   }

   private void handleTableSwitch2(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 172:
         // The packet must carry exactly slots.length - 1 valid tactic bytes, one per slot
         // starting at index 1. Slot 0 gets no tactic from the packet; it is only cleared.
         if (!hasTactics(packet.data, packet.offset, this.slots.length - 1)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         int offset = packet.offset;

         int i;
         Side side;
         for (i = 1; i < this.slots.length; offset++) {
            side = this.slots[i];
            side.clearSeat();
            side.tactic = GameState.tactics[packet.data[offset]];
            ++i;
         }

         this.slots[0].clearSeat();
         // The size is ((slots.length - 1) << 1) + 1, because shift binds looser than minus. The
         // layout is a count byte, then one (index, tactic id) pair per slot from 1. With 4 slots
         // that is 3 pairs, so 7 bytes.
         byte[] bytes = new byte[(this.slots.length - 1 << 1) + 1];
         bytes[0] = (byte) (this.slots.length - 1);
         int pos = 0 + 1;

         for (i = 1; i < this.slots.length; ++i) {
            side = this.slots[i];
            bytes[pos++] = side.index;
            bytes[pos++] = side.tactic.id;
            // value and maxValue both reset to the new tactic's limit.
            side.value = side.maxValue = side.tactic.limit;
         }

         // A full reassignment drops any saved selection.
         GameState.gameInfo.selectedId = -1;
         MessageThread.broadcastData(new Packet(170, this.baseOffset, bytes));
         this.applyIntList((IntArrayList)null);
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitInvokeInterface() {
      MessageThread.broadcastData(new Packet(66, this.baseOffset, 3));
      ValueBranch valueBranch = (ValueBranch)this.actionQueue.popToState(137);
      valueBranch.mode = 3;
      valueBranch.dispatchOpcode(this, this.actionQueue.peekState());
   }

   private void handleStoreLocal(String name, Packet packet) {
      this.clock2.selectedId = -1;
      // selectedId is cleared before the state check, so even a rejected packet clears it.
      switch(this.actionQueue.peekState()) {
      case 4: {
         MessageThread.broadcastData(packet);
         BattleUnit unit = this.slots[GameState.session.localIndex];
         assignBlockType(packet.data[packet.offset++], unit, false);
         if (unit.indices.size <= 0) {
            this.markSeatsDirty(unit.index);
         }
         return;
      }
      case 173: {
         MessageThread.broadcastData(packet);
         this.actionQueue.popToState(173);
         Side side = this.slots[GameState.session.localIndex];
         assignBlockType(packet.data[packet.offset++], side, false);
         ((InvokeOp)this.actionQueue.peekCard()).emitLoop(this);
         return;
      }
      case 174: {
         MessageThread.broadcastData(packet);
         this.actionQueue.popToState(174);
         Side side = this.slots[GameState.session.localIndex];
         // Only state 174 passes true to assignBlockType, and it is followed by sendEnd instead of
         // resuming an InvokeOp.
         assignBlockType(packet.data[packet.offset++], side, true);
         this.sendEnd();
         return;
      }
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitPutStatic() {
      Card card = (Card)this.actionQueue.topCard();
      // The payload byte is set to 0 and broadcast, then the same byte is passed to card.apply.
      Packet packet = new Packet(112, this.baseOffset, 4);
      packet.data[packet.offset] = 0;
      MessageThread.broadcastData(packet);
      card.apply(this, packet.data[packet.offset++]);
   }

   private void handleReturnVoid2(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 175:
         // The finished flag makes round end happen once. A second packet in state 175 is treated
         // as a mismatch.
         if (!this.finished) {
            this.finished = true;
            MessageThread.broadcastData(packet);
            this.finishRound((int)packet.data[packet.offset++]);
         } else {
            MessageThread.sendToNamed(this, name);
         }
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitThrow() {
      Packet packet = new Packet(246, this.baseOffset, 3);
      this.actionQueue.peekCard();
      CallRule.dispatchCall(this, packet);
   }

   private void handleAthrow(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 178:
         this.actionQueue.popToState(178);
         BlockExit.applyBlockFlagged(this, packet, new BranchPeephole(packet.data, packet.offset));
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitCheckCast() {
      this.actionQueue.peekCard();
      StackOp.attempt(this, new Packet(255, this.baseOffset, 3));
   }

   private void handleCheckCast(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 178:
         this.actionQueue.popToState(178);
         BlockExit.endBlock(this, packet);
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitInstanceOf() {
      this.actionQueue.peekCard();
      RegisterCopy.finishStore(this, new Packet(258, this.baseOffset, 3));
   }

   private void handleInstanceOf(String name, Packet packet) {
      if (this.actionQueue.peekState() == 230) {
         byte slotIndex = packet.data[packet.offset++];
         LoadLocalOp loadOp = (LoadLocalOp)this.actionQueue.peekCard();
         if (loadOp.slot == slotIndex) {
            int value = this.readInt();
            Packet reply = new Packet(242, this.baseOffset, 4);
            // Only the low byte of the drawn value is sent. For example, 300 goes out as 44.
            reply.data[reply.offset++] = (byte)value;
            MessageThread.broadcastData(reply);
            this.slots[loadOp.slot].onIndexChanged(value);
            loadOp.executeNext(this);
         } else {
            MessageThread.sendToNamed(this, name);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitMonitorExit() {
      this.actionQueue.peekCard();
      ReturnCall.finishCall(this, new Packet(266, this.baseOffset, 3));
   }

   private void handleMonitorExit2(String name, Packet packet) {
      if (this.actionQueue.peekState() == 230) {
         byte slotIndex = packet.data[packet.offset++];
         LoadLocalOp loadOp = (LoadLocalOp)this.actionQueue.peekCard();
         if (loadOp.slot == slotIndex) {
            loadOp.emitAndRun(this);
         } else {
            MessageThread.sendToNamed(this, name);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitWide() {
      ((SwitchJump)this.actionQueue.peekCard()).executeSwitchFrom(this, new Packet(270, this.baseOffset, 3));
   }

   private void handleWide(String name, Packet packet) {
      if (this.actionQueue.peekState() == 232) {
         this.actionQueue.peekCard();
         CallRule.dispatchCall(this, packet);
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitMultiNewArray() {
      ((ToggleRule)this.actionQueue.peekCard()).applyToggle(this, new Packet(272, this.baseOffset, 3), false);
   }

   private void handleIfNull(String name, Packet packet) {
      if (this.actionQueue.peekState() == 232) {
         CallRule call = (CallRule)this.actionQueue.peekCard();
         // The card's fields are overwritten from the packet before the seat is checked. The call
         // stays in place even when the packet is rejected.
         call.readFrom(packet.data, packet.offset);
         if (!this.isSlot(call.seat)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         MessageThread.broadcastData(packet);
         this.actionQueue.popToState(232);
         if (this.actionQueue.peekState() == 235) {
            this.actionQueue.topCard();
         }

         // The same CallRule moves from state 232 to 235. It is recorded before the seat's flag is
         // removed and its release is cancelled.
         this.actionQueue.pushStateCard(235, call);
         this.annotator.record(call);
         this.slots[call.seat].removeFlag(call.value);
         this.bitReader.cancelRelease(call.value);
         // applyCall runs only when tryCallAction returns false.
         if (!this.tryCallAction(call.sourceIndex, call.targetIndex, call.kind, call.amount, call.step, call.flag)) {
            call.applyCall(this);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * State 203 is pushed under 202, so 202 is on top. handleJump pops 202 and then dispatches on
    * the state beneath it.
    */
   private void handleGetField2(String name, Packet packet) {
      if (this.actionQueue.peekState() == 4) {
         CompareRule compare = new CompareRule(packet.data, packet.offset);
         if (!this.isSlot(compare.source) || !this.isSlot(compare.target)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         MessageThread.broadcastData(packet);
         this.actionQueue.pushStateCard(203, compare);
         StoreJump operand = new StoreJump(compare.source, compare.target);
         this.actionQueue.pushStateCard(202, operand);
         Side side = this.slots[compare.target];
         side.stats.pending = false;
         this.slots[compare.source].removeFlag(compare.slot);
         this.bitReader.cancelRelease(compare.slot);
         // If the target side is active, handleKongSelect runs here. Otherwise the target side is
         // put into state 202 with the same operand.
         if (side.active) {
            this.handleKongSelect();
         } else {
            side.setState(202, operand);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }

   }

   private void handleJump(String name, Packet packet) {
      if (this.actionQueue.peekState() == 202) {
         StoreJump operand = (StoreJump)this.actionQueue.popToState(202);
         operand.readFrom(packet.data, packet.offset);
         // The card under 202 decides who consumes the operand. The expected states are 203, 239,
         // 246 and 252; any other state is answered as a mismatch.
         switch(this.actionQueue.peekState()) {
         case 203:
            ((CompareRule)this.actionQueue.peekCard()).applyCompare(this, operand);
            return;
         case 239:
            ((BranchOp)this.actionQueue.peekCard()).emitBranch(this, operand);
            return;
         case 246:
            ((ValueJump)this.actionQueue.peekCard()).reassign(this, operand);
            return;
         case 252:
            ((RegisterCopy)this.actionQueue.peekCard()).copyRegister(this, operand);
            return;
         default:
            MessageThread.sendToNamed(this, name);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }

   }

   private void handleLookup(String name, Packet packet) {
      if (this.actionQueue.peekState() == 237) {
         BranchOp branch = (BranchOp)this.actionQueue.peekCard();
         branch.readFrom(packet.data, packet.offset);
         if (!this.isSlot(branch.target)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         MessageThread.broadcastData(packet);
         // State 237 is replaced by 239 for the same BranchOp before the 202 operand is pushed on
         // top.
         this.actionQueue.popToState(237);
         this.actionQueue.pushStateCard(239, branch);
         StoreJump operand = new StoreJump(branch.source, branch.target);
         this.actionQueue.pushStateCard(202, operand);
         Side side = this.slots[branch.target];
         side.stats.pending = false;
         if (side.active) {
            this.handleKongSelect();
         } else {
            side.setState(202, operand);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   private void handleTryEnd(String name, Packet packet) {
      if (this.actionQueue.peekState() == 237) {
         this.actionQueue.peekCard();
         BranchOp.applyOp(this, packet);
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   private void handleSipush(String name, Packet packet) {
      if (this.actionQueue.peekState() == 240) {
         ((BranchOp)this.actionQueue.peekCard()).emitBranchAt(this, packet, packet.data[packet.offset++] & 255);
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   private void handlePutField(String name, Packet packet) {
      if (this.actionQueue.peekState() == 4) {
         ValueJump valueJump = new ValueJump(packet.data, packet.offset);
         if (!this.isSlot(valueJump.source) || !this.isSlot(valueJump.target)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         MessageThread.broadcastData(packet);
         this.actionQueue.pushStateCard(246, valueJump);
         StoreJump operand = new StoreJump(valueJump.source, valueJump.target);
         this.actionQueue.pushStateCard(202, operand);
         Side side = this.slots[valueJump.source];
         Side other = this.slots[valueJump.target];
         other.stats.pending = false;
         // countK counts on the source side, while the pending flag is cleared on the target side.
         side.stats.countK++;
         side.removeFlag(valueJump.slot);
         this.bitReader.cancelRelease(valueJump.slot);
         if (other.active) {
            this.handleKongSelect();
         } else {
            other.setState(202, operand);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }

   }

   private void handleTableFlush(String name, Packet packet) {
      if (this.actionQueue.peekState() == 248) {
         StackOp stack = (StackOp)this.actionQueue.peekCard();
         stack.readFrom(packet.data, packet.offset);
         // Every index is checked before any side draws, so a bad index leaves no side partly
         // updated.
         for (int k = 0; k < stack.indices.length; ++k) {
            if (!this.isSlot(stack.indices[k])) {
               MessageThread.sendToNamed(this, name);
               return;
            }
         }
         int i = 0;
         int[][] arrays = new int[stack.indices.length][];

         for (; i < stack.indices.length; ++i) {
            Side side = this.slots[stack.indices[i]];
            // Each side draws up to its cap. For example, maxValue 5 with 3 indices held draws 2.
            arrays[i] = this.readInts(side.maxValue - side.indices.size);
            side.applyIndices(arrays[i]);
         }

         stack.lists = arrays;
         // The broadcast is built from stack.toBytes() after lists is assigned, so it carries the
         // drawn ids.
         MessageThread.broadcastData(new Packet(254, this.baseOffset, stack.toBytes()));
         this.actionQueue.popToState(248);
         this.annotator.record(stack);
         StackOp.toggle(this);
      } else {
         MessageThread.sendToNamed(this, name);
      }

   }

   private void handleNewInstance(Packet packet) {
      ReturnOp2 ret = new ReturnOp2(packet.data, packet.offset);
      MessageThread.broadcastData(packet);
      // The packet is echoed first, then packet 17 carries the slot byte before the turn advances.
      Packet reply = new Packet(17, this.baseOffset, 4);
      int offset = reply.offset;
      reply.data[offset] = ret.slot;
      MessageThread.broadcastData(reply);
      this.advanceTurn();
   }

   /**
    * Reply code 1 rejects a join while the game is running, and code 2 rejects it when the mode's
    * size is reached. Otherwise the joiner is queued and sent the mode.
    */
   private void writeFrames(ByteArrayPacket message) throws UnsupportedEncodingException {
      if (GameState.running) {
         byte[] bytes = new byte[] { 1 };
         MessageThread.broadcastMessage(new ByteArrayPacket((byte)3, bytes));
      } else if (this.activeCount >= BattleAi.getSizeForType(GameState.gameMode)) {
         byte[] bytes = new byte[] { 2 };
         MessageThread.broadcastMessage(new ByteArrayPacket((byte)3, bytes));
      } else {
         CardInfo info = new CardInfo(false);
         info.load(message.payload, 0);
         this.queueMessage(info);
         byte[] bytes = new byte[] { (byte)this.mode };
         ByteArrayPacket seatReply = new ByteArrayPacket((byte)27, bytes);
         MessageThread.sendMessage(this, info.key, seatReply);
         byte[] payload = this.computers.serialize();
         // The frame is the joiner's key followed by the serialized list, so it is one byte longer
         // than the payload.
         byte[] framed = new byte[payload.length + 1];
         System.arraycopy(payload, 0, framed, 1, payload.length);
         framed[0] = info.key;
         byte[] infoBytes = info.serialize();
         // With no effects counted, the frame goes out through the session. Otherwise it goes to
         // the joiner, and every other listed entry receives the joiner's info as a type 4
         // message.
         if (GameState.effectManager.count <= 0) {
            ByteArrayPacket frame = new ByteArrayPacket((byte)2, framed);
            GameState.session.send(frame);
         } else {
            ByteArrayPacket frame = new ByteArrayPacket((byte)2, framed);
            MessageThread.sendMessage(this, info.key, frame);
            int i = 0;

            for(int size = this.computers.cards.size(); i < size; ++i) {
               CardInfo other = this.computers.get(i);
               if (other.key != info.key) {
                  ByteArrayPacket frame2 = new ByteArrayPacket((byte)4, infoBytes);
                  MessageThread.sendMessage(this, other.key, frame2);
               }
            }
         }

         // Seat flags 1 to 5 are replayed to the joiner; index 0 is never sent.
         for(int i = 1; i < 6; ++i) {
            this.setSeatFlag(info.key, (byte)i, this.seatFlags[i]);
         }

      }
   }

   private void handleIinc(String name, Packet packet) {
      if (this.actionQueue.peekState() == 175) {
         byte slotIndex = packet.data[packet.offset++];
         if (!this.isSlot(slotIndex)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         Side side = this.slots[slotIndex];
         // Each slot may acknowledge once; depth counts the acknowledgements. When every slot has
         // acknowledged, onAllSlotsAcknowledged runs. A repeated acknowledgement is rejected.
         if (!side.acknowledged) {
            side.acknowledged = true;
            ++this.depth;
            if (this.depth >= this.slots.length) {
               this.onAllSlotsAcknowledged();
            }
         } else {
            MessageThread.sendToNamed(this, name);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }

   }

   private void handleFlagOp2(String name, boolean flag) {
      switch(this.actionQueue.peekState()) {
      case 164:
         // The RelJump is popped off state 164 and given the flag before generate runs.
         RelJump relJump = (RelJump)this.actionQueue.popToState(164);
         relJump.flag = flag;
         relJump.generate(this);
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   private void handleFieldAccess(Packet packet) {
      // Invalid target or general indices are dropped with no reply, unlike the other handlers.
      FrameJump frame = new FrameJump(packet.data, packet.offset);
      if (!this.isSlot(frame.target) || frame.generalIndex < 0 || frame.generalIndex >= GameState.generals.length) {
         return;
      }
      Side side = this.slots[frame.target];
      // Card ids come in pairs that act alike, such as 0 and 6 or 1 and 7. Most cases need state 4
      // and the target to be the current slot; otherwise only the target is answered.
      switch(((TacticCard)GameState.generals[frame.generalIndex]).cardId) {
      case 0:
      case 6:
         if (this.actionQueue.peekState() == 4 && frame.target == this.currentSlot.index) {
            side.stats.countA++;
            // Two ids are drawn, and each is sent as one byte.
            int[] ids = this.readInts(2);
            frame.payload = new byte[ids.length];

            for (int i = 0; i < ids.length; i++) {
               frame.payload[i] = (byte)ids[i];
            }

            side.applyIndices(ids);
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.target);
         }
         break;
      case 1:
      case 7:
         if (this.actionQueue.peekState() == 4 && frame.target == this.currentSlot.index) {
            side.stats.countB++;
            side.stats.countC++;
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.target);
         }
         break;
      case 2:
      case 8:
         if (this.actionQueue.peekState() == 4 && frame.target == this.currentSlot.index) {
            side.stats.countD++;
            side.value = side.maxValue;
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.target);
         }
         break;
      case 3:
      case 9:
         if (this.actionQueue.peekState() == 4 && frame.target == this.currentSlot.index) {
            side.stats.countE++;
            // A side with nothing to collect still broadcasts, but its payload is left unchanged.
            int[] ids = side.collectIndices(false, true);
            if (ids != null && ids.length > 0) {
               side.allFlagged(ids);
               this.bitReader.cancelReleaseAll(ids);
               int[] ids1 = this.readInts(ids.length);
               // layout: count, removed ids, count, new ids
               frame.payload = new byte[ids.length + 1 + 1 + ids1.length];
               int pos = 0 + 1;
               frame.payload[0] = (byte)ids.length;
               int i = 0;
               while (i < ids.length) {
                  frame.payload[pos] = (byte)ids[i];
                  i++;
                  pos++;
               }

               int pos2 = pos + 1;
               frame.payload[pos] = (byte)ids1.length;
               int j = 0;
               while (j < ids1.length) {
                  frame.payload[pos2] = (byte)ids1[j];
                  j++;
                  pos2++;
               }

               side.applyIndices(ids1);
            }

            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.target);
         }
         break;
      case 4:
      case 10:
         if (this.actionQueue.peekState() == 4 && frame.target == this.currentSlot.index) {
            side.stats.countG++;
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.target);
         }
         break;
      case 5:
      case 11:
         if (this.actionQueue.peekState() == 4 && frame.target == this.currentSlot.index) {
            side.stats.countH++;
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.target);
         }
         break;
      case 12:
      case 13:
         // Cards 12 and 13 act only while an InvokeOp in state 12 targets this side. They set the
         // invoking slot's value to 1 before the loop resumes.
         if (this.actionQueue.peekState() == 12) {
            InvokeOp invoke = (InvokeOp)this.actionQueue.peekCard();
            if (invoke.target == frame.target) {
               MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
               side.stats.countI++;
               this.slots[invoke.slot].value = 1;
               invoke.emitLoop(this);
            } else {
               MessageThread.sendTo(this, frame.target);
            }
         } else {
            MessageThread.sendTo(this, frame.target);
         }
         break;
      case 14:
         // Card 14 applies and broadcasts whatever the state or the turn.
         side.stats.countJ++;
         MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         break;
      case 15:
         if (this.actionQueue.peekState() == 4 && frame.target == this.currentSlot.index) {
            side.stats.countL++;
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.target);
         }
      }

   }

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
			MessageThread.broadcastMessage(packet);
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
				MessageThread.sendAllData(this, selection.seats[i], packets);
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
				MessageThread.sendTo(this, give.source);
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
				MessageThread.sendTo(this, trick.source);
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
				MessageThread.sendTo(this, play.source);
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

	/**
	 * A claim is only acted on while state 4 is on top; otherwise it is forwarded to the sender
	 * named by in1.
	 */
	private void handleClaim(final String in1, final Packet in2) {
		final int current = this.actionQueue.peekState();
		if (current == 4) {
			final LoopRule claim = new LoopRule(in2.data, in2.offset);
			final Side slot = this.slots[claim.slot];
			// A claim is only applied here when its slot is the seat this side currently holds; a
			// claim for another seat is passed on to that seat.
			if (this.currentSlot.seat == slot.seat) {
				this.sendDiscard(claim.slot);
				slot.removeFlag(claim.value);
				this.bitReader.cancelRelease(claim.value);
				// Pushed before the rebroadcast and before finishLoop, so the claim card is on the
				// stack when they run.
				this.actionQueue.pushStateCard(35, claim);
				MessageThread.broadcastData(in2);
				// Without indices there are no sides to advance, so the loop ends here.
				if (claim.indices == null) {
					LoopRule.finishLoop(this);
					return;
				}
				if (!this.canApply(claim.slot, claim.mode, (byte)6, new int[] { claim.value })) {
					// Step per side is 1, or 100 in mode 2.
					int n = 1;
					if (this.mode == 2) {
						n = 100;
					}
					// first and last are 1-based positions in indices, so i - 1 is the array
					// index; first 1 and last 3 read indices[0] to indices[2].
					for (int i = claim.first; i <= claim.last; ++i) {
						final Side side = this.slots[claim.indices[i - 1]];
						// Sides already at their limit are left as they are.
						if (side.count < side.limit) {
							side.advance(n);
						}
					}
					LoopRule.finishLoop(this);
				}
				return;
			}
			MessageThread.sendTo(this, claim.slot);
		}
		else {
			MessageThread.sendToNamed(this, in1);
		}
	}
	
	/**
	 * Broadcasts the top state of the target slot's stack as a one-byte payload, then hands that
	 * same byte to the action.
	 */
	public final void handleDrawTile() {
		final StoreOp action = (StoreOp)this.actionQueue.topCard();
		final Packet packet = new Packet(147, this.baseOffset, 4);
		final Side slot = this.slots[action.targetSlot];
		packet.data[packet.offset] = (byte)slot.stack.stateAt(0);
		MessageThread.broadcastData(packet);
		// The post-increment moves offset past the byte only after it has been read back.
		action.emitCheckValue(this, packet.data[packet.offset++]);
	}

	public final void handleSkip() {
		final StoreOp drawTileOp = (StoreOp)actionQueue.topCard();
		final Packet reply = new Packet(148, this.baseOffset, 4);

		// -1 marks that no tile is chosen; after the mask below it arrives as tileCode 255.
		reply.data[reply.offset] = -1;
		MessageThread.broadcastData(reply);

		final byte slotIndex = reply.data[reply.offset++];
		// The mask turns the signed byte into 0..255, so -1 becomes 255.
		final int tileCode = 0xFF & slotIndex;
		drawTileOp.emitConstOp(this, tileCode);
	}
	
	/**
	 * This handler and the two below pop to their own state and clear pending before running the
	 * card's action.
	 */
	public final void handleOpenMeld() {
		final ConditionalJump conditionalJump = (ConditionalJump)this.actionQueue.popToState(163);
		conditionalJump.pending = false;
		conditionalJump.executeConditional(this);
	}
	
	public final void handleMeldCall() {
		final RelJump relJump = (RelJump)this.actionQueue.popToState(164);
		relJump.pending = false;
		relJump.generate(this);
	}
	
	public final void handlePong() {
		final CompareJump2 fieldSync = (CompareJump2)this.actionQueue.popToState(170);
		fieldSync.pending = false;
		fieldSync.executeCompare(this);
	}
	
	public final void handleKongSelect() {
		// The popped kong card takes its value from the top of the stack of the slot named by the
		// card beneath it, and that card then consumes it.
		final StoreJump kong = (StoreJump)this.actionQueue.popToState(202);
		switch (this.actionQueue.peekState()) {
			case 203: {
				final CompareRule kong2 = (CompareRule)this.actionQueue.peekCard();
				kong.value = this.slots[kong2.slot].stack.stateAt(0);
				kong2.applyCompare(this, kong);
				break;
			}
			case 239: {
				final BranchOp chow = (BranchOp)this.actionQueue.peekCard();
				kong.value = this.slots[chow.slot].stack.stateAt(0);
				chow.emitBranch(this, kong);
				break;
			}
			case 246: {
				final ValueJump tileClaim = (ValueJump)this.actionQueue.peekCard();
				kong.value = this.slots[tileClaim.slot].stack.stateAt(0);
				tileClaim.reassign(this, kong);
				break;
			}
			case 252: {
				final RegisterCopy load = (RegisterCopy)this.actionQueue.peekCard();
				kong.value = this.slots[load.slot].stack.stateAt(0);
				load.copyRegister(this, kong);
				break;
			}
			// Any other state beneath leaves the kong card popped and unused.
			default:
				break;
		}
	}
	
	/**
	 * Picks a random candidate for the chow slot. The candidate array must not be empty, since
	 * nextInt(0) throws IllegalArgumentException.
	 */
	public final void handleRandomMeld() {
		final BranchOp chow = (BranchOp)actionQueue.peekCard();
		final Card[] candidates = slots[chow.slot].collectCandidates(false, true, true, false);
		final int value = candidates[GameUtils.random.nextInt(candidates.length)].value;
		final Packet cpPacket = new Packet(250, baseOffset, 4);
		cpPacket.data[cpPacket.offset++] = (byte)value;

		chow.emitBranchAt(this, cpPacket, value);
	}

	public final void handleRonCall() {
		((SwitchRule)actionQueue.peekCard()).applySwitchCall(this, new Packet(262, baseOffset, 3));
	}

	/**
	 * Sends the first non-negative target. If no target is non-negative, the last one is sent; an
	 * empty array sends -1.
	 */
	public final void handleDiscardChoice() {
		final SwitchRule cond = (SwitchRule)actionQueue.peekCard();
		final int[] targets = cond.targets;
		int value = -1;
		for (int i = 0;i < targets.length; i++) {
			value = targets[i];
			if (value >= 0) {
				break;
			}
		}
		final Packet packet = new Packet(263, baseOffset, 4);
		// Only the low 8 bits of the value go into the packet.
		packet.data[packet.offset++] = (byte)value;
		cond.applySwitchValue(this, packet, value);
	}
	
	public final void handleRoundEnd() {
		this.actionQueue.peekCard();
		FieldRule.applyField(this, new Packet(268, this.baseOffset, 3));
	}

	@Override
	public final void onReady() {
        GameState.inGame = true;
	}

	/**
	 * A local seat is resolved at once: broadcast 217, pop the state just pushed, then dispatch. A
	 * remote seat keeps state 216 with its card until it is resolved.
	 */
	public final void dealToSeat(byte in1) {
		final OpcodeDispatch action = new OpcodeDispatch(in1);
		this.actionQueue.pushStateCard(216, action);
		final Side slot = this.slots[in1];
		if (slot.local) {
			MessageThread.broadcastData(new Packet(217, this.baseOffset, 3));
			this.actionQueue.popToState(216);
			OpcodeDispatch.dispatch(this);
		}
		else {
			slot.setState(216, action);
		}
	}
	
	public final void sendActionPair(final byte in1, final byte in2) {
		// With capability 50 the seat map is built from the current seat; otherwise it is built
		// from in2.
		final byte[] seats = this.currentSlot.hasCapability(50, false) ?
			JsonUtils.buildSeatMapFrom(in1, this.currentSlot.seat, slots) :
			JsonUtils.buildSeatMap(in2, in1, slots);
		new InvokeOp(in1, in2, seats).emitSplit(this);
	}

	public final void sendMeldOffer(final byte in1, final byte in2, final int in3) {
		final int[] ints = this.readInts(in3);
		final LookupTable action = new LookupTable(in1, in2, ints);
		// No state is pushed here; the value is applied straight to the slot.
		MessageThread.broadcastData(new Packet(180, this.baseOffset, action.size()));
		this.slots[action.slot].applyValue(action.value);
	}

	public final void broadcastMove(final byte in1,
			final byte in2,
			final int in3,
			final byte in4,
			final byte in5) {
		final IndexedStore action = new IndexedStore(in1, in2, in4, in5);
		action.position = in3;
		// A negative in5 means no separate origin, so the mover's own seat is used.
		if (in5 < 0) {
			action.origin = in1;
		}
		this.actionQueue.pushStateCard(106, action);
		final Side slot = this.slots[in1];
		if (slot.local) {
			this.resolveState106();
		}
		else {
			slot.setState(106, action);
		}
	}

	public final void sendTileOffer(final byte in1, final int in2, final int in3) {
		final int[] ints = this.readInts(in3);
		final SwitchDispatch action = new SwitchDispatch(in1, (byte)in2, ints);
		this.actionQueue.pushStateCard(169, action);
		// The same bytes go out as packet 128 to everyone and as packet 129 to the local action.
		// The timeout path rebuilds 129 from toBytes.
		final byte[] buildCommand = action.toBytes();
		MessageThread.broadcastData(new Packet(128, this.baseOffset, buildCommand));
		final Side slot = this.slots[action.slot];
		if (slot.local) {
			action.execute(this, new Packet(129, this.baseOffset, buildCommand));
		}
		else {
			slot.setState(169, action);
		}
	}
	
	public final void sendRequestList(final byte in1, final int[] in2) {
		final LoadOp action = new LoadOp(in1, in2);
		this.actionQueue.pushStateCard(105, action);
		final Side slot = this.slots[in1];
		if (slot.local) {
			this.resolveState105();
		}
		else {
			slot.setState(105, action);
		}
	}

	/**
	 * Clears the counters and the computer list and frees all eight seats. boundRoomId -1 means
	 * onTick's room check passes for any session room id other than -1.
	 */
	public final void resetRoom(final int in1) {
		GameState.gameMode = in1;
		this.mode = in1;
		this.pendingCount = 0;
		this.activeCount = 0;
		this.computerCount = 0;
		this.computers.cards.removeAllElements();
		this.boundRoomId = -1;
		for (int i = 0; i < this.active.length; ++i) {
			this.active[i] = true;
		}
	}

	/**
	 * The payload is {seat, 1} when the flag is set and {seat, 0} when it is cleared, since a new
	 * byte array starts zeroed.
	 */
	public final void setSeatFlag(final int in1, final byte in2, final boolean in3) {
		this.seatFlags[in2] = in3;
		ByteArrayPacket byteArrayPacket;
		if (in3) {
			final byte[] array = { in2, 1 };
			byteArrayPacket = new ByteArrayPacket((byte)21, array);
		}
		else {
			final byte[] array2 = new byte[2];
			array2[0] = in2;
			byteArrayPacket = new ByteArrayPacket((byte)21, array2);
		}
		MessageThread.sendMessage(this, (byte)in1, byteArrayPacket);
	}
	
	@Override
	public final
		void onState(int in1, String in2) {
		String info = "state: " + in1 + "  " + in2;
		switch (in1) {
			// State 1 records the local Bluetooth address before building the handshake. A failure
			// shows the connect-failed message on the room screen.
			case 1: {
				final String address = BluetoothConnector.getLocalAddress();
				GameState.session.transport.localAddress = address;
				try {
					final byte[] keyOffer = GameState.session.transport.buildHandshake();
					final ByteArrayPacket byteArrayPacket = new ByteArrayPacket((byte)1, keyOffer);
					GameState.mainMenu.send(byteArrayPacket);
				}
				catch (Exception e) {
					e.printStackTrace();
	                Container screen = GameView.getInstance().getCurrentScreen();
	                if (screen != null && screen instanceof BluetoothRoomScreen) {
	                	((BluetoothRoomScreen) screen).showConnectFailed();
					}
				}
				break;
			}
			case 2: {
	            Container screen = GameView.getInstance().getCurrentScreen();
	            if (screen != null && screen instanceof BluetoothRoomScreen) {
	            	((BluetoothRoomScreen) screen).showConnectFailed();
				}
				break;
			}
			case 3: {
				// in2 must be a decimal number here; anything else throws NumberFormatException
				// out of onState.
				GameState.turnCount = Integer.parseInt(in2);
				GameState.elapsedTime = System.currentTimeMillis();
				break;
			}
			case 4: {
				GameState.turnCount = 0;
				MessageToast.getInstance().show("请设置蓝牙可见, 不然其他人可能查找不到您");
				break;
			}
			// State 5 does the same handshake as state 1 with the Wi-Fi IP address, but a failure
			// is only logged.
			case 5: {
				String addr = WifiController.getIpAddress();
				GameState.session.transport.localAddress = addr;
				try {
					byte[] keyOffer = GameState.session.transport.buildHandshake();
					ByteArrayPacket packet = new ByteArrayPacket((byte)1, keyOffer);
					GameState.mainMenu.send(packet);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 6: {
	            Container screen4 = GameView.getInstance().getCurrentScreen();
	            if (screen4 != null && screen4 instanceof NetworkMenuScene) {
					NetworkMenuScene screen5 = (NetworkMenuScene) screen4;
					// The message stays for 5000 ms, and the menu is unlocked again.
					GameView.getInstance().showMessageFor("连接失败，请确认和房主在相同的无线网", 5000L);
					screen5.setLocked(false, false);
				}
				break;
			}
			default:
				break;
		}
	}
	
	// Resolves the pending action of the current state once the timeout has passed.
	@Override
    public final void onTick(long currentTime) {
        try {
            // endTime is when the last timeout fired, so this waits deadline units past it; with
            // deadline 3000 and endTime 10000 it fires at 13000 or later.
            if (currentTime - this.endTime >= this.deadline) {
                // Resolution runs under this object's lock.
                synchronized (this) {
                    // Timeouts only fire while the feature is off or the room bound here differs
                    // from the session's room.
                    if (!GameState.featureEnabled 
                    		|| this.boundRoomId != GameState.session.roomId) {
                        // Reset before the handler runs, so a handler that throws still waits a
                        // full deadline before the next attempt.
                        this.endTime = currentTime;

                        final int actionState = this.actionQueue.peekState();
                        String msg = "room manager time out: " + actionState; 

                        // States not listed here have no timeout action and stay on the stack.
                        switch (actionState) {
                            case 4: {
                                resolveState4();
                                break;
                            }
                            case 5: {
                                this.sendDiscard(15);
                                break;
                            }
                            case 8: {
                                resolveState8();
                                break;
                            }
                            case 12: {
                                resolveState12();
                                break;
                            }
                            case 15: {
                                MessageThread.broadcastData(new Packet(37, this.baseOffset, 3));
                                final BranchPeephole decision = (BranchPeephole)this.actionQueue.peekCard();
                                decision.state = 2;
                                decision.dispatchState(this);
                                break;
                            }
                            case 21: {
                                resolveState21();
                                break;
                            }
                            case 25: {
                                resolveState25();
                                break;
                            }
                            case 29: {
                                final IterRule chowMash = (IterRule)this.actionQueue.peekCard();
                                chowMash.applyIterFlag(this, true);
                                break;
                            }
                            case 32: {
                                final CallChain decisionStash = (CallChain)this.actionQueue.peekCard();
                                decisionStash.emitStore(this);
                                break;
                            }
                            case 38: {
                                resolveState38();
                                break;
                            }
                            case 46: {
                                resolveState46();
                                break;
                            }
                            case 51: {
                                resolveState51();
                                break;
                            }
                            case 55: {
                                resolveState55();
                                break;
                            }
                            case 57: {
                                resolveState57();
                                break;
                            }
                            case 62: {
                                // This state is popped before its action runs, unlike the
                                // neighbouring cases, which only peek.
                                final StoreSlotOp pongMash = (StoreSlotOp)this.actionQueue.popToState(62);
                                pongMash.executeStore(this);
                                break;
                            }
                            case 63: {
                                resolveState63();
                                break;
                            }
                            case 72: {
                                resolveState72();
                                break;
                            }
                            case 88: {
                                resolveState88();
                                break;
                            }
                            case 89: {
                                resolveState89();
                                break;
                            }
                            case 92: {
                                resolveState92();
                                break;
                            }
                            case 102: {
                                resolveState102();
                                break;
                            }
                            case 105: {
                                resolveState105();
                                break;
                            }
                            case 106: {
                                resolveState106();
                                break;
                            }
                            case 110: {
                                resolveState110();
                                break;
                            }
                            case 113: {
                                resolveState113();
                                break;
                            }
                            case 114: {
                                resolveState114();
                                break;
                            }
                            case 118: {
                                resolveState118();
                                break;
                            }
                            case 123: {
                                resolveState123();
                                break;
                            }
                            case 134: {
                                resolveState134();
                                break;
                            }
                            case 136: {
                                final LoadDispatch idleWatch = (LoadDispatch)this.actionQueue.peekCard();
                                final Packet protoMsg = new Packet(64, this.baseOffset, 4);
                                protoMsg.data[protoMsg.offset++] = idleWatch.opcode;
                                idleWatch.continueDispatch(this, protoMsg);
                                break;
                            }
                            case 137: {
                                resolveState137();
                                break;
                            }
                            case 139: {
                                resolveState139();
                                break;
                            }
                            case 140: {
                                resolveState140();
                                break;
                            }
                            case 146: {
                                handleDrawTile();
                                break;
                            }
                            case 147: {
                                handleSkip();
                                break;
                            }
                            case 163: {
                                handleOpenMeld();
                                break;
                            }
                            case 164: {
                                handleMeldCall();
                                break;
                            }
                            case 165: {
                                final Packet declarePacket = new Packet(162, this.baseOffset, 3);
                                this.actionQueue.popToState(165);
                                BlockEnter.beginBlock(this, declarePacket);
                                break;
                            }
                            case 170: {
                                handlePong();
                                break;
                            }
                            case 169: {
                                final SwitchDispatch opcodeStash = (SwitchDispatch)this.actionQueue.peekCard();
                                opcodeStash.execute(this, new Packet(129, this.baseOffset, opcodeStash.toBytes()));
                                break;
                            }
                            case 175: {
                                resolveState175();
                                break;
                            }
                            case 178: {
                                final Packet declarePacketTail = new Packet(176, this.baseOffset, 3);
                                this.actionQueue.popToState(178);
                                BlockExit.endBlock(this, declarePacketTail);
                                break;
                            }
                            case 179: {
                                resolveState179();
                                break;
                            }
                            case 188: {
                                resolveState188();
                                break;
                            }
                            case 191: {
                                resolveState191();
                                break;
                            }
                            case 195: {
                                resolveState195();
                                break;
                            }
                            case 202: {
                                handleKongSelect();
                                break;
                            }
                            case 212: {
                                final GotoChain kongStash = (GotoChain)this.actionQueue.peekCard();
                                kongStash.emitPush(this);
                                break;
                            }
                            case 224: {
                                resolveState224();
                                break;
                            }
                            case 226: {
                                resolveState226();
                                break;
                            }
                            case 230: {
                                final LoadLocalOp kongIdle = (LoadLocalOp)this.actionQueue.peekCard();
                                kongIdle.emitAndRun(this);
                                break;
                            }
                            case 240: {
                                handleRandomMeld();
                                break;
                            }
                            case 232: {
                                resolveState232();
                                break;
                            }
                            case 251: {
                                resolveState251();
                                break;
                            }
                            case 237: {
                                this.actionQueue.peekCard();
                                BranchOp.applyOp(this, new Packet(249, this.baseOffset, 3));
                                break;
                            }
                            case 259: {
                                resolveState259();
                                break;
                            }
                            case 248: {
                                resolveState248();
                                break;
                            }
                            case 261: {
                                handleRoundEnd();
                                break;
                            }
                            case 256: {
                                handleRonCall();
                                break;
                            }
                            case 257: {
                                handleDiscardChoice();
                                break;
                            }
                            case 266: {
                                resolveState266();
                                break;
                            }
                            case 264: {
                                resolveState264();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Every Throwable stops here, so a failing handler never reaches the tick caller.
            t.printStackTrace();
        }
    }

	/**
	 * A live thread is reused and the callback runs at once on the caller's thread; otherwise a
	 * new thread is started and is given the callback.
	 */
	public final void startThread(final ThreadCallback in1) {
		if (this.messageThread != null && this.messageThread.isAlive()) {
			in1.onThreadReady();
		}
		else {
			this.messageThread = new MessageThread(this);
			this.messageThread.startThread(in1);
		}
	}

	/**
	 * Offers pending calls one level at a time: 0 for pendingAction, 1 for pendingSwap, 2 for
	 * pendingPair. The card on state 226 is reused across calls, so its level only rises and an
	 * offer is not repeated.
	 */
	public final void checkCalls(final Side in0) {
		IncRule chowPong;
		if (this.actionQueue.peekState() != 226) {
			chowPong = new IncRule(in0.seat);
			this.actionQueue.pushStateCard(226, chowPong);
		}
		else {
			chowPong = (IncRule)this.actionQueue.peekCard();
		}
		if (in0.pendingAction != null && chowPong.level < 0) {
			chowPong.level = 0;
			if (in0.local) {
				resolveState226();
			}
			else {
				in0.setState(226, chowPong);
			}
		}
		else if (in0.pendingSwap != null && chowPong.level <= 0) {
			chowPong.level = 1;
			if (in0.local) {
				resolveState226();
			}
			else {
				in0.setState(226, chowPong);
			}
		}
		else if (in0.pendingPair != null && chowPong.level < 2) {
			chowPong.level = 2;
			if (in0.local) {
				resolveState226();
			}
			else {
				in0.setState(226, chowPong);
			}
		}
		else {
			// With nothing left to offer, state 226 is removed and the state is sent.
			this.actionQueue.popToState(226);
			this.sendState(true);
		}
	}
	
	public final void sendTileSwap(final Side in1, final Side in2) {
		final InvokeRewriter action = new InvokeRewriter(in1.seat, in2.seat);
		this.actionQueue.pushStateCard(92, action);
		if (in1.local) {
			this.resolveState92();
		}
		else {
			in1.setState(92, action);
		}
	}
	
	// Moves the turn on to the next seat, skipping and announcing marked seats on the way.
	public final void advanceTurn(final BattleUnit in1) {
        BattleUnit slot = in1;

        // The loop ends only at a passTurn followed by return; every continue restarts from the
        // seat just reached.
        while (true) {
            slot.isInvisible = false;

            if (this.mode == 3) {
                Side stater = this.slots[this.defaultSlot];
                // While the default seat is ready, turns move seat by seat. Marked seats are
                // unmarked, announced with packet 230 and passed over.
                if (stater.state.ready) {
                    slot = JsonUtils.findNextUnit(slot, this.slots);

                    if (slot.state.marked) {
                        slot.state.marked = false;
                        byte[] buf = { slot.seat };
                        Packet packet = new Packet(230, this.baseOffset, buf);
                        MessageThread.broadcastData(packet);
                        continue;
                    }
                    this.passTurn(slot.seat);
                } else {
                    byte last;
                    // A non-default seat ends up skipped and is announced as packet 232 {seat, 1}.
                    // Unless blocked is set, the turn then goes back to the default seat.
                    if (slot.seat != this.defaultSlot) {
                        slot.state.skipped = true;
                        byte[] buf = { slot.seat, 1 };
                        Packet packet = new Packet(232, this.baseOffset, buf);
                        MessageThread.broadcastData(packet);
                        if (!this.blocked) {
                            last = this.defaultSlot;
                        } else {
                            last = -1;
                        }
                    } else {
                        last = -1;
                    }
                    if (last < 0) {
                        // Looks for the next unskipped seat after the default seat. Wrapping round
                        // to the default seat clears every other seat's skipped flag, announces
                        // each as {seat, 0}, and restarts from the seat after the default seat.
                        BattleUnit target = JsonUtils.findNextUnit(stater, this.slots);
                        while (target.state.skipped) {
                            target = JsonUtils.findNextUnit(target, this.slots);

                            if (target.seat == this.defaultSlot) {
                                for (int i = this.slots.length - 1; i >= 0; i--) {
                                    if (i != this.defaultSlot) {
                                        BattleUnit n = this.slots[i];
                                        n.state.skipped = false;

                                        byte[] buf = new byte[2];
                                        buf[0] = n.seat;
                                        Packet packet = new Packet(232,
                                                this.baseOffset, buf);
                                        MessageThread.broadcastData(packet);
                                    }
                                }

                                target = JsonUtils.findNextUnit(stater, this.slots);
                                break;
                            }
                        }
                        last = target.seat;
                    }

                    slot = this.slots[last];
                    // A marked seat is unmarked and announced. With a nonzero ownerIndex it is
                    // also skipped and blocked is cleared; otherwise blocked is set. Either way
                    // the search runs again from it.
                    if (slot.state.marked) {
                        slot.state.marked = false;

                        byte[] dest = { last };
                        Packet packet = new Packet(230, this.baseOffset, dest);
                        MessageThread.broadcastData(packet);

                        if (slot.ownerIndex != 0) {
                            this.blocked = false;
                            slot.state.skipped = true;

                            byte[] buf = { slot.seat, 1 };
                            packet = new Packet(232, this.baseOffset, buf);
                            MessageThread.broadcastData(packet);
                            continue;
                        }
                        this.blocked = true;
                        continue;
                    }
                    this.passTurn(last);
                }
            } else {
                // In other modes the turn moves to the next seat, passing over marked seats after
                // announcing them.
                final byte next = JsonUtils.findNextSeat(slot,
                        this.slots);
                slot = this.slots[next];
                if (slot.state.marked) {
                    slot.state.marked = false;

                    byte[] dest = { next };
                    Packet packet = new Packet(230, this.baseOffset, dest);
                    MessageThread.broadcastData(packet);
                    continue;
                }
                this.passTurn(next);
            }
            return;
        }
    }
    
	/**
	 * Seats the card in the lowest free seat; key is the seat index plus one, so seat 0 gets key
	 * 1.
	 */
	public final
		void addToRoom(final CardInfo cardInfo) {
		final int maxSize = BattleAi.getSizeForType(GameState.gameMode);
		// Fails once pendingCount reaches the size for the game mode.
		if (this.pendingCount >= maxSize) {
			throw new IllegalArgumentException("the room size is bigger than maxPlayerNums : " + maxSize);
		}

		byte size = 0;
		while (size < this.active.length) {
			if (!this.active[size]) {
				++size;
			}
			else {
				cardInfo.key =  (byte) (size + 1);
				this.active[size] = false;
				// The first entry is enabled and visible. Later active entries are hidden, and
				// later inactive ones are shown as computers named with a running count, so the
				// second computer's name ends in 2.
				if (this.pendingCount > 0) {
					if (cardInfo.active) {
						cardInfo.enabled = false;
						cardInfo.visible = false;
					}
					else {
						cardInfo.enabled = false;
						cardInfo.visible = true;
						this.computerCount++;
						cardInfo.name = "电脑" + this.computerCount;
					}
				}
				else {
					cardInfo.enabled = true;
					cardInfo.visible = true;
				}
				this.pendingCount++;
				this.computers.add(cardInfo);
				break;
			}
		}
		// activeCount counts only visible entries.
		if (cardInfo.visible) {
			++this.activeCount;
		}
	}

    /**
     * startThread must have created messageThread first; the packet is only queued here.
     */
    public final void sendPacket(ByteArrayPacket packet) {
        MessageThread localMessageThread = this.messageThread;
        localMessageThread.enqueuePending(packet);
    }

	@Override
	public final void onMessage(final String in1) {
        Container screen =  GameView.getInstance().getCurrentScreen();
        if (screen != null && screen instanceof BluetoothRoomScreen) {
        	((BluetoothRoomScreen) screen).addMessage(in1);
		}
	}

    /**
     * Handles one incoming message by its id. A message that does not fit the
     * current state is rejected back to its sender.
     */
    public final void visitInstruction(String target, Packet ordinal) {
        switch (ordinal.id) {
            case 10: {
                byte opOne = ordinal.data[ordinal.offset++];
                byte opTwo = ordinal.data[ordinal.offset++];
                if (!isSeat(opOne)) {
                    MessageThread.sendToNamed(this, target);
                    break;
                }
                Side slotObjOne = slots[opOne];
                if (slotObjOne.ownerIndex == 0) {
                    handleUnownedSeat(opTwo);
                } else {
                    handleOwnedSeat(opOne, opTwo);
                }
                break;
            }
            case 14: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    CondJumpOp condJumpOp = new CondJumpOp(ordinal.data, ordinal.offset);
                    if (condJumpOp.seat != currentSlot.playerId) {
                        MessageThread.sendToNamed(this, target);
                    } else {
                        MessageThread.broadcastData(ordinal);
                        actionQueue.popToState(4);
                        actionQueue.pushStateCard(5, condJumpOp);
                        condJumpOp.cleansePlayer(this);
                        int evalResult = BattleAi.evaluateSeat(this.currentSlot, this.slots, this.mode);
                        if (condJumpOp.target > 0 || evalResult >= this.currentSlot.settings.threshold) {
                            advanceTurn();
                        } else {
                            if (this.currentSlot.pending) {
                                handlePendingState(15);
                            } else {
                                this.currentSlot.setState(5, null);
                            }
                        }
                    }
                }
                break;
            }
            case 15: {
                int currentState = actionQueue.peekState();
                if (currentState != 5) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    CondJumpOp condJumpOp = (CondJumpOp)actionQueue.peekCard();
                    condJumpOp.load(ordinal.data, ordinal.offset);
                    if (condJumpOp.seat != currentSlot.playerId) {
                        MessageThread.sendToNamed(this, target);
                    } else {
                        MessageThread.broadcastData(ordinal);
                        condJumpOp.cleansePlayer(this);
                        int zz = BattleAi.evaluateSeat(this.currentSlot, this.slots, this.mode);
                        if (condJumpOp.target > 0 || zz >= this.currentSlot.settings.threshold) {
                            advanceTurn();
                        }
                    }
                }
                break;
            }
            case 17: {
                int currentState = actionQueue.peekState();
                if (currentState != 4 && currentState != 5) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    byte opOne = ordinal.data[ordinal.offset++];
                    if (currentSlot.playerId == opOne) {
                        MessageThread.broadcastData(ordinal);
                        advanceTurn();
                    } else {
                        MessageThread.sendToNamed(this, target);
                    }
                }
                break;
            }
            case 18: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    ConstantPush constantPush = new ConstantPush(ordinal.data, ordinal.offset);
                    if (!isSeat(constantPush.seat) || !isCard(constantPush.value)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[constantPush.seat];
                    if (currentSlot.playerId == slotObjOne.playerId) {
                        MessageThread.broadcastData(ordinal);
                        slotObjOne.releaseItem(constantPush.value);
                        if (slotObjOne.attackHorse != null && slotObjOne.attackHorseIndex >= 0) {
                            applyLinks(slotObjOne, new int[]{slotObjOne.attackHorseIndex});
                        }
                        slotObjOne.attackHorse = (game.card.AttackHorse) GameState.cards[constantPush.value];
                        slotObjOne.attackHorseIndex = constantPush.value;
                        afterCardPlayed();
                    } else {
                        MessageThread.sendTo(this, constantPush.seat);
                    }
                }
                break;
            }
            case 19: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    SlotOp2 two = new SlotOp2(ordinal.data, ordinal.offset);
                    if (!isSeat(two.seat) || !isCard(two.value)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjTwo = slots[two.seat];
                    if (currentSlot.playerId == slotObjTwo.playerId) {
                        MessageThread.broadcastData(ordinal);
                        slotObjTwo.releaseItem(two.value);
                        if (slotObjTwo.defenceHorse != null && slotObjTwo.defenceHorseIndex >= 0) {
                            applyLinks(slotObjTwo, new int[]{slotObjTwo.defenceHorseIndex});
                        }
                        slotObjTwo.defenceHorse = (game.card.DefenceHorse) GameState.cards[two.value];
                        slotObjTwo.defenceHorseIndex = two.value;
                        afterCardPlayed();
                    } else {
                        MessageThread.sendTo(this, two.seat);
                    }
                }
                break;
            }
            case 20: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    StoreOp3 storeOp3 = new StoreOp3(ordinal.data, ordinal.offset);
                    if (!isSeat(storeOp3.seat) || !isCard(storeOp3.value)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[storeOp3.seat];
                    if (currentSlot.playerId == slotObjOne.playerId) {
                        MessageThread.broadcastData(ordinal);
                        slotObjOne.releaseItem(storeOp3.value);
                        if (slotObjOne.shield != null && slotObjOne.shieldIndex >= 0) {
                            if (!slotObjOne.shield.virtual) {
                                bitReader.cancelRelease(slotObjOne.shieldIndex);
                            }
                            slotObjOne.releaseItem(slotObjOne.shieldIndex);
                        }
                        slotObjOne.shield = (game.card.ShieldCard) GameState.cards[storeOp3.value];
                        slotObjOne.shieldIndex = storeOp3.value;
                        afterCardPlayed();
                    } else {
                        MessageThread.sendTo(this, storeOp3.seat);
                    }
                }
                break;
            }
            case 21: {
                int currentState = actionQueue.peekState();
                if (currentState == 4) {
                    ArrayRule arrayRule = new ArrayRule(ordinal.data, ordinal.offset);
                    if (!isSeat(arrayRule.seat) || !isCard(arrayRule.value)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjectOne = slots[arrayRule.seat];
                    if (currentSlot.playerId == slotObjectOne.playerId) {
                        MessageThread.broadcastData(ordinal);
                        slotObjectOne.releaseItem(arrayRule.value);
                        if (slotObjectOne.weapon != null && slotObjectOne.weaponIndex >= 0) {
                            if (!slotObjectOne.weapon.virtual) {
                                bitReader.cancelRelease(slotObjectOne.weaponIndex);
                            }
                            removeWeapon(arrayRule.seat);
                        }
                        slotObjectOne.weapon = (Weapon) GameState.cards[arrayRule.value];
                        slotObjectOne.weaponIndex = arrayRule.value;
                        afterCardPlayed();
                    } else {
                        MessageThread.sendTo(this, arrayRule.seat);
                    }
                } else {
                    MessageThread.sendToNamed(this, target);
                }
                break;
            }
            case 22: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    FieldOp2 fieldOp2 = new FieldOp2(ordinal.data, ordinal.offset);
                    if (!isSeat(fieldOp2.seat) || !isSeat(fieldOp2.target) || !isCard(fieldOp2.value)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[fieldOp2.seat];
                    Side slotObjTwo = slots[fieldOp2.target];
                    if (currentSlot.playerId == slotObjOne.playerId && slotObjTwo.holder == null) {
                        slotObjOne.releaseItem(fieldOp2.value);
                        slotObjTwo.holder = GameState.cards[fieldOp2.value];
                        slotObjTwo.holderId = fieldOp2.value;
                        MessageThread.broadcastData(ordinal);
                        annotator.annotate(fieldOp2);
                        afterCardPlayed();
                    } else {
                        MessageThread.sendTo(this, fieldOp2.seat);
                    }
                }
                break;
            }
            case 23: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    LoadOp2 loadOp2 = new LoadOp2(ordinal.data, ordinal.offset);
                    if (!isSeat(loadOp2.seat) || !isCard(loadOp2.target)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[loadOp2.seat];
                    if (currentSlot.playerId == slotObjOne.playerId) {
                        slotObjOne.removeFlag(loadOp2.target);
                        if (slotObjOne.armor != null) {
                            bitReader.cancelRelease(slotObjOne.armorIndex);
                        }
                        slotObjOne.armor = GameState.cards[loadOp2.target];
                        slotObjOne.armorIndex = loadOp2.target;
                        MessageThread.broadcastData(ordinal);
                        afterCardPlayed();
                    } else {
                        MessageThread.sendTo(this, loadOp2.seat);
                    }
                }
                break;
            }
            case 24: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    if (currentState == 51) {
                        BranchPeephole response = new BranchPeephole(ordinal.data, ordinal.offset);
                        StoreOp2 StoreOp2 = (StoreOp2) actionQueue.peekCard();
                        if (response.seat == StoreOp2.target) {
                            response.activate(this, ordinal, true, true);
                        } else {
                            MessageThread.sendToNamed(this, target);
                        }
                    } else if (currentState == 212) {
                        BranchPeephole response = new BranchPeephole(ordinal.data, ordinal.offset);
                        GotoChain GotoChain = (GotoChain) actionQueue.peekCard();
                        if (response.seat == GotoChain.target) {
                            response.activate(this, ordinal, true, true);
                        } else {
                            MessageThread.sendToNamed(this, target);
                        }
                    } else {
                        MessageThread.sendToNamed(this, target);
                    }
                } else {
                    BranchPeephole response = new BranchPeephole(ordinal.data, ordinal.offset);
                    if (response.seat == currentSlot.playerId) {
                        response.activate(this, ordinal, true, true);
                    } else {
                        MessageThread.sendToNamed(this, target);
                    }
                }
                break;
            }
            case 25: {
                int currentState = actionQueue.peekState();
                if (currentState != 134) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    IfMergeRef mergeRequest = new IfMergeRef(ordinal.data, ordinal.offset);
                    if (!isSeat(mergeRequest.seat)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjeciteOne = slots[mergeRequest.seat];
                    if (currentSlot.playerId == slotObjeciteOne.playerId) {
                        int drawn = readInt();
                        mergeRequest.target = drawn;
                        Packet wrapper_pkt = new Packet(25,
                                baseOffset, mergeRequest.toBytes());
                        MessageThread.broadcastData(wrapper_pkt);
                        byte responderSeat = Base.findSlot(mergeRequest.seat, -1, 4, slots);
                        if (responderSeat >= 0) {
                            actionQueue.pushStateCard(134, mergeRequest);
                            askSeatToRespond(responderSeat, mergeRequest.seat, mergeRequest.target, (byte) 4, (byte) -1);
                        } else {
                            mergeRequest.attemptMerge(this);
                        }
                    } else {
                        MessageThread.sendTo(this, mergeRequest.seat);
                    }
                }
                break;
            }
            case 26: {
                int currentState = actionQueue.peekState();
                if (currentState != 134) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    onState134Declined();
                }
                break;
            }
            case 27: {
                int currentState = actionQueue.peekState();
                if (currentState != 123) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    JumpTargetBase jumpTargetBase = new JumpTargetBase(ordinal.data, ordinal.offset);
                    if (!isSeat(jumpTargetBase.seat)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[jumpTargetBase.seat];
                    if (currentSlot.playerId == slotObjOne.playerId) {
                        slotObjOne.unit.depth = true;
                        MessageThread.broadcastData(ordinal);
                        actionQueue.popToState(123);
                        int[] amount = readInts(1);
                        applyInts(amount);
                    } else {
                        MessageThread.sendTo(this, jumpTargetBase.seat);
                    }
                }
                break;
            }
            case 28: {
                int currentState = actionQueue.peekState();
                if (currentState != 123) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    onState123Declined();
                }
                break;
            }
            case 29: {
                int currentState = actionQueue.peekState();
                if (currentState != 118) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    NopRule nopRule = new NopRule(ordinal.data, ordinal.offset);
                    boolean seatsInRange = isSeat(nopRule.seat) && nopRule.values.length >= nopRule.targets.length;
                    for (int k = 0; seatsInRange && k < nopRule.targets.length; k++) {
                        seatsInRange = isSeat(nopRule.targets[k]);
                    }
                    if (!seatsInRange) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[nopRule.seat];
                    if (currentSlot.playerId == slotObjOne.playerId) {
                        int j = 0;
                        while (j < nopRule.targets.length) {
                            byte seat = nopRule.targets[j];
                            int value = nopRule.values[j];
                            Side slotObj = slots[seat];
                            slotObj.removeFlag(value);
                            slotObjOne.onIndexChanged(value);
                            j++;
                        }
                        annotator.annotate(nopRule);
                        MessageThread.broadcastData(ordinal);
                        actionQueue.popToState(118);
                        afterCardPlayed();
                    } else {
                        MessageThread.sendTo(this, nopRule.seat);
                    }
                }
                break;
            }
            case 30: {
                int currentState = actionQueue.peekState();
                if (currentState != 118) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    onState118Declined();
                }
                break;
            }
            case 31: {
                int currentState = actionQueue.peekState();
                if (currentState != 106) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    IndexedStore indexedStore = (IndexedStore) actionQueue.popToState(106);
                    indexedStore.load(ordinal.data, ordinal.offset);
                    indexedStore.executeIndexed(this, ordinal);
                }
                break;
            }
            case 32: {
                int currentState = actionQueue.peekState();
                if (currentState != 106) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    IndexedStore indexedStore = (IndexedStore) actionQueue.popToState(106);
                    indexedStore.mode = 2;
                    indexedStore.executeIndexed(this, ordinal);
                }
                break;
            }
            case 33: {
                int currentState = actionQueue.peekState();
                if (currentState != 57) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    CallOp callOp = (CallOp)actionQueue.topCard();
                    callOp.load(ordinal.data, ordinal.offset);
                    callOp.emitCall(this, ordinal);
                }
                break;
            }
            case 34: {
                int currentState = actionQueue.peekState();
                if (currentState != 57) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    CallOp callOp = (CallOp)actionQueue.topCard();
                    callOp.emitCall(this, ordinal);
                }
                break;
            }
            case 35: {
                ConstBranchOp constBranchOp = new ConstBranchOp(ordinal.data, ordinal.offset);
                if (!isSeat(constBranchOp.seat)) {
                    MessageThread.sendToNamed(this, target);
                    break;
                }
                Side slotObjOne = slots[constBranchOp.seat];
                boolean consumed = false;
                switch (actionQueue.peekState()) {
                    case 15: {
                        BranchPeephole actionEvent = (BranchPeephole)actionQueue.peekCard();
                        if (constBranchOp.seat != actionEvent.target) {
                            MessageThread.sendTo(this, constBranchOp.seat);
                        } else if (slotObjOne.removeFlag(constBranchOp.target)) {
                            bitReader.cancelRelease(constBranchOp.target);
                            MessageThread.broadcastData(ordinal);
                            actionEvent.emitWithFlag(this, constBranchOp.mode);
                            consumed = true;
                        } else {
                            MessageThread.sendTo(this, constBranchOp.seat);
                        }
                        break;
                    }
                    case 29: {
                        IterRule iterRule = (IterRule)actionQueue.peekCard();
                        if (constBranchOp.seat != iterRule.target) {
                            MessageThread.sendTo(this, constBranchOp.seat);
                        } else if (slotObjOne.removeFlag(constBranchOp.target)) {
                            bitReader.cancelRelease(constBranchOp.target);
                            MessageThread.broadcastData(ordinal);
                            iterRule.applyIterByte(this, constBranchOp.mode);
                            consumed = true;
                        } else {
                            MessageThread.sendTo(this, constBranchOp.seat);
                        }
                        break;
                    }
                    case 102: {
                        LoopOp loopOp = (LoopOp)actionQueue.peekCard();
                        if (constBranchOp.seat != loopOp.target) {
                            MessageThread.sendTo(this, constBranchOp.seat);
                        } else if (slotObjOne.removeFlag(constBranchOp.target)) {
                            bitReader.cancelRelease(constBranchOp.target);
                            MessageThread.broadcastData(ordinal);
                            loopOp.mode = 2;
                            loopOp.emitExit(this);
                            consumed = true;
                        } else {
                            MessageThread.sendTo(this, constBranchOp.seat);
                        }
                        break;
                    }
                    default: {
                        MessageThread.sendTo(this, constBranchOp.seat);
                        break;
                    }
                }
                if (consumed && constBranchOp.mode == 0 && slotObjOne.unit.rangeValue > 0) {
                    byte seat = constBranchOp.seat;
                    BaseRule baseRule = new BaseRule(seat);
                    int drawn = readInt();
                    baseRule.target = drawn;
                    Packet wrapper_pkt = new Packet(0xb2,
                            baseOffset, baseRule.toBytes());
                    MessageThread.broadcastData(wrapper_pkt);
                    Side side2 = slots[baseRule.seat];
                    side2.onIndexChanged(baseRule.target);
                }
                break;
            }
            case 36: {
                int currentState = actionQueue.peekState();
                if (currentState == 4) {
                    BranchRule branchRule = new BranchRule(ordinal.data, ordinal.offset);
                    branchRule.applyBranch(this, ordinal);
                } else if (currentState == 12) {
                    BranchRule branchRule = new BranchRule(ordinal.data, ordinal.offset);
                    branchRule.applyBranch(this, ordinal);
                } else {
                    MessageThread.sendToNamed(this, target);
                }
                break;
            }
            case 37: {
                int currentState = actionQueue.peekState();
                if (currentState != 15) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    byte opOne = ordinal.data[ordinal.offset++];
                    BranchPeephole response = (BranchPeephole) actionQueue.peekCard();
                    if (response.target == opOne) {
                        MessageThread.broadcastData(ordinal);
                        response.phase = 2;
                        response.dispatchState(this);
                    } else {
                        MessageThread.sendToNamed(this, target);
                    }
                }
                break;
            }
            case 38: {
                int currentState = actionQueue.peekState();
                if (currentState != 55) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    RegisterRelease registerRelease = (RegisterRelease) actionQueue.popToState(55);
                    registerRelease.load(ordinal.data, ordinal.offset);
                    registerRelease.releaseRegister(this);
                }
                break;
            }
            case 40: {
                int currentState = actionQueue.peekState();
                if (currentState != 55) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    RegisterRelease registerRelease = (RegisterRelease) actionQueue.popToState(55);
                    registerRelease.releaseRegister(this);
                }
                break;
            }
            case 41: {
                int currentState = actionQueue.peekState();
                if (currentState != 63) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    CastOp castOp = (CastOp) actionQueue.popToState(63);
                    castOp.load(ordinal.data, ordinal.offset);
                    castOp.emitCast(this);
                }
                break;
            }
            case 43: {
                int currentState = actionQueue.peekState();
                if (currentState != 63) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    CastOp castOp = (CastOp) actionQueue.popToState(63);
                    castOp.emitCast(this);
                }
                break;
            }
            case 45: {
                int currentState = actionQueue.peekState();
                if (currentState != 105) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    LoadOp loadInsn = (LoadOp) actionQueue.popToState(105);
                    int phase = actionQueue.peekState();
                    loadInsn.execute(this, phase, true);
                }
                break;
            }
            case 46: {
                int currentState = actionQueue.peekState();
                if (currentState != 105) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    LoadOp loadInsn = (LoadOp) actionQueue.popToState(105);
                    int phase = actionQueue.peekState();
                    loadInsn.execute(this, phase, false);
                }
                break;
            }
            case 50: {
                int currentState = actionQueue.peekState();
                if (currentState != 110) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    DispatchOp dispatchOp = (DispatchOp) actionQueue.popToState(110);
                    dispatchOp.load(ordinal.data, ordinal.offset);
                    int currentState2 = actionQueue.peekState();
                    dispatchOp.invokeByOpcode(this, currentState2, true);
                }
                break;
            }
            case 51: {
                int currentState = actionQueue.peekState();
                if (currentState != 110) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    DispatchOp dispatchOp = (DispatchOp) actionQueue.popToState(110);
                    int currentState2 = actionQueue.peekState();
                    dispatchOp.invokeByOpcode(this, currentState2, false);
                }
                break;
            }
            case 52: {
                int currentState = actionQueue.peekState();
                if (currentState != 12) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    byte opOne = ordinal.data[ordinal.offset];
                    InvokeOp invokeK = (InvokeOp) actionQueue.peekCard();
                    if (opOne == invokeK.value) {
                        invokeK.emitSplitTagged(this, ordinal);
                    } else {
                        MessageThread.sendToNamed(this, target);
                    }
                }
                break;
            }
            case 54: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    CallChain chain = new CallChain(ordinal.data, ordinal.offset);
                    if (!isCard(chain.value) || (chain.targets.length > 0 && !isSeat(chain.target))) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    if (currentSlot.playerId == chain.seat) {
                        prepareSeat(chain.seat);
                        actionQueue.pushStateCard(32, chain);
                        slots[chain.seat].removeFlag(chain.value);
                        bitReader.cancelRelease(chain.value);
                        MessageThread.broadcastData(ordinal);
                        if (chain.targets.length <= 0) {
                            chain.finishChain(this);
                        } else {
                            int[] ints = {chain.value};
                            boolean awaitingResponse = askTargetToRespond(chain.seat, chain.target, (byte) 4, ints);
                            if (!awaitingResponse) {
                                Side slotObj = this.slots[chain.target];
                                slotObj.unit.slotEIndex = false;
                                chain.dispatch(this);
                            }
                        }
                    } else {
                        MessageThread.sendTo(this, chain.seat);
                    }
                }
                break;
            }
            case 55: {
                handleMessage55(target, ordinal);
                break;
            }
            case 57: {
                handleMessage57(ordinal);
                break;
            }
            case 59: {
                handleMessage59(target, ordinal);
                break;
            }
            case 60: {
                handleMessage60(target, ordinal);
                break;
            }
            case 61: {
                handleMessage61(target, ordinal);
                break;
            }
            case 62: {
                handleMessage62(target, ordinal);
                break;
            }
            case 63: {
                handleMessage63(target, ordinal);
                break;
            }
            case 64: {
                handleMessage64(target, ordinal);
                break;
            }
            case 65:
                handleMessage65(target);
                break;
            case 66:
                handleMessage66(target, ordinal);
                break;
            case 67:
                handleMessage67(target, ordinal);
                break;
            case 69:
                handleMessage69(target, ordinal);
                break;
            case 70:
                handleMessage70(target, ordinal);
                break;
            case 71:
                handleMessage71(target, ordinal);
                break;
            case 72:
                handleMessage72(target, ordinal);
                break;
            case 73:
                handleMessage73(target, ordinal);
                break;
            case 74:
                handleMessage74(target, ordinal);
                break;
            case 75:
                handleMessage75(target, ordinal);
                break;
            case 76:
                handleMessage76(target, ordinal);
                break;
            case 79:
                handleMessage79(target, ordinal);
                break;
            case 80:
                handleMessage80(target, ordinal);
                break;
            case 81:
                handleMessage81(target, ordinal);
                break;
            case 82:
                handleMessage82(target, ordinal);
                break;
            case 83:
                handleMessage83(target, ordinal);
                break;
            case 84:
                handleMessage84(target, ordinal);
                break;
            case 85:
                handleMessage85(target, ordinal);
                break;
            case 86:
                handleMessage86(target, ordinal);
                break;
            case 98: {
                int currentState = actionQueue.peekState();
                if (currentState != 62) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    StoreSlotOp storeSlotOp = (StoreSlotOp) actionQueue.popToState(62);
                    storeSlotOp.load(ordinal.data, ordinal.offset);
                    storeSlotOp.executeStore(this);
                }
                break;
            }
            case 102:
                handleMessage102(target, ordinal);
                break;
            case 103:
                handleMessage103(target, ordinal);
                break;
            case 106: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    ArrayConstant cn = new ArrayConstant(ordinal.data, ordinal.offset);
                    if (!isSeat(cn.seat)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side mslotCn = slots[cn.seat];
                    if (currentSlot.playerId != mslotCn.playerId) {
                        MessageThread.sendTo(this, cn.seat);
                    } else if (mslotCn.unit.hits > 0) {
                        MessageThread.sendTo(this, cn.seat);
                    } else {
                        applyLinks(mslotCn, cn.targets);
                        int[] ints = readInts(cn.targets.length);
                        cn.values = ints;
                        mslotCn.applyIndices(ints);
                        mslotCn.unit.hits++;
                        Packet wrapper_pkt = new Packet(106,
                                baseOffset, cn.toBytes());
                        MessageThread.broadcastData(wrapper_pkt);
                        afterCardPlayed();
                    }
                }
                break;
            }
            case 107:
                handleMessage107(target, ordinal);
                break;
            case 110:
                handleMessage110(target, ordinal);
                break;
            case 112:
                handleMessage112(target, ordinal);
                break;
            case 114:
                handleMessage114(target, ordinal);
                break;
            case 118: {
                handleMessage118(target, ordinal);
                break;
            }
            case 121: {
                int currentState = actionQueue.peekState();
                if (currentState != 113) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    ValueOp valueOp = (ValueOp) actionQueue.topCard();
                    valueOp.reversed = true;
                    Side slotObj = slots[valueOp.seat];
                    actionQueue.pushStateCard(114, valueOp);
                    int drawn = readInt();
                    valueOp.value = drawn;
                    boolean owned = Base.checkOwner(valueOp.value, slotObj);
                    if (owned) {
                        valueOp.state = 1;
                    } else {
                        valueOp.state = 2;
                    }
                    Packet wrapper_pkt = new Packet(0x79,
                            baseOffset, valueOp.toBytes());
                    MessageThread.broadcastData(wrapper_pkt);
                    byte mSlot = Base.findSlot(valueOp.seat, -1, 5, slots);
                    if (mSlot >= 0) {
                        actionQueue.pushStateCard(114, valueOp);
                        askSeatToRespond(mSlot, valueOp.seat, valueOp.value, (byte) 5, (byte) -1);
                    } else {
                        valueOp.emitLoad(this);
                    }
                    annotator.annotate(valueOp);
                }
                break;
            }
            case 122: {
                int currentState = actionQueue.peekState();
                if (currentState != 113) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    ValueOp valueOp = (ValueOp) actionQueue.topCard();
                    valueOp.reversed = false;
                    int phase = actionQueue.peekState();
                    ValueOp.resumeFromState(this, phase);
                    annotator.annotate(valueOp);
                }
                break;
            }
            case 123: {
                int currentState = actionQueue.peekState();
                if (currentState != 114) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    ValueOp valueOp = (ValueOp) actionQueue.peekCard();
                    valueOp.load(ordinal.data, ordinal.offset);
                    if (!isSeat(valueOp.target)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObj = slots[valueOp.target];
                    slotObj.onDiscard(valueOp.amount);
                    bitReader.allocate(valueOp.amount);
                    MessageThread.broadcastData(ordinal);
                    ValueOp.dispatchNext(this);
                }
                break;
            }
            case 124: {
                int currentState = actionQueue.peekState();
                if (currentState != 114) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    ValueOp valueOp = (ValueOp) actionQueue.peekCard();
                    valueOp.emitLoadTagged(this, ordinal);
                }
                break;
            }
            case 129:
                handleMessage129(target, ordinal);
                break;
            case 131:
                handleMessage131(target, ordinal);
                break;
            case 132:
                handleMessage132(target, ordinal);
                break;
            case 139: {
                byte opOne = ordinal.data[ordinal.offset++];
                byte opTwo = ordinal.data[ordinal.offset++];
                if (!isSeat(opOne)) {
                    MessageThread.sendToNamed(this, target);
                    break;
                }
                Side slotObjOne = slots[opOne];
                if (opTwo == 1) {
                    slotObjOne.setActive(true);
                } else {
                    slotObjOne.setActive(false);
                }
                break;
            }
            case 140: {
                int currentState = actionQueue.peekState();
                if (currentState != 139) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    actionQueue.popToState(139);
                    ReturnOp ReturnOp = new ReturnOp(this.currentSlot.playerId);
                    int bVal = BattleAi.countAlive(this.slots);
                    if (bVal > 5) bVal = 5;
                    ReturnOp.targets = readInts(bVal);
                    Packet wrapper_pkt = new Packet(140,
                            baseOffset, ReturnOp.toBytes());
                    MessageThread.broadcastData(wrapper_pkt);
                    actionQueue.pushStateCard(140, ReturnOp);
                    if (this.currentSlot.pending) {
                        autoRespondState140();
                    } else {
                        this.currentSlot.setState(140, ReturnOp);
                    }
                }
                break;
            }
            case 141: {
                int currentState = actionQueue.peekState();
                if (currentState != 139) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    onState139Declined();
                }
                break;
            }
            case 142: {
                int currentState = actionQueue.peekState();
                if (currentState != 140) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    ReturnOp ReturnOp = (ReturnOp)actionQueue.topCard();
                    ReturnOp.load(ordinal.data, ordinal.offset);
                    MessageThread.broadcastData(ordinal);
                    bitReader.cancelReleases(ReturnOp.targets);
                    bitReader.markReleased(ReturnOp.value);
                    completeState(true);
                }
                break;
            }
            case 143: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    if (currentState == 12) {
                        CompareOp branchEvalL = new CompareOp(ordinal.data, ordinal.offset);
                        branchEvalL.attempt(this, ordinal);
                    } else {
                        MessageThread.sendToNamed(this, target);
                    }
                } else {
                    CompareOp branchEval = new CompareOp(ordinal.data, ordinal.offset);
                    branchEval.attempt(this, ordinal);
                }
                break;
            }
            case 144: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    StoreConstant bonusOp = new StoreConstant(ordinal.data, ordinal.offset);
                    if (!isSeat(bonusOp.seat) || !isSeat(bonusOp.target) || !isCard(bonusOp.value)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side side2 = slots[bonusOp.seat];
                    Side side1 = slots[bonusOp.target];
                    if (currentSlot.playerId == side2.playerId && side1.bonus == null) {
                        side2.removeFlag(bonusOp.value);
                        side1.bonus = GameState.cards[bonusOp.value];
                        side1.bonusId = bonusOp.value;
                        MessageThread.broadcastData(ordinal);
                        annotator.annotate(bonusOp);
                        afterCardPlayed();
                    } else {
                        MessageThread.sendTo(this, bonusOp.seat);
                    }
                }
                break;
            }
            case 146: {
                handleMessage146(target, ordinal);
                break;
            }
            case 147: {
                handleMessage147(target, ordinal);
                break;
            }
            case 148: {
                handleMessage148(target, ordinal);
                break;
            }
            case 149: {
                handleMessage149(target, ordinal);
                break;
            }
            case 150: {
                handleMessage150(target, ordinal);
                break;
            }
            case 152: {
                handleMessage152(ordinal);
                break;
            }
            case 154: {
                try {
                    byte opOne = ordinal.data[ordinal.offset++];
                    BattleAi.prepareSend(1, opOne, this.slots, false);
                    byte[] sv = buildStateBytes();
                    byte[] messageData = new byte[sv.length + 1];
                    messageData[0] = opOne;
                    System.arraycopy(sv, 0, messageData, 1, sv.length);
                    Packet statePacket = new Packet(
                            154, baseOffset, messageData);
                    MessageThread.broadcastData(statePacket);
                } catch (Exception dbgL) {
                    dbgL.printStackTrace();
                }
                applyFlag(false);
                break;
            }
            case 156:
                handleMessages156And157(target, true);
                break;
            case 157:
                handleMessages156And157(target, false);
                break;
            case 159:
                handleMessages159And160(target, true);
                break;
            case 160:
                handleMessages159And160(target, false);
                break;
            case 161: {
                handleMessage161(target, ordinal);
                break;
            }
            case 162: {
                handleMessage162(target, ordinal);
                break;
            }
            case 164:
                handleMessages164And165(target, true);
                break;
            case 165:
                handleMessages164And165(target, false);
                break;
            case 170: {
                handleMessage170(target, ordinal);
                break;
            }
            case 171: {
                handleMessage171(target, ordinal);
                break;
            }
            case 172: {
                handleMessage172(target, ordinal);
                break;
            }
            case 173: {
                handleMessage173(target, ordinal);
                break;
            }
            case 175: {
                handleMessage175(target, ordinal);
                break;
            }
            case 176: {
                handleMessage176(target, ordinal);
                break;
            }
            case 177: {
                handleMessage177(ordinal);
                break;
            }
            case 181: {
                handleMessage181(target, ordinal);
                break;
            }
            case 182: {
                handleMessage182(target, ordinal);
                break;
            }
            case 185: {
                handleMessage185(target, ordinal);
                break;
            }
            case 187: {
                handleMessage187(target, ordinal);
                break;
            }
            case 188: {
                handleMessage188(target, ordinal);
                break;
            }
            case 189: {
                int currentState = actionQueue.peekState();
                if (currentState != 191) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    CompareRule compareRule = (CompareRule) actionQueue.peekCard();
                    compareRule.load(ordinal.data, ordinal.offset);
                    compareRule.emitCompare(this, ordinal);
                }
                break;
            }
            case 190: {
                handleMessage190(target, ordinal);
                break;
            }
            case 191: {
                handleMessage191(target, ordinal);
                break;
            }
            case 194: {
                handleMessage194(target, ordinal);
                break;
            }
            case 196: {
                handleMessage196(target, ordinal);
                break;
            }
            case 197: {
                handleMessage197(target);
                break;
            }
            case 198: {
                int currentState = actionQueue.peekState();
                if (currentState == 195) {
                    RegisterStore registerStore = (RegisterStore) actionQueue.peekCard();
                    registerStore.load(ordinal.data, ordinal.offset);
                    registerStore.execute(this, ordinal);
                }
                break;
            }
            case 202: {
                handleMessage202(target, ordinal);
                break;
            }
            case 203: {
                handleMessage203(target, ordinal);
                break;
            }
            case 210: {
                handleMessage210(target, ordinal);
                break;
            }
            case 211: {
                handleMessage211(target, ordinal);
                break;
            }
            case 216: {
                handleMessage216(target, ordinal);
                break;
            }
            case 217: {
                handleMessage217(target, ordinal);
                break;
            }
            case 218: {
                int currentState = actionQueue.peekState();
                if (currentState != 219) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    ReturnOp3 ReturnOp3 = ((ReturnOp3) actionQueue.popToState(219));
                    ReturnOp3.load(ordinal.data, ordinal.offset);
                    ReturnOp3.dispatchOrEmit(this, ordinal, true);
                }
                break;
            }
            case 219: {
                int currentState = actionQueue.peekState();
                if (currentState != 219) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    ReturnOp3 ReturnOp3 = ((ReturnOp3) actionQueue.popToState(219));
                    ReturnOp3.dispatchOrEmit(this, ordinal, false);
                }
                break;
            }
            case 226: {
                handleMessage226(target, ordinal);
                break;
            }
            case 228: {
                handleMessage228(target, ordinal);
                break;
            }
            case 235: {
                handleMessage235(target, ordinal);
                break;
            }
            case 237: {
                handleMessage237(target, ordinal);
                break;
            }
            case 238: {
                handleMessage238(target, ordinal);
                break;
            }
            case 242: {
                handleMessage242(target, ordinal);
                break;
            }
            case 243: {
                handleMessage243(target, ordinal);
                break;
            }
            case 245: {
                handleMessage245(target, ordinal);
                break;
            }
            case 246: {
                handleMessage246(target, ordinal);
                break;
            }
            case 248: {
                handleMessage248(target, ordinal);
                break;
            }
            case 249: {
                handleMessage249(target, ordinal);
                break;
            }
            case 250: {
                handleMessage250(target, ordinal);
                break;
            }
            case 252: {
                handleMessage252(target, ordinal);
                break;
            }
            case 254: {
                handleMessage254(target, ordinal);
                break;
            }
            case 255: {
                handleMessage255(target, ordinal);
                break;
            }
            case 257: {
                handleMessage257(target, ordinal);
                break;
            }
            case 258: {
                handleMessage258(target, ordinal);
                break;
            }
            case 260: {
                handleMessage260(target, ordinal);
                break;
            }
            case 261: {
                handleMessage261(target, ordinal);
                break;
            }
            case 262: {
                handleMessage262(target, ordinal);
                break;
            }
            case 263: {
                handleMessage263(target, ordinal);
                break;
            }
            case 265: {
                handleMessage265(target);
                break;
            }
            case 266: {
                handleMessage266(target, ordinal);
                break;
            }
            case 267: {
                handleMessage267(target, ordinal);
                break;
            }
            case 268: {
                handleMessage268(target, ordinal);
                break;
            }
            case 269: {
                handleMessage269(target);
                break;
            }
            case 270: {
                handleMessage270(target, ordinal);
                break;
            }
            case 271: {
                handleMessage271(target, ordinal);
                break;
            }
            case 272: {
                handleMessage272(target, ordinal);
                break;
            }
            default:
                break;
        }
    }

    private boolean isSeat(int seat) {
        return seat >= 0 && seat < slots.length;
    }

    private static boolean isCard(int id) {
        return id >= 0 && id < GameState.cards.length;
    }

    /**
     * Synchronized, so packets from different peers are handled one at a time. Any throwable is
     * printed and swallowed, so a bad packet does not stop later ones.
     */
    public final synchronized void dispatchPacket(String source, ByteArrayPacket packet) {
        try {
            switch (packet.type) {
                case 1:
                    this.writeFrames(packet);
                    return;
                case 8:
                    this.cancelPending(packet);
                    return;
                case 10: {
                    byte targetKey = packet.data[0];
                    byte flag = packet.data[1];
                    var card = this.computers.findByKey(targetKey);
                    // activeCount moves only when visibility actually flips, so a repeated flag
                    // never counts twice. Flag values other than 0 and 1 change nothing but are
                    // still rebroadcast.
                    if (flag == 0) {
                        if (card.visible) {
                            card.visible = false;
                            this.activeCount--;
                        }
                    } else if (flag == 1) {
                        if (!card.visible) {
                            card.visible = true;
                            this.activeCount++;
                        }
                    }
                    MessageThread.broadcastMessage(packet);
                    return;
                }
                case 13: {
                    int count = this.computers.cards.size();
                    byte[] idxArr = new byte[count];
                    Side[] sides = new Side[count];
                    for (int i = 0; i < count; ++i) {
                        idxArr[i] = (byte) i;
                        CardInfo c = this.computers.get(i);
                        Side s = new Side(this, c, (byte) i);
                        if (!c.active) {
                            s.setActive(true);
                        } else {
                            s.setActive(false);
                        }
                        sides[i] = s;
                    }
                    // Sorts sides by ascending card key with swaps in place, so the slot placement
                    // below depends only on key order, not on list order.
                    for (int i = 0; i < count - 1; ++i) {
                        Side min = sides[i];
                        for (int j = i + 1; j < count; ++j) {
                            Side cur = sides[j];
                            if (cur.card.key < min.card.key) {
                                sides[i] = cur;
                                sides[j] = min;
                                min = cur;
                            }
                        }
                    }
                    for (int i = 0; i < this.active.length; ++i)
                        this.active[i] = true;

                    if (packet.data[0] == 1)
                        GameUtils.shuffleBytes(idxArr);

                    this.slots = new Side[count];
                    this.outBuffer = new byte[count];
                    // Side k, the k-th smallest key, takes slot idxArr[k]. Unshuffled, keys 3,1,2
                    // land in slots 0,1,2 as keys 1,2,3; outBuffer maps slot to key, and each
                    // placed key clears active[key - 1], so keys run from 1 to 8.
                    for (int k = 0; k < count; ++k) {
                        byte si = idxArr[k];

                        var side = sides[k];
                        side.index = si;
                        this.slots[side.index] = side;
                        this.outBuffer[side.index] = side.card.key;
                        this.active[side.card.key - 1] = false;
                    }
                    MessageThread.broadcastMessage(new ByteArrayPacket((byte) 14, idxArr));
                    this.baseOffset = 0;
                    this.depth = 0;

                    this.finished = false;
                    this.active2 = false;
                    for (int i = 0; i < this.slots.length; ++i) {
                        Side side = this.slots[i];
                        if (!side.card.active) {
                            ++this.depth;
                        }
                        side.reset();
                    }
                    this.liveness.reset();
                    int seatCount = this.slots.length;
                    byte[] layout = null;
                    byte[] layoutData = null;
                    switch (this.mode) {
                        case 1: {
                            // Mode 1 uses the shared layout arrays directly and never shuffles
                            // them, so those arrays keep their order between rounds.
                            layout = switch (seatCount) {
                                case 2 -> GameState.seatLayout2b;
                                case 3 -> GameState.seatLayout3b;
                                default -> layout;
                            };
                            layoutData = layout;
                            break;
                        }
                        case 0: {
                            // Mode 0 builds a new layout for the seat count before shuffling, so
                            // the shuffle never reorders the shared GameState arrays.
                            layout = switch (seatCount) {
                                case 2 -> GameState.seatLayout2;
                                case 3 -> GameState.seatLayout3;
                                case 4 -> GameState.seatLayout4;
                                case 5 -> GameState.seatLayout5;
                                case 6 -> GameState.seatLayout6;
                                case 7 -> GameState.seatLayout7;
                                case 8 -> GameState.seatLayout8;
                                default -> layout;
                            };
                            layoutData = this.buildSeatLayout(layout, seatCount);
                            GameUtils.shuffleBytes(layoutData);
                            break;
                        }
                        case 2: {
                            int index = 0;
                            // Slot 0 takes role 0 and every other slot role 2, so in this mode
                            // slot 0 always becomes defaultSlot unless a fixed parent overrides
                            // it.
                            layoutData = new byte[this.slots.length];
                            layoutData[index] = 0;
                            for (int i = index + 1; i < this.slots.length; ++i)
                                layoutData[i] = 2;
                            break;
                        }
                        case 3: {
                            layout = this.buildSeatLayout(GameState.seatLayout4b, seatCount);
                            layoutData = layout;
                            GameUtils.shuffleBytes(layoutData);
                            break;
                        }
                    }
                    // Seats with a fixed role keep it; the others take the next role from the layout.
                    int offset = 0;
                    // Seats with a fixed parent do not consume a layout entry, so offset counts
                    // only unfixed seats. With parents {-1, 2, -1} and layout {0, 1}, the roles
                    // are 0, 2, 1. If several seats get role 0, the last one becomes defaultSlot;
                    // if none does, defaultSlot keeps its previous value.
                    for (int i = 0; i < this.slots.length; i++) {
                        Side c = this.slots[i];
                        int parent = c.card.parent;
                        if (parent >= 0) {
                            c.role = parent;
                        } else {
                            c.role = layoutData[offset];
                            offset++;
                        }
                        if (c.role == 0)
                            this.defaultSlot = (byte) i;
                    }
                    byte[] ovs = new byte[this.slots.length];
                    for (int i = 0; i < ovs.length; ++i) {
                        ovs[i] = (byte) this.slots[i].role;
                    }
                    MessageThread.broadcastData(new Packet(5, this.baseOffset, ovs));
                    this.clock.buildTable(this.seatFlags);
                    // The queue restarts from base state 7 each round, before any mode pushes its
                    // opening action.
                    this.actionQueue.clear();
                    this.actionQueue.pushState(7);
                    TickThread.register(this);
                    switch (this.mode) {
                        case 0: {
                            JumpState roundState = new JumpState();
                            roundState.clear();
                            byte[] rs = this.clock.buildHeader();
                            roundState.primary = rs;
                            this.actionQueue.pushStateCard(8, roundState);
                            Packet msg = new Packet(6, this.baseOffset, rs);
                            MessageThread.sendWithData(this, this.defaultSlot, msg);
                            var s = this.slots[this.defaultSlot];
                            // A remote default seat starts the round straight away from the
                            // header's first byte; a local seat instead receives state 8 with the
                            // round header.
                            if (s.remote) {
                                this.startRound(rs[0]);
                                break;
                            }
                            s.setState(8, roundState);
                            break;
                        }
                        case 2: {
                            var rank = GameState.ranking.entry.order;
                            int index = this.slots.length - 1;
                            // Ranking entries fill slots from the last one backwards, so rank[0]
                            // goes to slots.length - 1. Slot 0 is then always given the level's
                            // monster, even if the ranking already reached it. Depth starts at
                            // maxHp * 100, so maxHp 35 gives 3500.
                            for (int i = 0; i < rank.length; ++i) {
                                var s = this.slots[index - i];
                                s.script = GameState.tactics[rank[i]];
                                s.depth = s.scriptOffset = s.script.maxHp * 100;
                                s.groupId = 100;
                                s.rank = 1;
                            }
                            var monster = GameState.tactics[GameState.session.config.levelId];
                            var s = this.slots[0];
                            s.script = monster;
                            s.depth = s.scriptOffset = s.script.maxHp * 100;
                            s.groupId = 100;
                            s.rank = 1;
                            this.sendIntList(GameState.ranking.order);
                            break;
                        }
                        case 3:{
                            var sj = new JumpState();
                            sj.clear();
                            this.actionQueue.pushStateCard(8, sj);
                            this.startRound((byte) 36);
                            break;
                        }
                        case 1: {
                            byte[] bytes = this.clock.copyData();
                            ShortOp cardOp = new ShortOp(bytes);
                            this.actionQueue.pushStateCard(172, cardOp);
                            // Created once and reused, so later rounds re-init the same Settings.
                            if (this.clock2 == null)
                                this.clock2 = new Settings();
                            Settings settings = this.clock2;
                            settings.init(cardOp.count);
                            // Three 1s, three 2s and eight 0s are shuffled, then shifted right by
                            // one, so targets has 15 entries and targets[0] is always 0.
                            int[] t = new int[]{1, 2, 1, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
                            GameUtils.shuffleInts(t);
                            cardOp.targets = new int[t.length + 1];
                            System.arraycopy(t, 0, cardOp.targets, 1, t.length);
                            cardOp.targets[0] = 0;
                            t = new int[8];
                            for (int i = 0; i < t.length; ++i) {
                                t[i] = i;
                            }
                            GameUtils.shuffleInts(t);
                            cardOp.ids = t;
                            cardOp.weights = new int[]{3, 6, 4, 7, 5, };
                            t = new int[5];
                            // The -1 fill is fully overwritten, so priorities always holds a
                            // shuffle of 6, 2, 4, 7 and 0.
                            for (int i = 0; i < t.length; ++i) {
                                t[i] = -1;
                            }
                            t[0] = 6;
                            t[1] = 2;
                            t[2] = 4;
                            t[3] = 7;
                            t[4] = 0;
                            GameUtils.shuffleInts(t);
                            cardOp.priorities = t;
                            // Settings must be configured before the 168 broadcast so the local
                            // copy matches what peers receive.
                            settings.configure(cardOp.targets, cardOp.ids, cardOp.weights, cardOp.priorities);
                            MessageThread.broadcastData(new Packet(168, this.baseOffset, cardOp.toBytes()));
                            this.startTurnTimer((int) GameState.session.relations);
                            break;
                        }
                    }
                    return;
                }
                case 19: {
                    this.visitInstruction(source, new Packet(packet.data));
                    return;
                }
                case 22: {
                    CardInfo newCard = new CardInfo(true);
                    newCard.load(packet.data, 0);
                    // The card with the same key is replaced by the newly loaded one. The packet
                    // is rebroadcast whether or not a match was found.
                    for (int i = 0; i < this.computers.cards.size(); ++i) {
                        var card = this.computers.get(i);
                        if (newCard.key == card.key) {
                            if (i >= 0 && i < this.computers.cards.size()) {
                                this.computers.cards.set(i, newCard);
                            }
                            break;
                        }
                    }
                    MessageThread.broadcastMessage(packet);
                    break;
                }
                case 24: {
                    byte key2 = packet.data[0];
                    byte parent = packet.data[1];
                    // A parent byte of 255 means no fixed role and is stored as -1; 0 to 254 are
                    // kept as roles. The packet is rebroadcast only when the key matches a card.
                    int p = parent & 0xFF;
                    if (p >= 255) {
                        p = -1;
                    }
                    var compCard = this.computers.findByKey(key2);
                    if (compCard != null) {
                        compCard.parent = p;
                        MessageThread.broadcastMessage(packet);
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onDisconnected(String peerName, String peerId) {
        GameView.getInstance().showMessage("和\""+peerName+"\"断开连接");
        // During a game, a local host keeps the departed peer's seat, switching it to active and
        // locked; a client cannot continue and returns to the top menu.
        if (GameState.running) {
            if (GameState.session.config.local) {
                for (int i = 0; i < this.slots.length; ++i) {
                    Side b = this.slots[i];
                    if (peerId.equals(b.card.address)) {
                        b.setActive(true);
                        b.locked = true;
                        break;
                    }
                }
            } else {
                GameState.mainMenu.reset();
                BattleActions.refreshPlayers(GameState.players, true);
                GameView.getInstance().popToLevel(0);
            }
        } else {
            if (GameState.session.config.local) {
                int i = 0;
                byte key = -1;
                while (i < this.computers.cards.size()) {
                    CardInfo compCard = this.computers.get(i);
                    if (peerId.equals(compCard.address)) {
                        key = compCard.key;
                        break;
                    }
                    ++i;
                }
                // Key stays -1 when no card belongs to the peer, and then nothing is cancelled;
                // otherwise the same path as a type 8 packet removes it.
                if (key >= 0)
                    this.cancelPending(new ByteArrayPacket((byte) 8, new byte[]{key}));
            } else {
                GameState.mainMenu.reset();
                BattleActions.refreshPlayers(GameState.players, true);
                GameView.getInstance().popToLevel(0);
            }
        }
    }

    /**
     * Ticks stop before slots are torn down. Slots are nulled at the end, so a second call skips
     * the per-slot work.
     */
    public final void shutdown(boolean c) {
        this.active2 = false;
        TickThread.unregister(this);
        if (c) {
            this.frameSink.stopThread();
            this.resetRoom(this.mode);
        }
        Side[] slots = this.slots;
        if (slots == null)
            return;
        for (int i = 0; i < slots.length; ++i) {
            Side slot = slots[i];
            slot.setActive(false);
            TickThread.unregister(slot);
        }

        this.slots = null;
    }

    public final void sendIntList(int[] arr) {
        this.currentSlot.applyIndices(arr);
        // Layout is one count byte followed by one byte per value, so values and counts above 255
        // keep only their low 8 bits. The current slot applies the indices before peers see them,
        // and the turn then advances.
        Packet msg = new Packet(13, this.baseOffset, arr.length + 4);
        msg.data[msg.offset++] = (byte) arr.length;
        for (int i = 0; i < arr.length; ++i)
            msg.data[msg.offset++] = (byte) arr[i];
        MessageThread.broadcastData(msg);
        this.handleTurnState();
    }

    @Override
    public final void onPackets(ByteArrayPacket[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            String w = "room: " + arr[i].type;
        }
        // The host queues everything for its frame thread. A client delivers only packets that are
        // unaddressed, addressed to it, or arrive while its own id is still unknown.
        if (GameState.session.config.local) {
            this.frameSink.enqueueAllPending(arr);
        } else {
            for (int i = 0; i < arr.length; ++i) {
                ByteArrayPacket p = arr[i];
                byte localIdx = GameState.session.config.localId;
                if (arr[i].sender < 0 || arr[i].sender == localIdx || localIdx < 0)
                    GameState.session.receive(p);
            }
        }
    }

    public final void setSeatFlags(boolean[] arr) {
        // Null sets all six flags; otherwise only the first arr.length flags are overwritten and
        // the rest keep their values.
        if (arr == null) {
            for (int i = this.seatFlags.length - 1; i >= 0; --i)
                this.seatFlags[i] = true;
        } else {
            for (int i = arr.length - 1; i >= 0; --i)
                this.seatFlags[i] = arr[i];
        }
    }

    /**
     * Each send method pushes its action onto the queue first and then either emits it for a
     * remote seat or hands it to the local seat. The return value tells the caller whether
     * anything was queued.
     */
    public final boolean sendSwitchJump(byte p, byte targetIdx, byte d) {
        boolean slotC = false;
        if (this.slots[targetIdx].linkSet.size > 0) {
            slotC = true;
            SwitchJump jumpt = new SwitchJump(p, targetIdx, d);
            this.actionQueue.pushStateCard(264, jumpt);
            Side player = this.slots[p];
            if (player.remote) {
                this.emitWide();
            } else {
                player.setState(264, jumpt);
            }
        }
        return slotC;
    }

    /**
     * Runs the load immediately when targets exist. A false return lets callers fall back to their
     * own handling.
     */
    public final boolean sendLoadDispatch(byte p, byte targetIdx, byte l, int[] arr) {
        boolean slotC = false;
        byte[] slotBTargets = Base.findTargets(p, this.slots);
        if (slotBTargets != null) {
            LoadDispatch r = new LoadDispatch(p, targetIdx, l, arr, slotBTargets);
            this.actionQueue.pushStateCard(136, r);
            r.executeLoad(this);
            slotC = true;
        }
        return slotC;
    }

    public final boolean sendCallRule(byte p, byte targetIdx, int d, byte kind, byte extra, int[] arr) {
        Side source = this.slots[p];
        boolean slotC = source.hasFlagMatching(59, false) && source.linkSet.size > 0;
        if (slotC) {
            CallRule game = new CallRule(p, targetIdx, d, kind, extra, arr);
            this.actionQueue.pushStateCard(232, game);
            if (source.remote) {
                this.emitThrow();
            } else {
                source.setState(232, game);
            }
        }
        return slotC;
    }

    public final boolean sendFusedJump(byte p, byte targetIdx, int[] arr, byte mode, byte limit, byte flag) {
        boolean slotC = false;
        // A limit of zero or less leaves the target untouched. Otherwise isHidden is always
        // cleared, while isMarked is cleared only when the target was marked or hidden.
        if (limit > 0) {
            Side source = this.slots[targetIdx];
            if (source.isMarked || source.isHidden) {
                byte[] targets = BattleAi.getTeamIndices(targetIdx, this.slots);
                source.isMarked = false;
                if (targets != null) {
                    // The first team index becomes the primary target, and the whole list travels
                    // with the action.
                    FusedJump fuse = new FusedJump(p, targets[0], arr, (byte) targets.length, targets);
                    fuse.limit = limit;
                    fuse.mode = mode;
                    fuse.flag = flag;
                    this.actionQueue.pushStateCard(151, fuse);
                    fuse.tryFuse(this);
                    slotC = true;
                }
            }
            source.isHidden = false;
        }
        return slotC;
    }

    public final boolean sendStackOp(byte p, int targetIdx) {
        // Usable is capped at 5, so a targetIdx of 8 gives 5 and 3 gives 3. Nothing is queued
        // unless some unit is wounded.
        int usable = 5;
        usable = Math.min(usable, targetIdx);
        Side player = this.slots[p];
        boolean slotC = false;
        BattleUnit[] availableTargets = BattleAi.getWoundedUnits(this.slots);
        if (availableTargets != null && availableTargets.length > 0) {
            slotC = true;
            StackOp b = new StackOp(p, (byte) usable);
            this.actionQueue.pushStateCard(248, b);
            if (!player.remote) {
                player.setState(248, b);
            } else {
                this.emitCheckCast();
            }
        }
        return slotC;
    }

    public final boolean applyIndexFlags(Side player, int[] activeIndices) {
        BattleUnit slotB = BattleAi.findUnitWithFlag(76, this.slots);
        // With no unit holding flag 76, or when that unit is the player or the current slot, every
        // index is flagged and released at once and false is returned.
        if (slotB == null || slotB.index == player.index || slotB.index == this.currentSlot.index) {
            player.allFlagged(activeIndices);
            this.bitReader.cancelReleaseAll(activeIndices);
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < activeIndices.length; ++i) {
            int idx = activeIndices[i];
            // Each index goes to the flag-76 unit only if the matching slot on that unit is still
            // empty; otherwise its pending release is cancelled.
            if (player.isFlaggedAt(idx) && slotB.slotD == null) {
                slotB.onIndexChanged(idx);
                changed = true;
            } else if (player.isSelectedAt(idx) && slotB.slotC == null) {
                slotB.onIndexChanged(idx);
                changed = true;
            } else {
                this.bitReader.cancelRelease(idx);
            }
        }
        player.allFlagged(activeIndices);
        return changed;
    }

    @Override
    public final void onDiscoveryFinished() {
        Container screen = GameView.getInstance().getCurrentScreen();
        if (screen != null && screen instanceof BluetoothRoomScreen)
            ((BluetoothRoomScreen) screen).showNoDeviceError();
    }

    public final void sendReturnOp(byte p) {
        Side player = this.slots[p];
        // The delta comes from how far depth has moved from scriptOffset, scaled per mode.
        int d = Base.computeDelta(player.depth - player.scriptOffset, this.mode);
        ReturnOp3 msg = new ReturnOp3(p, d);
        this.actionQueue.pushStateCard(219, msg);
        if (player.remote) {
            Packet pk = new Packet(219, this.baseOffset, 3);
            // For a remote seat, the action just pushed is popped back off the queue and emitted
            // in a 3-byte packet, instead of being set on the seat.
            ReturnOp3 bb = (ReturnOp3) this.actionQueue.popToState(219);
            bb.dispatchOrEmit(this, pk, false);
        } else {
            player.setState(219, msg);
        }
    }

    public final void sendDispatchOp(byte p, byte value) {
        DispatchOp msg = new DispatchOp(p, value);
        this.actionQueue.pushStateCard(110, msg);
        Side player = this.slots[p];
        if (player.remote) {
            this.emitNewArray();
        } else {
            player.setState(110, msg);
        }
    }

    public final void sendCallOp(Side p) {
        CallOp2 msg = new CallOp2(p.index);
        this.actionQueue.pushStateCard(179, msg);
        if (p.remote) {
            this.emitNopPadding();
        } else {
            p.setState(179, msg);
        }
    }

    @Override
    public final void onError(String errorMessage) {
        String t = "errorMessage " + errorMessage;
    }

    public final void processCurrentSlot(boolean slotA) {
        // Guarantees state 2 is on top before choosing an action, discarding anything above state
        // 1.
        if (this.actionQueue.peekState() != 2) {
            this.actionQueue.popToState(1);
            this.actionQueue.pushState(2);
        }
        // Checks run in priority order: slotB (only when slotA is true), then slotA, slotG, the
        // state flag, and finally plain turn handling. Only the first match acts.
        if (this.currentSlot.slotB != null && slotA) {
            byte p = this.currentSlot.index;
            byte partnerIdx = Base.findPartner(this.currentSlot, this.slots);
            byte targetIdx = partnerIdx;
            Side b = this.slots[targetIdx];
            // If the partner cannot take the link, the target moves on to the partner's own
            // partner.
            if (!Base.canLink(b, b, this.currentSlot.slotBIndex)) {
                targetIdx = Base.findPartner(b, this.slots);
            }
            int v = this.currentSlot.slotBIndex;
            IncrementOp hit = new IncrementOp(p, targetIdx, v);
            this.actionQueue.pushStateCard(42, hit);
            int[] arr = new int[]{hit.target};
            // When no load dispatch is queued, the action runs locally instead.
            if (!this.sendLoadDispatch(hit.primary, hit.primary, (byte) 11, arr)) {
                hit.planLoadConstant(this);
            }
        } else if (this.currentSlot.slotA != null) {
            byte p = this.currentSlot.index;
            int v = this.currentSlot.slotAIndex;
            ArrayOp mode = new ArrayOp(p, v);
            this.actionQueue.pushStateCard(41, mode);
            int[] arr = new int[]{mode.value};
            if (!this.sendLoadDispatch(mode.primary, mode.primary, (byte) 10, arr)) {
                mode.toggle(this);
            }
        } else if (this.currentSlot.slotG != null) {
            byte p = this.currentSlot.index;
            int v = this.currentSlot.slotGIndex;
            StoreJump2 msg = new StoreJump2(p, v);
            this.actionQueue.pushStateCard(143, msg);
            int[] arr = new int[]{msg.value};
            if (!this.sendLoadDispatch(msg.primary, msg.primary, (byte) 12, arr)) {
                msg.executeStore(this);
            }
        } else if (this.currentSlot.state.flag) {
            if (this.actionQueue.peekState() != 3) {
                this.actionQueue.popToState(2);
                this.actionQueue.pushState(3);
            }
            boolean hasTarget = false;
            // Flag checks are ordered and the first match returns. Flag 29 needs another enabled
            // unit with links; without one it falls through to a two-value list.
            if (this.currentSlot.hasFlagMatching(29, false)) {
                BattleUnit source = this.currentSlot;
                Side[] arr = this.slots;
                for (int i = 0; i < arr.length; ++i) {
                    BattleUnit a = arr[i];
                    if (!a.isDisabled && a.linkSet.size > 0 && a.index != source.index) {
                        hasTarget = true;
                        break;
                    }
                }
                if (hasTarget) {
                    this.actionQueue.pushState(118);
                    if (this.currentSlot.remote) {
                        this.emitJumpBack();
                    } else {
                        this.currentSlot.setState(118, null);
                    }
                    return;
                }
                this.sendIntList(this.readInts(2));
                return;
            }
            if (this.currentSlot.hasFlagMatching(30, false)) {
                this.actionQueue.pushState(123);
                if (this.currentSlot.remote) {
                    this.emitJumpForward();
                } else {
                    this.currentSlot.setState(123, null);
                }
                return;
            }
            if (this.currentSlot.hasFlagMatching(69, false)) {
                BattleUnit unit = this.currentSlot;
                // The return call is only offered while scriptOffset is below depth.
                if (unit.scriptOffset < unit.depth) {
                    byte p = this.currentSlot.index;
                    ReturnCall msg = new ReturnCall(p);
                    this.actionQueue.pushStateCard(259, msg);
                    if (this.currentSlot.remote) {
                        this.emitMonitorExit();
                    } else {
                        this.currentSlot.setState(259, msg);
                    }
                    return;
                }
                this.sendIntList(this.readInts(2));
                return;
            }
            // Flag 57 reads four values and flag 16 reads three; every other case reads two.
            if (this.currentSlot.hasFlagMatching(57, false)) {
                this.sendIntList(this.readInts(4));
                return;
            }
            if (this.currentSlot.hasFlagMatching(16, false)) {
                this.sendIntList(this.readInts(3));
                return;
            }
            this.sendIntList(this.readInts(2));
            return;
        } else {
            this.handleTurnState();
        }
    }

    public final int[] readInts(int count) {
        int[] out;
        try {
            // Commit pending reservations only when enough are available before allocating. On a
            // SlotExhaustedException the caller still gets an array of count zeros, and errorCode
            // 1 also flushes the slots.
            if (this.bitReader.hasAvailable(count)) {
                this.bitReader.commit();
            }
            out = this.bitReader.allocate(count);
            this.sendStatus();
        } catch (SlotExhaustedException e) {
            e.printStackTrace();
            if (e.errorCode == 1) {
                this.flushSlots();
            }
            out = new int[count];
        }
        return out;
    }

    public final void sendSlotCommand(byte slotIdx) {
        Side slot = this.slots[slotIdx];
        // Choice 2 is sent only when nothing is pending and action 77 is allowed. Otherwise choice
        // 1 is sent.
        boolean check = slot.pending == null && slot.canAct(77, false);
        int choice = check ? 2 : 1;
        ValueBranch instr = new ValueBranch(slotIdx, (byte) choice);
        this.actionQueue.pushStateCard(137, instr);
        // A busy slot gets the queued instruction through emitInvokeInterface instead of having
        // its state set directly.
        if (slot.busy) {
            this.emitInvokeInterface();
        } else {
            slot.setState(137, instr);
        }
    }

    public final void sendSlotPair(byte src, byte tgt) {
        ValueOp instr = new ValueOp(src, tgt);
        this.actionQueue.pushStateCard(113, instr);
        Side s = this.slots[src];
        if (s.busy) {
            this.emitDupStore();
        } else {
            s.setState(113, instr);
        }
    }

    /**
     * The whole call is skipped only when featureEnabled and paused are both set, so the previous
     * deadline and active2 state stay as they were.
     */
    public final void startTurnTimer(int targetIdx) {
        if (!GameState.featureEnabled || !GameState.paused) {
            // endTime takes the current time, and resumeTimer later moves it forward by the length
            // of each pause.
            this.endTime = System.currentTimeMillis();
            this.boundRoomId = targetIdx;
            // A negative index means there is no seat to look up, so the 30500 ms default applies
            // without touching slots.
            if (targetIdx >= 0) {
                if (!this.slots[targetIdx].profile.isStill) {
                    this.deadline = 6500L;
                } else if (GameState.featureEnabled) {
                    // A still profile with the feature on gets Long.MAX_VALUE, so that turn has no
                    // practical time limit.
                    this.deadline = Long.MAX_VALUE;
                } else {
                    this.deadline = 30500L;
                }
            } else {
                this.deadline = 30500L;
            }
            this.active2 = true;
        }
    }

    @Override
    public final void onDeviceFound(String s) {
        Container container = GameView.getInstance().getCurrentScreen();
        if (container != null && container instanceof TableController) {
            ((TableController) container).showLocalIp(s);
        }
    }

    public final boolean hasRoomCapacity() {
        int m = BattleAi.getSizeForType(GameState.gameMode);
        // Capacity depends on the current game mode. A room is full once pendingCount reaches that
        // size.
        return this.pendingCount < m;
    }

    public final boolean tryActivateSlot(Side side) {
        boolean ok = false;
        // Activation needs a card count of exactly 36, an unmarked unit and at most 4 actions.
        // Setting isMarked below makes any second call for the same side return false.
        if (side.card.count == 36 && !side.unit.isMarked && side.count <= 4) {
            side.unit.acted = false;
            side.spent = false;
            side.frozen = false;
            side.count = 4;
            side.limit = 4;
            side.unit.isMarked = true;
            int[] bits = side.takePending();
            // Bits still pending on the side are flagged and reserved in bitReader, so later
            // allocations do not hand them out again.
            if (bits != null && bits.length > 0) {
                side.allFlagged(bits);
                this.bitReader.reserveAll(bits);
            }
            ok = true;
        }
        if (ok) {
            for (int i = this.slots.length - 1; i >= 0; --i) {
                this.slots[i].unit.isStale = false;
            }
            // On success every stale flag is cleared and the action queue restarts from state 7
            // under the default seat.
            this.actionQueue.clear();
            this.actionQueue.pushState(7);
            this.setActivePlayer(this.defaultSlot);
        }
        return ok;
    }

    public final void addComputerPlayer() throws UnsupportedEncodingException {
        if (this.hasRoomCapacity()) {
            CardInfo info = new CardInfo(false);
            info.name = "\u7535\u8111";
            byte[] payload = info.serialize();
            ByteArrayPacket p = new ByteArrayPacket((byte) 8, payload);
            this.writeFrames(p);
        } else {
            GameView.getInstance().showMessage("\u623f\u95f4\u5df2\u6ee1");
        }
    }

    public final void sendBuildCommand(byte src) {
        Side s = this.slots[src];
        if (s.canAct(9, false)) {
            IndexOp instr = new IndexOp(src);
            Side target = this.slots[instr.slot];
            instr.value = this.readInt();
            target.onIndexChanged(instr.value);
            MessageThread.broadcastData(new Packet(105, this.baseOffset, instr.toBytes()));
        }
    }

    public final boolean tryPairSlots(byte src, byte tgt) {
        boolean result = false;
        Side a = this.slots[src];
        Side b = this.slots[tgt];
        // Pairing needs two distinct, non-eliminated slots that both have queued entries.
        if (!a.eliminated && !b.eliminated && src != tgt && a.queue.size > 0 && b.queue.size > 0) {
            result = true;
            vm.ops.BranchOp instr = new vm.ops.BranchOp(src, tgt);
            this.actionQueue.pushStateCard(237, instr);
            if (a.busy) {
                this.sendHold();
            } else {
                a.setState(237, instr);
            }
        }
        return result;
    }

    public final void removeComputerPlayer() {
        boolean found = false;
        // The scan runs from the end and stops at the first inactive entry, so each call requests
        // removal of at most one computer player, the highest-indexed inactive one.
        for (int i = this.computers.players.size() - 1; i >= 0; --i) {
            CardInfo ci = this.computers.get(i);
            if (ci != null && !ci.active) {
                byte key = ci.key;
                // This uses the same packet type 8 as addComputerPlayer, but its payload is only
                // the one-byte key.
                ByteArrayPacket out = new ByteArrayPacket((byte) 8, new byte[]{key});
                this.requestRemoval(out);
                found = true;
                break;
            }
        }
        if (!found) {
            GameView.getInstance().showMessage("\u6ca1\u6709\u7535\u8111\u73a9\u5bb6\u53ef\u4ee5\u5220\u9664");
        }
    }

    public final void sendRecruit(byte slotIdx) {
        Side slot = this.slots[slotIdx];
        if (slot.canAct(21, false)) {
            ConstOp out = new ConstOp(slotIdx);
            Side target = this.slots[out.slot];
            // The recruit value is read and broadcast only while the target's queue is empty.
            if (target.queue.size <= 0) {
                out.value = this.readInt();
                target.onIndexChanged(out.value);
                MessageThread.broadcastData(new Packet(116, this.baseOffset, out.toBytes()));
            }
        }
    }

    public final void sendStartGame() {
        try {
            if (this.mode == 0) {
                BattleAi.applyAiScores(0, -1, this.slots, false);
            } else if (this.mode == 3) {
                BattleAi.assignPriorities(0, -1, this.slots);
            }
            byte[] out = this.collectSlots();
            Packet p = new Packet(1, this.baseOffset, out);
            MessageThread.broadcastData(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The room state is cleared even when building or broadcasting the start packet threw.
        this.setRoomState(false);
    }

    public final void sendSubmitChoice(byte slotIdx) {
        Side from = this.slots[slotIdx];
        if (from.canAct(5, false)) {
            TargetOp instr = new TargetOp(slotIdx);
            Side to = this.slots[instr.slot];
            if (to.queue.size <= 0) {
                Packet out = new Packet(224, this.baseOffset, instr.toBytes());
                MessageThread.broadcastData(out);
            }
        }
    }

    public final int readInt() {
        int value;
        try {
            // Same pattern as readInts. Exhaustion yields 0, so callers such as sendBuildCommand
            // and sendRecruit apply and broadcast 0 instead of failing.
            if (this.bitReader.hasAvailable(1)) {
                this.bitReader.commit();
            }
            value = this.bitReader.takeNext();
            this.sendStatus();
        } catch (SlotExhaustedException e) {
            e.printStackTrace();
            if (e.errorCode == 1) {
                this.flushSlots();
            }
            value = 0;
        }
        return value;
    }

    public final void sendAssignRole(byte slotIdx) {
        Side slot = this.slots[slotIdx];
        if (slot.canAct(23, false)) {
            PairOp instr = new PairOp(slotIdx);
            Side dest = this.slots[instr.slot];
            instr.values = this.readInts(2);
            dest.applyIndices(instr.values);
            Packet out = new Packet(117, this.baseOffset, instr.toBytes());
            MessageThread.broadcastData(out);
        }
    }

    @Override
    public final boolean shouldTick() {
        return this.active2;
    }

    public final void stopTimer() {
        this.active2 = false;
    }

    public final void resumeTimer() {
        // The pause length is added to every slot's elapsed and to endTime. A 2000 ms pause moves
        // each of them forward by 2000.
        long dur = System.currentTimeMillis() - GameState.pauseStartTime;
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i].elapsed += dur;
        }
        this.endTime += dur;
        this.active2 = true;
    }

    public final void advanceTurn2() {
        boolean result = true;
        // The canAct checks are tried in a fixed order and only the first match runs. Every branch
        // that does not queue a state ends the action.
        Side slot = this.currentSlot;
        if (slot.canAct(34, false)) {
            this.requestInput();
        } else if (slot.canAct(4, false)) {
            this.actionQueue.pushState(139);
            if (this.currentSlot.busy) {
                this.emitEndOfLoop();
            } else {
                this.currentSlot.setState(139, null);
            }
        } else if (slot.canAct(48, false)) {
            if (slot.count < slot.limit) {
                // The wait count is bounded by the remaining room. With limit 4 and count 1,
                // maxVal is 3.
                int maxVal = this.currentSlot.limit - this.currentSlot.count;
                int val = Base.calcWaitCount(maxVal, this.mode);
                CountOp instr = new CountOp(this.currentSlot.slotIndex, val);
                this.actionQueue.pushStateCard(194, instr);
                if (this.currentSlot.busy) {
                    this.emitTailJump();
                } else {
                    this.currentSlot.setState(194, instr);
                }
            } else {
                this.endAction(result);
            }
        } else if (slot.canAct(56, false)) {
            boolean check = slot.queue.size > 0 && slot.canFight();
            if (check) {
                this.checkCalls(slot);
            } else {
                this.endAction(result);
            }
        } else if (slot.canAct(66, false)) {
            // Assist is offered only while the queue is non-empty and shorter than count, and only
            // if at least one ally can still act.
            boolean check = slot.queue.size > 0 && slot.queue.size < slot.count;
            if (check) {
                BattleUnit[] items = BattleAi.getAlliesWithActions(slot, this.slots);
                check = items != null && items.length > 0;
            }
            if (check) {
                SlotCall instr = new SlotCall(slot.slotIndex);
                // The flag is cleared before queueing, so the same slot is not offered assist
                // again.
                slot.unit.assistAvailable = false;
                this.actionQueue.pushStateCard(251, instr);
                if (slot.busy) {
                    this.emitInstanceOf();
                } else {
                    slot.setState(251, instr);
                }
            } else {
                this.endAction(result);
            }
        } else if (slot.canAct(70, false)) {
            // Rank is applied once per unit. Limit drops by one and count is clamped to it: count
            // 4 with limit 4 becomes limit 3 and count 3. Otherwise advance(2) is called.
            if (!slot.unit.rank) {
                if (slot.queue.size > slot.count) {
                    slot.unit.rank = true;
                    --slot.limit;
                    if (slot.count >= slot.limit) {
                        slot.count = slot.limit;
                    } else {
                        slot.advance(2);
                    }
                }
            }
            this.endAction(result);
        } else {
            this.endAction(result);
        }
    }

    public final void handleTurnState() {
        // The top entry is replaced rather than stacked, so state 4 sits at the top exactly once.
        if (this.actionQueue.peekState() != 4) {
            this.actionQueue.topCard();
            this.actionQueue.pushState(4);
        }
        if (this.currentSlot.unit.stunned) {
            if (this.currentSlot.busy) {
                this.sendPing();
            } else {
                this.currentSlot.setState(4, null);
            }
        } else {
            if (this.actionQueue.peekState() != 5) {
                // Anything above state 4 is discarded before SimpleCall is pushed, and this
                // happens only if state 5 is not already on top.
                this.actionQueue.popToState(4);
                SimpleCall instr = new SimpleCall(this.currentSlot.slotIndex);
                this.actionQueue.pushStateCard(5, instr);
            }
            int threshold = BattleAi.calcThreatLevel(this.currentSlot, this.slots, this.mode);
            // When the threat level reaches the queue size, the turn advances directly without
            // prompting.
            if (threshold >= this.currentSlot.queue.size) {
                this.advanceTurn();
            } else if (this.currentSlot.busy) {
                this.promptDiscard(15);
            } else {
                this.currentSlot.setState(5, null);
            }
        }
    }

    public final void sendAcknowledge() {
        InvokeOp instr = (InvokeOp) this.actionQueue.peekCard();
        Packet out = new Packet(52, this.baseOffset, 4);
        byte[] buf = out.data;
        // The offset is post-incremented, so the target byte goes in the first free position and
        // the op's own writer continues after it.
        int offset = out.offset++;
        buf[offset] = instr.target;
        instr.emitSplitTagged(this, out);
    }

    public final void requestInput() {
        if (this.actionQueue.peekState() != 134) {
            this.actionQueue.pushState(134);
        }
        if (this.currentSlot.busy) {
            this.handleRandomMeld();
        } else {
            this.currentSlot.setState(134, null);
        }
    }

    public final void sendPlay() {
        // Popping to state 57 first makes peekCard return the card stored under that state.
        this.actionQueue.popToState(57);
        Packet out = new Packet(34, this.baseOffset, 3);
        MessageThread.broadcastData(out);
        BranchPeephole instr = (BranchPeephole) this.actionQueue.peekCard();
        instr.emitAfterCall(this);
    }

    public final void sendTrade() {
        Packet out = new Packet(40, this.baseOffset, 3);
        MessageThread.broadcastData(out);
        // The packet is broadcast before the stack is unwound, and popToState returns the card for
        // state 55.
        RegisterRelease instr = (RegisterRelease) this.actionQueue.popToState(55);
        instr.releaseRegister(this);
    }

    public final void sendCancel() {
        Packet out = new Packet(43, this.baseOffset, 3);
        MessageThread.broadcastData(out);
        CastOp instr = (CastOp) this.actionQueue.popToState(63);
        instr.emitCast(this);
    }

    public final void sendPass() {
        Packet out = new Packet(124, this.baseOffset, 3);
        ValueOp instr = (ValueOp) this.actionQueue.peekCard();
        instr.emitLoadTagged(this, out);
    }

    public final void sendRandomTarget() {
        MoveOp instr = (MoveOp) this.actionQueue.popToState(25);
        Side src = this.slots[instr.slot];
        CardInfoUnit[] targets = src.getReachableIndices(false, true, true, false);
        // Random.nextInt throws when its bound is 0, so at least one reachable entry must exist.
        int idx = GameUtils.random.nextInt(targets.length);
        CardInfoUnit chosen = targets[idx];
        instr.target = chosen.node;
        Packet out = new Packet(70, this.baseOffset, instr.toBytes());
        MessageThread.broadcastData(out);
        instr.linkOperands(this);
    }

    public final void sendRandomAttack() {
        SwitchOp instr = (SwitchOp) this.actionQueue.popToState(21);
        Side src = this.slots[instr.slot];
        CardInfoUnit[] targets = src.getReachableIndices(false, true, true, false);
        // Same precondition as sendRandomTarget: targets must not be empty.
        int idx = GameUtils.random.nextInt(targets.length);
        CardInfoUnit chosen = targets[idx];
        instr.target = chosen.node;
        Packet out = new Packet(72, this.baseOffset, instr.toBytes());
        MessageThread.broadcastData(out);
        instr.emitSwitch(this);
    }

    public final void sendSlotUpdate() {
        ArrayLoopRule instr = (ArrayLoopRule) this.actionQueue.peekCard();
        Packet out = new Packet(75, this.baseOffset, 5);
        byte[] buf = out.data;
        int offset = out.offset++;
        buf[offset] = instr.slot;
        // mark the first unused entry and send its value
        for (int i = 0; i < instr.used.length; ++i) {
            // If every entry is already used, the packet carries only the slot byte, yet step
            // still increases and the packet is still broadcast.
            if (instr.used[i] == 0) {
                instr.used[i] = 1;
                int idx = instr.values[i];
                byte[] buf2 = out.data;
                int offset2 = out.offset++;
                buf2[offset2] = (byte) idx;
                Side src = this.slots[instr.slot];
                src.onIndexChanged(idx);
                break;
            }
        }
        instr.step += 1;
        MessageThread.broadcastData(out);
        instr.nextArrayLoop(this);
    }

    public final void sendDiscard() {
        Packet out = new Packet(79, this.baseOffset, 3);
        StoreOp2 instr = (StoreOp2) this.actionQueue.peekCard();
        instr.attempt(this, out);
    }

    public final void sendConfirm() {
        InvokeOp2 instr = (InvokeOp2) this.actionQueue.peekCard();
        Packet out = new Packet(81, this.baseOffset, 4);
        byte[] buf = out.data;
        int offset = out.offset++;
        buf[offset] = instr.target;
        instr.attempt(this, out);
    }

    public final void sendSkip() {
        LoopOp instr = (LoopOp) this.actionQueue.peekCard();
        Packet out = new Packet(83, this.baseOffset, 4);
        byte[] buf = out.data;
        int offset = out.offset++;
        buf[offset] = instr.slot;
        instr.emitNext(this, out, true);
    }

    public final void sendResponse() {
        BranchOp2 instr = (BranchOp2) this.actionQueue.peekCard();
        Packet out = new Packet(85, this.baseOffset, 4);
        byte[] buf = out.data;
        int offset = out.offset++;
        buf[offset] = instr.target;
        instr.advance(this, out);
    }

    public final void sendSelect() {
        CondJumpOp instr = (CondJumpOp) this.actionQueue.topCard();
        Packet out = new Packet(114, this.baseOffset, 4);
        Side src = this.slots[instr.slot];
        byte val = (byte) src.queue.get(0);
        // The byte is written at the current offset without advancing it. After the broadcast it
        // is read back from that same position and the offset is advanced.
        out.data[out.offset] = val;
        MessageThread.broadcastData(out);
        byte[] buf = out.data;
        int offset = out.offset++;
        byte sent = buf[offset];
        // Masking gives the unsigned value, so a byte of -3 becomes 253.
        instr.setOperandIndex(this, sent & 255);
    }
}
