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

	public byte defaultSlot;

	public byte baseOffset;

	public final Base clock = new Base();

	public final SlotAllocator bitReader = new SlotAllocator();

	/**
	 * The operations which are expected to be received at the current game state.
	 */
	public final StateStack actionQueue = new StateStack();

	public final boolean[] seatFlags = new boolean[6];

	public final boolean[] active = new boolean[8];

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

	private boolean isSeat(int seat) {
		return slots != null && seat >= 0 && seat < slots.length;
	}

	private void handleOp136(String key, Packet value) {
				
		if (actionQueue.state() == 136) {			
			LoadDispatch armor = (LoadDispatch) actionQueue.top();
			EscortAction packetdata = new EscortAction(value.data, value.offset);
			
			// ignore packets from none targeted players
			if (armor.seat == packetdata.from) {				
			sendDiscard(packetdata.from);
			
			slots[packetdata.from].removeCard(packetdata.card);			
			bitReader.add(packetdata.card);
			MessageThread.send(value);		

			armor = (LoadDispatch) actionQueue.top();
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
			} else	MessageThread.reject(this, key);
		} else	MessageThread.reject(this, key);
	}

	private void handleOp136Byte(String key, Packet value) {
	
		if (actionQueue.state() == 136) {
			LoadDispatch blocker = (LoadDispatch) actionQueue.top();
			byte packetByte = value.data[value.offset++];
			if (blocker.seat == packetByte) {
				blocker.onReply(this, value);
			} else	MessageThread.reject(this, key);			
		} else	MessageThread.reject(this, key);
	}

	private void handleOp137(String key, Packet value) {
		if (actionQueue.state() == 137) {			
			MessageThread.send(value);

			TurnAction turnCounter = (TurnAction) actionQueue.pop(137);
			turnCounter.stage = 3;
			turnCounter.pending = false;
			annotator.record(turnCounter);
			turnCounter.run(this, actionQueue.state());
		} else	MessageThread.reject(this, key);
	}

	private void handleOp4Cell(String key, Packet value) {
		if (actionQueue.state() == 4) {			
			Jsr move = new Jsr(value.data, value.offset);
			// ignore packets from other players
			if (currentSlot.seat == move.from) {
			sendDiscard(move.from);
			move.cards = nextCards(2);
			slots[move.from].removeCard(move.card);
			bitReader.add(move.card);
			MessageThread.send(new Packet(67, baseOffset, move.toBytes()));
			actionQueue.push(138, move);
			if (!awaitReaction(move.from, move.from, (byte) 5,
					new int[] { move.card })) {
							move.run(this, true);
			}
			} else	MessageThread.rejectFrom(this, move.from);
		} else	MessageThread.reject(this, key);
	}

	private void handleOp4Write(String key, Packet value) {
		if (actionQueue.state() == 4) {			
			InstanceOf action = new InstanceOf(value.data, value.offset);
			if (currentSlot.seat == action.from) {
			sendDiscard(action.from);
			slots[action.from].removeCard(action.card);
			bitReader.add(action.card);
			MessageThread.send(value);

			actionQueue.push(28, action);
			annotator.record(action);
			if (!awaitReaction(action.from, action.to, (byte) 2,
					new int[] { action.card })) {
							action.run(this, true);
			}
			} else	MessageThread.rejectFrom(this, action.from);
		} else	MessageThread.reject(this, key);
	}

	private void handleOp25(String key, Packet value) {
		
		if (actionQueue.state() == 25) {
			MessageThread.send(value);
			InstanceOf action = (InstanceOf) actionQueue.pop(25);
			action.read(value.data, value.offset);
			action.resume(this);
			
		} else	MessageThread.reject(this, key);
		
	}

	private void handleOp4Read(String key, Packet value) {		
		if (actionQueue.state() == 4) {			
			SwitchOp move = new SwitchOp(value.data, value.offset);
			// ignore packets from other players
			if (currentSlot.seat == move.from) {
			sendDiscard(move.from);

			useCards(slots[move.from], new int[] { move.card });

			MessageThread.send(value);
			actionQueue.push(22, move);
			annotator.record(move);			
			if (!awaitReaction(move.from, move.to, (byte) 1,
					new int[] { move.card })) {
							move.run(this, true);
			}
			} else	MessageThread.rejectFrom(this, move.from);
		} else	MessageThread.reject(this, key);
	}

	private void handleOp21(String key, Packet value) {
		if (actionQueue.state() == 21) {
			MessageThread.send(value);

			SwitchOp action = (SwitchOp) actionQueue.pop(21);
			action.read(value.data, value.offset);
			action.resume(this);
		} else	MessageThread.reject(this, key);
	}

	private void handleOp4Table(String key, Packet value) {
		if (actionQueue.state() == 4) {			
			LoopHead move = new LoopHead(value.data, value.offset);
			// ignore packets from other players
			if (currentSlot.seat == move.from) {
			sendDiscard(move.from);
			move.drawn = nextCards(move.targets.length);
			move.taken = new byte[move.targets.length];

			slots[move.from].removeCard(move.card);
			bitReader.add(move.card);

			actionQueue.push(38, move);
			MessageThread.send(new Packet(74, baseOffset, move.toBytes()));

			if (!awaitReaction(move.from, move.to, (byte) 7,
					new int[] { move.card })) {
							move.run(this);
			}
			} else	MessageThread.rejectFrom(this, move.from);
		} else	MessageThread.reject(this, key);
	}

	private void handleOp38(String key, Packet value) {
		if (actionQueue.state() == 38) {
			byte d = value.data[value.offset++];
			LoopHead move = (LoopHead) actionQueue.top();
			if (move.to == d && isSeat(d)) {
			MessageThread.send(value);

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

			} else	MessageThread.reject(this, key);
		} else	MessageThread.reject(this, key);
	}

	private void handleOp4Patch(String key, Packet value) {
		if (actionQueue.state() == 4) {			
			BorrowBladeCard move = new BorrowBladeCard(value.data, value.offset);
			if (currentSlot.seat == move.from && isSeat(move.to)) {	// ignore packets from other players
			sendDiscard(move.from);

			slots[move.from].removeCard(move.card);
			bitReader.add(move.card);

			actionQueue.push(51, move);
			MessageThread.send(value);

			slots[move.to].turn.guarded = false;

			annotator.record(move);
			if (!awaitReaction(move.from, move.to, (byte) 8,
					new int[] { move.card })) {
							move.run(this);
			}

			} else MessageThread.rejectFrom(this, move.from);
		} else	MessageThread.reject(this, key);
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
			MessageThread.send(set);

		} catch (Exception e) {
			e.printStackTrace();
		}

		syncView(false);
	}

	private void handleOp51(String key, Packet value) {
		if (actionQueue.state() == 51) {
			BorrowBladeCard cc = (BorrowBladeCard) actionQueue
					.top();
			cc.onReply(this, value);
		} else {
			MessageThread.reject(this, key);
		}
	}

	private void sendFrame() {
		try {
			if (mode == 3) {
				BattleAi.prepare(3, -1, slots);
			}

			Packet set = new Packet(240, baseOffset, collectSlots());
			MessageThread.send(set);

		} catch (Exception e) {
			e.printStackTrace();
		}

		syncView(false);
	}

	private void handleOp4Call(String key, Packet value) {
		if (actionQueue.state() == 4) {			
			ArmorAction move = new ArmorAction(value.data, value.offset);
			move.run(this, value, false);
		} else	MessageThread.reject(this, key);
	}

	private void sendStatus() {
		int s1 = bitReader.primaryCount();
		byte[] bytes = new byte[] { (byte) s1,
				(byte) bitReader.secondaryCount(),
				(byte) bitReader.tertiaryCount() };
		ByteArrayPacket spSet = new ByteArrayPacket((byte) 26, bytes);
		MessageThread.sendRaw(spSet);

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
		if (actionQueue.state() == 46) {
			byte cc = cs.data[cs.offset];
			ArmorAction cct = (ArmorAction) actionQueue.top();
			if (cct.responder == cc) {				
			cct.onReply(this, cs);
			} else	MessageThread.reject(this, key);
		} else	MessageThread.reject(this, key);
	}

	private void resolveTargets() {
		BranchOp2 duel = (BranchOp2) actionQueue.top();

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
		
		int type = actionQueue.state();
		Monitor cs = new Monitor(value.data, value.offset);

		switch (type) {
		case 29:
			if (((CondJumpOp) actionQueue.top()).seat == cs.seat) {
				cs.onReply(this, value);
			} else	MessageThread.reject(this, key);
			break;

		case 15:
			if (((BranchPeephole) actionQueue.top()).seat == cs.seat) {
				cs.onReply(this, value);
			} else	MessageThread.reject(this, key);
			break;

		default:
			MessageThread.reject(this, key);
			break;
		}
	}

	private void sendEnd() {
		actionQueue.pushState(175);
		startTimer((int) GameState.config.turnTime);		
	}

	private void handleOp102(String key, Packet value) {		
		switch (actionQueue.state()) {
			case 102:	
				Monitor move = (Monitor) actionQueue.top();
				byte packetData = value.data[value.offset]; 
				if (move.responder == packetData)   move.confirm(this, value, true);
				else MessageThread.reject(this, key);
				break;	
		default:  MessageThread.reject(this, key); }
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
		int type = actionQueue.state();
		ToggleHolder holder = new ToggleHolder(value.data, value.offset);	
		
		switch (type) {
		case 46:
			if (((ArmorAction) actionQueue.top()).responder == holder.seat) 	holder.onReply(this, value);
			else	MessageThread.reject(this, key);
			break;

		case 4:						
			// ignore packets from other players
			if (currentSlot.seat == holder.seat) {
				if(currentSlot.turn.canRespond){
					holder.onReply(this, value);
				}
				else 	MessageThread.reject(this, key);
			}
			else
			MessageThread.reject(this, key);
			break;								

		case 32:
			if (((BranchOp2Holder) actionQueue.top()).seat == holder.seat) 	holder.onReply(this, value);
			else	MessageThread.reject(this, key);
			break;		
	
		case 51:
			if (((BorrowBladeCard) actionQueue.top()).to == holder.seat)
			holder.onReply(this, value);
			else	MessageThread.reject(this, key);
			break;
			
		case 212:
			if (((GotoChain) actionQueue.top()).seat == holder.seat)		holder.onReply(this, value);
			else	MessageThread.reject(this, key);
			break;
			
		case 165:
			if (((BlockEnter) actionQueue.top()).seat == holder.seat)		holder.onReply(this, value);
			else	MessageThread.reject(this, key);
			break;
			
		default:
			MessageThread.reject(this, key);
			break;
		}
	}

	private final void dispatchSeat() {
		actionQueue.pop(175);
		startTimer(-1);
		
		byte[] bytes = new byte[1];
		Packet packet = new Packet(173, baseOffset, bytes);
		MessageThread.send(packet);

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
		
		switch (actionQueue.state()) {
			case 72:
				ToggleHolder bp = (ToggleHolder) actionQueue.top();
				byte packetData = value.data[value.offset];
				if (bp.responder == packetData)		
					bp.onConfirm(this, value);
				 else	MessageThread.reject(this, key);
				 break;
				 
		default:	MessageThread.reject(this, key);	}							 			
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
		switch (actionQueue.state()) {
		case 4:
			GotoOp move = new GotoOp(value.data, value.offset);
			if (!isSeat(move.from) || !isSeat(move.to)) {
				MessageThread.reject(this, key);
				break;
			}
			Side side = slots[move.from];
			if (side.turn.specialUses <= 0) {
				MessageThread.send(value);
				side.turn.specialUses++;
				useCards(side, new int[] { move.card });

				actionQueue.push(131, move);
				annotator.record(move);

					Side targetSlot = slots[move.to];
					byte target = BattleAi.pickTarget(targetSlot);

					ArmorAction action = new ArmorAction(
							move.to, move.kind, move.kind, move.card,
							target);
					action.run(this, null, true);
					}
				else { MessageThread.rejectFrom(this, move.from); }
	
			break;
			
		default: 
		 MessageThread.reject(this, key);		
		break;
		}						
	}

	private void sendAck() {
		((CallChain) actionQueue.top()).onReply(this, new Packet(238, baseOffset, 3));
		}

	private void handleOp4Transfer(String key, Packet value) {		
		if (actionQueue.state() == 4) {			
			CompareJump move = new CompareJump(value.data, value.offset);
			if (!isSeat(move.from) || !isSeat(move.to)) {
				MessageThread.reject(this, key);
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

			MessageThread.send(value);
			annotator.record(move);

			continueTurn();
			
			} else	MessageThread.rejectFrom(this, move.from);
		} else	MessageThread.reject(this, key);
	}

	private void sendPing() {
		actionQueue.pop(4);
		SlotOp2 move = new SlotOp2(
				currentSlot.seat);
		actionQueue.push(5, move);

		int index = BattleAi.handLimit(currentSlot, slots, mode);
		if (index >= currentSlot.hand.size) {			
			closeState(14);
		} else if (currentSlot.automated) {
			closeState(14);
		} else {
			MessageThread.send(new Packet(14, baseOffset,
					move.toBytes()));
			currentSlot.request(5, null);
		}
	}

	private void handleOp4Exchange2(String key, Packet value) {
		if (actionQueue.state() == 4) {
			
			ExchangeAction move = new ExchangeAction(value.data, value.offset);
			if (!isSeat(move.from) || !isSeat(move.to)) {
				MessageThread.reject(this, key);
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
			MessageThread.send(value);
			annotator.record(move);

			continueTurn();

			} else	MessageThread.rejectFrom(this, move.from);
		} else	MessageThread.reject(this, key);
	}

	private void advanceTurn() {
		actionQueue.reset();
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
			MessageThread.send(new Packet(133, baseOffset, eb.toBytes()));
			endTurn((BattleUnit) currentSlot);
		}
		else if(cSlot.hasSkill(44, false)){ 
			if(currentSlot.hand.size > 0) {

			byte slot = cSlot.seat;			

			InvokeOp2 chp = new InvokeOp2(slot);
			actionQueue.push(188, chp);
			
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
			actionQueue.push(266, dt);
			
			if (hold.automated) { sendAcknowledge(); return; }
			else	hold.request(266, dt);
			}
		
		else	endTurn( (BattleUnit) currentSlot);
	}
	
	private void handleOp12(String key, Packet value) {
		if (actionQueue.state() == 12) {			
			SlotOp cc = new SlotOp(value.data, value.offset);
			ResolveAction rsl = (ResolveAction) actionQueue.top();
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
				MessageThread.send(value);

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
			else	 MessageThread.rejectFrom(this, cc.from);
		} else	MessageThread.reject(this, key);
	}
	
	private void sendHold() {
		actionQueue.pop(134);
		MessageThread.send(new Packet(26, baseOffset, 3));
		closeRound(true);
	}

	private void handleOp4Buy(String key, Packet value) {		
		if (actionQueue.state() == 4) {
			Weapon cc = new Weapon(value.data, value.offset);
			if (!isSeat(cc.from) || !isSeat(cc.to)) {
				MessageThread.reject(this, key);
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
					MessageThread.send(value);
					annotator.record(cc);

					continueTurn();
									
				} else
					MessageThread.rejectFrom(this, cc.from);
			} else
				MessageThread.rejectFrom(this, cc.from);
		} else
			MessageThread.reject(this, key);				
	}

}
