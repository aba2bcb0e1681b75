/*
 * Runs the host side of a networked card game room, from the lobby through each match.
 * dispatchPacket takes lobby messages (join, leave, visibility, seating) and unwraps type 19 game
 * packets into visitInstruction, which routes each id to a handler; each handler checks the top
 * state of actionQueue and the sending seat, changes the Side objects, rebroadcasts through
 * MessageThread, then pushes the next state or goes on through handleTurnState, endAction or
 * advanceTurn. Cards are drawn from bitReader with readInts and readInt, and every draw broadcasts
 * the deck counts. startTurnTimer, onTick and the timeout helpers share deadline, endTime and
 * active2, and those same helpers answer at once for locked seats.
 */
package app.game.room;

import vm.ops.SwitchOp;
import vm.ops.SwitchOp2;
import vm.ops.LoadRule;
import vm.ops.FlushRule;
import vm.ops.FrameJump;
import app.ui.RoomScreen;
import vm.ops.StoreOp;
import vm.ops.FieldOp;
import vm.ops.BranchOp;
import vm.ops.InvokeOp;
import vm.ops.CallOp;
import vm.ops.InspectOp;
import vm.ops.LoopOp;
import vm.ops.ValueOp;
import vm.ops.ReturnOp;
import vm.ops.CompareRule;
import vm.ops.ArrayOp;
import vm.ops.IincOp;
import vm.ops.IncJump;
import vm.ops.ArithOp;
import vm.ops.HoldRule;
import vm.ops.IndexedByteOp;
import vm.ops.ThrowOp;
import vm.ops.ConstOp;
import vm.ops.ReturnJump;
import vm.ops.ReturnRule;
import vm.ops.BranchHandler;
import vm.ops.SwitchChain;
import vm.ops.StackOp;
import app.codegen.InstructionSelector;
import game.card.General;
import vm.ops.SlotOp;
import vm.ops.GotoOp;
import vm.ops.GotoChain;
import game.card.Weapon;
import vm.ops.CompareJump;
import vm.ops.BranchOp2;
import vm.ops.BranchPeephole;
import vm.ops.CondJumpOp;
import vm.ops.CallChain;
import vm.ops.InvokeOp2;
import vm.ops.LoadDispatch;
import vm.ops.ReturnBranch;
import vm.ops.SlotOp2;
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
import app.net.ByteArrayPacket;
import app.net.card.CardList;
import com.rentenix.bluetooth.BluetoothListener;
import com.rentenix.bluetooth.ConnectorCallback;
import app.util.TickListener;
import java.io.UnsupportedEncodingException;
import vm.ops.NewOp;
import vm.ops.ReturnOp2;
import vm.ops.LocalJump;
import vm.ops.FlagRule;
import vm.ops.ReturnCall;
import vm.ops.RegisterCopy;
import vm.ops.SwitchRule;
import vm.ops.FieldRule;
import vm.ops.SwitchJump;
import vm.ops.StoreSlotOp;
import vm.ops.RegisterStore;
import vm.ops.ConstantPush;
import vm.ops.LoopCounter;
import game.card.AttackHorse;
import game.card.DefenceHorse;
import game.card.ShieldCard;
import app.util.IntArrayList;
import app.util.ObjectList;
import app.net.Packet;
import app.net.card.CardInfo;
import game.card.TacticCard;
import game.card.JixianCard;
import vm.ops.JumpState;
import app.frame.TurnState;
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
import vm.ops.CompareJump2;
import vm.ops.CompareRule;
import vm.ops.ConditionalJump;
import vm.ops.IncRule;
import vm.ops.IndexedStore;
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
import vm.ops.CompareOp;
import vm.ops.ConstBranchOp;
import vm.ops.DispatchOp;
import vm.ops.FieldOp2;
import vm.ops.IfMergeRef;
import vm.ops.JumpTargetBase;
import vm.ops.LoadOp2;
import vm.ops.NopRule;
import vm.ops.RegisterRelease;
import vm.ops.ReturnOp3;
import vm.ops.StoreConstant;
import vm.ops.StoreOp2;
import vm.ops.StoreOp3;
import app.battle.BattleActions;
import app.util.TickThread;
import vm.ops.CallOp2;
import vm.ops.CallRule;
import vm.ops.FusedJump;
import vm.ops.IncrementOp;
import vm.ops.ShortOp;
import vm.ops.StackOp;
import vm.ops.StoreJump2;
import vm.ops.ConstOp;
import vm.ops.MoveOp;
import vm.ops.ArrayLoopRule;
import vm.ops.ValueBranch;
import vm.ops.SimpleCall;
import app.slots.SlotExhaustedException;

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

	/**
	 * Maps each slot index to the key of the participant seated there. A type 13 packet builds it
	 * with one entry per seat, and handleMessage170 grows it to three entries when a computer seat
	 * joins the later stages of mode 1.
	 */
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

	/**
	 * Per-round table built from seatFlags when a type 13 packet seats the room. It supplies the
	 * mode 0 role header (buildHeader), the rows of generals offered to the other seats (splitRows
	 * in chooseRole) and the mode 1 stage bytes (copyData).
	 */
	public final Base clock = new Base();

	/**
	 * The draw pile every handler shares. readInts and readInt take card ids from it; played,
	 * discarded or returned cards go back through markReleased, releaseAll, cancelRelease or
	 * cancelReleaseAll. Its generation and counts are what sendStatus broadcasts after each draw,
	 * and emitMethodBody rebuilds it for every deal.
	 */
	public final SlotAllocator bitReader = new SlotAllocator();

	/**
	 * The operations which are expected to be received at the current game state.
	 */
	public final StateStack actionQueue = new StateStack();

	/**
	 * Six room options. setSeatFlags and setSeatFlag write them; emitMethodBody seeds the draw
	 * pile with them, the type 13 seating builds the clock table from them, and in mode 3 index 2
	 * lowers the deck rebuild limit checked in sendStatus. writeFrames replays only indices 1 to 5
	 * to a joiner.
	 */
	public final boolean[] seatFlags = new boolean[6];

	/**
	 * An entry is true while that seat is free. resetRoom frees all eight and addToRoom claims the
	 * lowest free one.
	 */
	public final boolean[] active = new boolean[8];

	/** The participants in the room. */
	public final CardList computers = new CardList();

	/**
	 * The message thread made by startThread. On the host onPackets queues every incoming packet
	 * on it, sendPacket queues single packets, and shutdown(true) stops it.
	 */
	public MessageThread frameSink;

	/**
	 * Records each resolved action card as handlers finish with it. emitMethodBody sizes it to the
	 * seat count at the start of every deal.
	 */
	public final Conflicts annotator = new Conflicts(this);

	/**
	 * Option set that markSeatsDirty feeds with general cards. It is reset at each seating and
	 * each deal, and its changed flag decides whether every seat gets marked.
	 */
	public Options liveness = new Options();

	/**
	 * The current game setting.
	 */
	public int mode;

	/**
	 * Mode 1 stage settings, created on the first mode 1 seating and reused by later ones.
	 * assignBlockType and handlers 170, 171 and 226 read and update its level, rounds, pick and
	 * the health saved for each general.
	 */
	public Settings clock2;

	/**
	 * Counts seats that have confirmed the round opening while state 175 is on top. Computer seats
	 * (node.active false) are counted in advance when seats are built or a new stage is set up,
	 * and dispatchSeat runs once the count reaches slots.length.
	 */
	public int depth;

	/**
	 * Set by the first type 173 packet in state 175 and cleared when a type 13 packet seats the
	 * room. markAllSlots and handleMessage172 reach dispatchSeat without reading or setting it.
	 */
	public boolean finished;

	/**
	 * Mode 3 turn-order flag read only by advanceTurn(BattleUnit). It is set when the search lands
	 * on a marked seat whose ownerIndex is 0 and cleared when a marked seat with another owner is
	 * skipped; while it is set, skipping a non-default seat does not send the turn straight back
	 * to the default seat.
	 */
	public boolean blocked;

	/**
	 * Milliseconds a timeout waits after endTime. startTurnTimer sets 6500 for a computer seat or
	 * a person's seat on auto play, 30500 for other seats or when no seat is given, and
	 * Long.MAX_VALUE for a person's seat while the feature is on.
	 */
	private long deadline;

	/**
	 * Start of the current wait. startTurnTimer sets it to now, onTick sets it to the tick time
	 * whenever a timeout fires, and resumeTimer moves it forward by the length of a pause so
	 * paused time does not count.
	 */
	private long endTime;

	/**
	 * Returned by shouldTick, so it decides whether the tick thread calls onTick at all.
	 * startTurnTimer, resumeTimer and setRunning(true) set it; stopTimer, shutdown and a new
	 * seating clear it, and startTurn in mode 3 makes it follow whether the enabled seat in turn
	 * has ownerIndex 0.
	 */
	private boolean active2;

	/**
	 * Seat passed to the last startTurnTimer call, or -1 when none was given or after resetRoom.
	 * onTick compares it with the session seat and, when they are equal and the feature is on,
	 * indexes slots with it.
	 */
	private int boundRoomId;

	public int roundCounter;

	/**
	 * Bounds check run before a packet byte is used as a slot index. It is false while slots is
	 * null, that is before the first seating and after shutdown, so packets arriving then are
	 * answered instead of indexing a missing array.
	 */
	private boolean isSeat(int seat) {
		return slots != null && seat >= 0 && seat < slots.length;
	}

	/**
	 * Answer from a seat asked to respond to a pending load (state 136): the seat plays one card
	 * in reply. Only the seat the LoadDispatch waits on (first) is accepted; its card leaves its
	 * hand and is released in bitReader, the packet is echoed and the response count rises. The
	 * load then restarts with the seats still able to respond, or finishes through
	 * dispatchByOpcode when there are none.
	 */
	private void handleMessage63(String key, Packet value) {
				
		if (actionQueue.state() == 136) {
			LoadDispatch armor = (LoadDispatch) actionQueue.top();
			// value0 is the responding seat and value1 the card it plays; both come straight from
			// the packet.
			LoadRule packetdata = new LoadRule(value.data, value.offset);
			
			// ignore packets from none targeted players
			if (armor.first == packetdata.value0) {				
			// The seat has answered, so its pending request is cleared before its hand or the pile
			// change.
			sendDiscard(packetdata.value0);
			
			slots[packetdata.value0].removeFlag(packetdata.value1);			
			bitReader.markReleased(packetdata.value1);
			MessageThread.send(value);

			armor = (LoadDispatch) actionQueue.top();
			armor.first = packetdata.value0;
			
			annotator.record(armor);						
			armor.count = (byte) (armor.count +1);

			// Base.getFlaggedIndices lists the seats that can still respond for value0. A non-null
			// list restarts the load with those seats and the card just played; null means no one
			// else can respond, so the pending action is dispatched by its opcode.
			byte[] res = Base.getFlaggedIndices(packetdata.value0, slots);
			if (res != null) {
					int[] cardIndices = new int[] { packetdata.value1 };
					armor.setup(res, packetdata.value0, cardIndices);
					armor.executeLoad(this);
				}
			else armor.dispatchByOpcode(this);
			} else	MessageThread.reject(this, key);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Pass from the seat asked in state 136. Reading the seat byte advances the offset, so
	 * continueDispatch sees only the rest of the packet; onTick builds a type 64 packet of the
	 * same shape, offset already past the seat byte, when that seat runs out of time.
	 */
	private void handleMessage64(String key, Packet value) {
	
		if (actionQueue.state() == 136) {
			LoadDispatch blocker = (LoadDispatch) actionQueue.top();
			byte packetByte = value.data[value.offset++];
			if (blocker.first == packetByte) {
				blocker.continueDispatch(this, value);
			} else	MessageThread.reject(this, key);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Decline in state 137: the ValueBranch card is popped, given minimum 3 and recorded, then
	 * dispatched on the state left beneath it. emitInvokeInterface, the timeout and locked-seat
	 * path, does the same steps except for recording the card.
	 */
	private void handleMessage66(String key, Packet value) {
		if (actionQueue.state() == 137) {
			MessageThread.send(value);

			ValueBranch turnCounter = (ValueBranch) actionQueue.popToState(137);
			turnCounter.minimum = 3;
			annotator.record(turnCounter);
			turnCounter.dispatchOpcode(this, actionQueue.peekState());
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Play from the current seat in state 4 that costs one card and draws two. The rebroadcast is
	 * rebuilt from the card's toBytes so that it carries the two drawn ids; then state 138 is
	 * pushed and other seats get a chance to respond with code 5 before the flush applies.
	 */
	private void handleMessage67(String key, Packet value) {
		if (actionQueue.state() == 4) {
			FlushRule move = new FlushRule(value.data, value.offset);
			// ignore packets from other players
			if (currentSlot.kind == move.value0) {
			sendDiscard(move.value0);
			// The two ids come from the host's draw pile, and peers learn them only from the
			// rebuilt type 67 packet, not from the packet the seat sent.
			move.payload = readInts(2);
			slots[move.value0].removeFlag(move.value1);
			bitReader.markReleased(move.value1);
			MessageThread.send(new Packet(67, baseOffset, move.toBytes()));
			actionQueue.push(138, move);
			// sendLoadDispatch returns true when it queued state 136 for responders; only when no
			// seat can respond does the flush apply here, with true.
			if (!sendLoadDispatch(move.value0, move.value0, (byte) 5,
					new int[] { move.value1 })) {
							move.applyFlush(this, true);
			}
			} else	MessageThread.sendTo(this, move.value0);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Play from the current seat in state 4 aimed at seat action.code: card min leaves the hand
	 * and is released, the raw packet is echoed, state 28 is pushed and recorded, and responders
	 * get code 2 before onConfirm runs with true.
	 */
	private void handleMessage69(String key, Packet value) {
		if (actionQueue.state() == 4) {
			MoveOp action = new MoveOp(value.data, value.offset);
			if (currentSlot.kind == action.tag) {
			sendDiscard(action.tag);
			slots[action.tag].removeFlag(action.min);
			bitReader.markReleased(action.min);
			MessageThread.send(value);

			actionQueue.push(28, action);
			annotator.record(action);
			if (!sendLoadDispatch(action.tag, action.code, (byte) 2,
					new int[] { action.min })) {
							action.onConfirm(this, true);
			}
			} else	MessageThread.sendTo(this, action.tag);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Target choice for the card held in state 25. The card is popped, filled from the packet and
	 * applied; sendRandomTarget gives the timeout answer by picking a random reachable entry
	 * instead.
	 */
	private void handleMessage70(String key, Packet value) {
		
		if (actionQueue.state() == 25) {
			MessageThread.send(value);
			MoveOp action = (MoveOp) actionQueue.popToState(25);
			action.read(value.data, value.offset);
			action.apply(this);
			
		} else	MessageThread.reject(this, key);
		
	}

	/**
	 * Play from the current seat in state 4 using card target against seat sub. The card goes
	 * through useCards, state 22 is pushed and recorded, and responders get code 1 before
	 * emitSwitchCase runs with true.
	 */
	private void handleMessage71(String key, Packet value) {		
		if (actionQueue.state() == 4) {
			SwitchOp move = new SwitchOp(value.data, value.offset);
			// ignore packets from other players
			if (currentSlot.kind == move.kind) {
			sendDiscard(move.kind);

			useCards(slots[move.kind], new int[] { move.target });

			MessageThread.send(value);
			actionQueue.push(22, move);
			annotator.record(move);			
			if (!sendLoadDispatch(move.kind, move.sub, (byte) 1,
					new int[] { move.target })) {
							move.emitSwitchCase(this, true);
			}
			} else	MessageThread.sendTo(this, move.kind);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Answer for the card in state 21: popped, filled from the packet and resumed. On timeout
	 * sendRandomAttack fills the same card with a random entry and resumes it.
	 */
	private void handleMessage72(String key, Packet value) {
		if (actionQueue.state() == 21) {
			MessageThread.send(value);

			SwitchOp action = (SwitchOp) actionQueue.pop(21);
			action.readFrom(value.data, value.offset);
			action.resume(this);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Play from the current seat in state 4 that sets out drawn cards for seat value2 to pick from
	 * while state 38 is on top. The played card value5 leaves the hand, the rebuilt broadcast
	 * carries the drawn ids, and responders get code 7 before applyArrayLoop starts the picking.
	 */
	private void handleMessage74(String key, Packet value) {
		if (actionQueue.state() == 4) {
			ArrayLoopRule move = new ArrayLoopRule(value.data, value.offset);
			// ignore packets from other players
			if (currentSlot.kind == move.value1) {
			sendDiscard(move.value1);
			// payload0 gets one drawn id per payload1 entry, and payload2 holds a taken flag per
			// drawn card, all zero at first.
			move.payload0 = readInts(move.payload1.length);
			move.payload2 = new byte[move.payload1.length];

			slots[move.value1].removeFlag(move.value5);
			bitReader.markReleased(move.value5);

			actionQueue.push(38, move);
			MessageThread.send(new Packet(74, baseOffset, move.toBytes()));

			if (!sendLoadDispatch(move.value1, move.value2, (byte) 7,
					new int[] { move.value5 })) {
							move.applyArrayLoop(this);
			}
			} else	MessageThread.sendTo(this, move.value1);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * A pick from the cards set out in state 38. Only seat value2 may pick, and it must be a valid
	 * seat; the chosen id is read as 0 to 255 and goes into that seat's hand. sendSlotUpdate gives
	 * the timeout answer by taking the first untaken card.
	 */
	private void handleMessage75(String key, Packet value) {
		if (actionQueue.state() == 38) {
			byte d = value.data[value.offset++];
			ArrayLoopRule move = (ArrayLoopRule) actionQueue.peekCard();
			if (move.value2 == d && isSeat(d)) {
			MessageThread.send(value);

			int member = value.data[value.offset++] & 0xff;

			slots[d].onIndexChanged(member);

			// Marks the first drawn entry with that id as taken and stops there; an id that was
			// never drawn marks nothing, yet the pick still counts and the loop moves on.
			for (int i = 0; i < move.payload0.length; i++) {
				if (move.payload0[i] == member) {
					move.payload2[i] = (byte) 1;
					break;
				}
			}

			// value0 is raised by one for each pick, here and in sendSlotUpdate alike.
			move.value0++;
			move.nextArrayLoop(this);

			} else	MessageThread.reject(this, key);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Play from the current seat in state 4 aimed at seat left, which must be valid: card size
	 * leaves the hand, state 51 is pushed, the target's pending flag is cleared, and responders
	 * get code 8 before toggle runs.
	 */
	private void handleMessage76(String key, Packet value) {
		if (actionQueue.state() == 4) {
			StoreOp2 move = new StoreOp2(value.data, value.offset);
			if (currentSlot.kind == move.kind && isSeat(move.left)) {	// ignore packets from other players
			sendDiscard(move.kind);

			slots[move.kind].removeFlag(move.size);
			bitReader.markReleased(move.size);

			actionQueue.push(51, move);
			MessageThread.send(value);

			slots[move.left].state.pending = false;

			annotator.record(move);
			if (!sendLoadDispatch(move.kind, move.left, (byte) 8,
					new int[] { move.size })) {
							move.toggle(this);
			}

			} else MessageThread.sendTo(this, move.kind);

		} else	MessageThread.reject(this, key);
	}

	/**
	 * Rebuilds the participant list from the seats and recounts around it. A seat with node.active
	 * set that is not locked counts as active; a computer seat (node.active false) counts as
	 * active and as a computer; a locked seat is left out and its key freed for a joiner.
	 * flushSlots, sendFrame, sendStartGame and the type 154 result send the serialized list.
	 */
	private final byte[] collectSlots() throws UnsupportedEncodingException {
		activeCount = 0;
		computerCount = 0;
		pendingCount =0;
		computers.cards.removeAllElements();
		
		for (int i = 0; i < slots.length; i++) {
			
			Side show = slots[i];
			CardInfo info = show.node;
				
			// a seat whose player left (isLocked) gives its place back
			if (info.active && !show.isLocked) {
				info.active = true;
				activeCount++;
			}
			else if (show.isLocked) {
				// Keys start at 1, so key k frees active[k - 1].
				active[info.key - 1] = true;
				continue;
			}
			else {
					activeCount++;
					computerCount++;
				}
			
			computers.add(info);
		}
		
		// pendingCount becomes the number of listed seats, so locked seats stop counting toward
		// the room size.
		pendingCount = computers.cards.size();
		return computers.serialize();
	}

	/**
	 * Sends the seat list as type 134 and stops the timer. readInts and readInt call it when the
	 * draw pile throws with errorCode 1; a failure while building the list is printed and the
	 * timer is stopped all the same.
	 */
	private void flushSlots() {
		try {
			Packet set = new Packet(134, baseOffset, collectSlots());
			MessageThread.send(set);

		} catch (Exception e) {
			e.printStackTrace();
		}

		stopTimer();
	}

	/**
	 * Answer in state 51 handed to the StoreOp2 card on top. sendDiscard() builds an empty type 79
	 * packet for the same call when the seat times out.
	 */
	private void handleMessage79(String key, Packet value) {
		if (actionQueue.state() == 51) {
			StoreOp2 cc = (StoreOp2) actionQueue
					.top();
			cc.attempt(this, value);
		} else {
			MessageThread.reject(this, key);
		}
	}

	/**
	 * Sends the seat list as type 240 and stops the timer; sendStatus calls it once the mode 3
	 * rebuild limit is reached. In mode 3 BattleAi assigns priorities with 3 first.
	 */
	private void sendFrame() {
		try {
			if (mode == 3) {
				BattleAi.assignPriorities(3, -1, slots);
			}

			Packet set = new Packet(240, baseOffset, collectSlots());
			MessageThread.send(set);

		} catch (Exception e) {
			e.printStackTrace();
		}

		stopTimer();
	}

	/**
	 * Play from state 4 that opens an InvokeOp2 loop with the received packet and false;
	 * handleMessage102 opens the same kind of loop with no packet and true. Seat checks are left
	 * to enterLoop.
	 */
	private void handleMessage80(String key, Packet value) {
		if (actionQueue.state() == 4) {
			InvokeOp2 move = new InvokeOp2(value.data, value.offset);
			move.enterLoop(this, value, false);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Deck counts (type 26): how often the draw pile was rebuilt, cards left to draw, cards in the
	 * discard pile. In mode 3 the game ends after the second or third rebuild.
	 */
	private void sendStatus() {
		int s1 = bitReader.getGeneration();
		// Each count is cast to a byte, so only its low 8 bits travel.
		byte[] bytes = new byte[] { (byte) s1,
				(byte) bitReader.availableCount(),
				(byte) bitReader.releasedCount() };
		ByteArrayPacket spSet = new ByteArrayPacket((byte) 26, bytes);
		MessageThread.broadcastMessage(spSet);

		// seatFlags[2] picks the limit: with it set, generation 2 or more calls sendFrame; without
		// it, 3 or more does. Below the limit only the counts go out.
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

	/**
	 * Answer in state 46. The seat byte is peeked without advancing the offset, so attempt reads
	 * the whole packet; sendConfirm builds the same shape on timeout.
	 */
	private void handleMessage81(String key, Packet cs) {
		if (actionQueue.state() == 46) {
			byte cc = cs.data[cs.offset];
			InvokeOp2 cct = (InvokeOp2) actionQueue.peekCard();
			if (cct.slot == cc) {				
			cct.attempt(this, cs);
			} else	MessageThread.reject(this, key);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Timeout of state 8 (picking generals): the lord takes the first general offered, every other
	 * seat still without one takes its first offer.
	 */
	private void resolveTargets() {
		JumpState duel = (JumpState) actionQueue.peekCard();

		// tag stays -1 until chooseRole stores the default seat's pick, so a first timeout settles
		// the default seat, and the other seats are settled by a later one.
		if (duel.tag == -1) {
			chooseRole(duel.primary[0]);
		} else
			for (int i = 0; i < duel.secondary.length; i++) {
				Side dd = slots[duel.secondary[i]];
				if (dd.script == null) {
					// table[i] holds the three generals offered to seat secondary[i] by
					// chooseRole; a timed-out seat takes the first of them.
					byte row = duel.table[i][0];
					assignSlotResult(dd.kind, row);
				}
			}
	}

	/**
	 * Answer to a looping play, parsed before the state is known. In state 29 it must come from
	 * IterRule.value1, in state 15 from BranchPeephole.code; any other state rejects it.
	 */
	private void handleMessage82(String key, Packet value) {
		
		int type = actionQueue.state();
		LoopOp cs = new LoopOp(value.data, value.offset);

		switch (type) {
		case 29:
			if (((IterRule) actionQueue.peekCard()).value1 == cs.kind) {
				cs.emitDispatch(this);
			} else	MessageThread.reject(this, key);
			break;

		case 15:
			if (((BranchPeephole) actionQueue.peekCard()).code == cs.kind) {
				cs.emitDispatch(this);
			} else	MessageThread.reject(this, key);
			break;

		default:
			MessageThread.reject(this, key);
			break;
		}
	}

	/**
	 * Opens the confirmation step: state 175 goes on top and the timer starts for the session
	 * seat. Seats confirm with type 172 and a type 173 opens the round at once; on timeout
	 * markAllSlots treats every seat as confirmed.
	 */
	private void sendEnd() {
		actionQueue.pushState(175);
		startTurnTimer((int) GameState.session.kind);		
	}

	/**
	 * Answer in state 102 from the LoopOp's target; the seat byte is peeked, not consumed.
	 * sendSkip sends the same shape on timeout.
	 */
	private void handleMessage83(String key, Packet value) {		
		switch (actionQueue.state()) {
			case 102:	
				LoopOp move = (LoopOp) actionQueue.peekCard();
				byte packetData = value.data[value.offset]; 
				if (move.target == packetData)   move.emitNext(this, value, true);
				else MessageThread.reject(this, key);
				break;	
		default:  MessageThread.reject(this, key); }
	}

	/**
	 * Timeout path of state 175: every seat is treated as having confirmed, so depth jumps
	 * straight to slots.length before dispatchSeat.
	 */
	private void markAllSlots() {
		for (int i = 0; i < slots.length; i++) {
			Side battleUnit = slots[i];
			battleUnit.acknowledged = true;
		}
		
		depth = slots.length;
		dispatchSeat();
	}

	/**
	 * A BranchOp2 is parsed first, then accepted only from the seat the top card waits on:
	 * InvokeOp2.slot in 46, CallChain.code in 32, StoreOp2.left in 51, GotoChain.firstId in 212,
	 * BlockEnter.kind in 165. In state 4 it must come from the current seat while that seat's
	 * state is active.
	 */
	private void handleMessage84(String key, Packet value) {	
		int type = actionQueue.state();
		BranchOp2 holder = new BranchOp2(value.data, value.offset);	
		
		switch (type) {
		case 46:
			if (((InvokeOp2) actionQueue.peekCard()).slot == holder.kind) 	holder.attempt(this, value);
			else	MessageThread.reject(this, key);
			break;

		case 4:						
			// ignore packets from other players
			if (currentSlot.kind == holder.kind) {
				if(currentSlot.state.isActive){
					holder.attempt(this, value);
				}
				else 	MessageThread.reject(this, key);
			}
			else
			MessageThread.reject(this, key);
			break;								

		case 32:
			if (((CallChain) actionQueue.peekCard()).code == holder.kind) 	holder.attempt(this, value);
			else	MessageThread.reject(this, key);
			break;		
	
		case 51:
			if (((StoreOp2) actionQueue.peekCard()).left == holder.kind)
			holder.attempt(this, value);
			else	MessageThread.reject(this, key);
			break;
			
		case 212:
			if (((GotoChain) actionQueue.peekCard()).firstId == holder.kind)		holder.attempt(this, value);
			else	MessageThread.reject(this, key);
			break;
			
		case 165:
			if (((BlockEnter) actionQueue.peekCard()).kind == holder.kind)		holder.attempt(this, value);

			else	MessageThread.reject(this, key);
			break;
			
		default:
			MessageThread.reject(this, key);
			break;
		}
	}

	/**
	 * Ends the confirmation step and starts the first turn of the round. startTurnTimer(-1)
	 * applies the 30500 ms default and unbinds the timer from any seat, and a type 173 packet with
	 * one zero byte announces the start before the mode picks the opening seat.
	 */
	private final void dispatchSeat() {
		actionQueue.pop(175);
		startTurnTimer(-1);
		
		byte[] bytes = new byte[1];
		Packet packet = new Packet(173, baseOffset, bytes);
		MessageThread.send(packet);

		switch (mode) {
		case 0:
			startTurn(defaultSlot);
			break;

		case 1:
			// rounds alternate between the computer and the human seat opening the duel
			if (clock2.rounds % 2 == 0) {
				// Even round counts open with the first computer seat (node.active false), odd
				// ones with the first seat whose node is active. Each loop stops at its first
				// match; with no match no turn is started.
				for (int i = 0; i < slots.length; i++) {
					BattleUnit side = slots[i];
					CardInfo si = side.node;
					if (!si.active) {
						startTurn(side.kind);
						break;
					}
				}
			}

			else {
				for (int i = 0; i < slots.length; i++) {
					BattleUnit side = slots[i];
					CardInfo si = side.node;
					if (si.active) {
						startTurn(side.kind);
						break;
					}
				}
			}
			break;

		case 2:
			startTurn(defaultSlot);
			break;

		case 3:
			// Mode 3 opens with the seat after the default seat, as BattleAi finds it.
			startTurn(BattleAi
					.findNextAliveIndex(slots[defaultSlot], slots));
			break;
		}
	}

	/**
	 * Answer in state 72 from BranchOp2.start, checked on the peeked first byte; sendResponse
	 * sends the same shape on timeout.
	 */
	private void handleMessage85(String key, Packet value) {
		
		switch (actionQueue.state()) {
			case 72:
				BranchOp2 bp = (BranchOp2) actionQueue.peekCard();
				byte packetData = value.data[value.offset];
				if (bp.start == packetData)		
					bp.advance(this, value);
				 else	MessageThread.reject(this, key);
				 break;
				 
		default:	MessageThread.reject(this, key);	}
	}	

	/**
	 * Timeout and automatic path of state 224 for a disabled mode 3 seat. Mode 2 when health plus
	 * hand is 6 or more (health 3 with 4 cards gives 7), mode 1 when health is 0 or less, mode 0
	 * otherwise; handleMessage235 instead takes the mode from the seat's packet.
	 */
	private void chooseSlotState() {
		ReturnBranch action = (ReturnBranch) actionQueue
				.pop(224);
		Side ci = slots[action.kind];

		if (ci.depth + ci.linkSet.size >= 6) {
			action.mode = 2;
		} else {
			if (ci.depth <= 0) {
				action.mode = 1;
			} else {
				action.mode = 0;
			}
		}

		action.executeReturn(this);
		}
	

	/**
	 * Play in state 4 that opens an InvokeOp2 loop on seat primary, carrying the target's ability
	 * code from BattleAi. Both seats in the packet must be valid; the card index3 is used through
	 * useCards.
	 */
	private void handleMessage102(String key, Packet value) {
		switch (actionQueue.state()) {
		case 4:
			GotoOp move = new GotoOp(value.data, value.offset);
			if (!isSeat(move.typeId) || !isSeat(move.primary)) {
				MessageThread.reject(this, key);
				break;
			}
			Side side = slots[move.typeId];
			// Allowed while lastFrame is 0 or less; it rises here, so a second use in the same
			// turn is answered through sendTo.
			if (side.state.lastFrame <= 0) {
				MessageThread.send(value);
				side.state.lastFrame++;
				useCards(side, new int[] { move.index3 });

				actionQueue.push(131, move);
				annotator.record(move);

					Side targetSlot = slots[move.primary];
					byte target = BattleAi.getAbilityCode(targetSlot);

					InvokeOp2 action = new InvokeOp2(
							move.primary, move.secondary, move.secondary, move.index3,
							target);
					action.enterLoop(this, null, true);
					}
				else { MessageThread.sendTo(this, move.typeId); }
	
			break;
			
		default: 
		 MessageThread.reject(this, key);
		break;
		}						
	}

	/**
	 * Default answer in state 226: applyInc with an empty type 238 packet. onTick uses it on
	 * timeout and checkCalls uses it for a locked seat.
	 */
	private void sendAck() {
		((IncRule) actionQueue.peekCard()).applyInc(this, new Packet(238, baseOffset, 3));
		}

	/**
	 * Play from the current seat in state 4 that moves cards move.slots from seat tag into seat
	 * code's hand. The giver's frame count grows by the number of cards given.
	 */
	private void handleMessage103(String key, Packet value) {		
		if (actionQueue.state() == 4) {
			CompareJump move = new CompareJump(value.data, value.offset);
			if (!isSeat(move.tag) || !isSeat(move.code)) {
				MessageThread.reject(this, key);
				return;
			}

			Side target = slots[move.tag];
			Side target2 = slots[move.code];
			// ignore packets from other players			
			if (currentSlot.kind == target.kind) {
			target.removeFlags(move.slots);
			target2.applyIndices(move.slots);

			// heal once when the given count reaches two
			boolean flag = target.state.frame < 2;
			// With frame 1 and two cards given, frame goes to 3: it was below 2 and is now at
			// least 2, so the giver heals if below its maximum. A giver already at 2 never heals
			// here again.
			target.state.frame += move.slots.length;
			if (flag && target.state.frame >= 2 && target.depth < target.scriptOffset) {
				// Health in mode 2 is kept in hundreds, so one point is 100.
				if (mode == 2) {
					target.advance(100);
				} else {
					target.advance(1);
				}
			}

			MessageThread.send(value);
			annotator.record(move);

			handleTurnState();
			
			} else	MessageThread.sendTo(this, move.tag);
		} else	MessageThread.reject(this, key);
	}

	/**
	 * Timeout and locked-seat path of state 4: the play phase ends. State 4 is replaced by 5 with
	 * an IincOp for the current seat; when the hand is within the limit from calcThreatLevel, or
	 * the seat is locked, discardExcess(14) settles it now, otherwise the seat is sent type 14 and
	 * asked to discard in state 5.
	 */
	private void sendPing() {
		actionQueue.pop(4);
		IincOp move = new IincOp(
				currentSlot.kind);
		actionQueue.push(5, move);

		int index = BattleAi.calcThreatLevel(currentSlot, slots, mode);
		if (index >= currentSlot.linkSet.size) {			
			discardExcess(14);
		} else if (currentSlot.isLocked) {
			discardExcess(14);
		} else {
			MessageThread.send(new Packet(14, baseOffset,
					move.toBytes()));
			currentSlot.setState(5, null);
		}
	}

	/**
	 * Play from the current seat in state 4 that discards cards values2 and heals both itself, if
	 * below its maximum, and seat subType4, by 100 in mode 2 and 1 otherwise.
	 */
	private void handleMessage110(String key, Packet value) {
		if (actionQueue.state() == 4) {
			
			ArithOp move = new ArithOp(value.data, value.offset);
			if (!isSeat(move.typeId) || !isSeat(move.subType4)) {
				MessageThread.reject(this, key);
				return;
			}

			Side target = slots[move.typeId];
			Side target2 = slots[move.subType4];

			// ignore packets from other players
			if (currentSlot.kind == target.kind) {
			target.removeFlags(move.values2);
			bitReader.releaseAll(move.values2);

			if (mode == 2) {
				if (target.depth < target.scriptOffset) {
					target.advance(100);
				}
				target2.advance(100);
			}

			else {
				if (target.depth < target.scriptOffset) {
					target.advance(1);
				}
				target2.advance(1);
			}

			// mana counts these plays for the seat.
			target.state.mana++;
			MessageThread.send(value);
			annotator.record(move);

			handleTurnState();

			} else	MessageThread.sendTo(this, move.typeId);

		} else	MessageThread.reject(this, key);
	}

	/**
	 * End of the current seat's turn. The stack is cleared and the seat's turn state reset; before
	 * the turn moves on, one of three skills may queue a follow-up: 39 draws a card, 44 offers to
	 * pass a card in state 188, and 72 opens state 266.
	 */
	private void advanceTurn() {
		actionQueue.clear();
		Side cSlot = currentSlot;
		
		cSlot.state.resetState(false, false, true);
		cSlot.state.armed = false;

		// For a seat not disabled with defenseBonus set, powerBonus counts its turn ends. From the
		// second one on, health drops by one (100 in mode 2), but only while it is above that
		// amount, so this never takes health to 0.
		if (!cSlot.isDisabled && cSlot.state.defenseBonus > 0){ 
			int depth = cSlot.state.powerBonus;
			
			if (depth > 0) {
				int hp = cSlot.depth;
				if (mode == 2) {
					if (hp > 100) {
						cSlot.consumeCount(100, (byte) 1, true);
					}
				} else {
					if (hp > 1) {
						cSlot.consumeCount(1, (byte) 1, true);
					}
				}
			}
			cSlot.state.powerBonus++;
		}
			
		if(cSlot.hasSkill(39, false)){
			// Skill 39: one card is drawn for the seat, its id goes out as type 133, and the turn
			// moves on.
			byte slot = cSlot.kind;			
			int batspec = readInt();

			BaseRule eb = new BaseRule(slot);
			eb.value1 = batspec;
			slots[eb.value0].onIndexChanged(eb.value1);
			MessageThread.broadcastData(new Packet(133, baseOffset, eb.toBytes()));
			advanceTurn((BattleUnit) currentSlot);
		}
		else if(cSlot.hasSkill(44, false)){
			// Skill 44 with cards in hand: state 188 waits for the seat to pass a card (type 190)
			// or decline (type 191); a locked seat declines at once through emitPopBlock. Without
			// cards the turn just moves on.
			if(currentSlot.linkSet.size > 0) {

			byte slot = cSlot.kind;			

			CompareRule chp = new CompareRule(slot);
			actionQueue.push(188, chp);
			
			Side cc = slots[slot];
			
			if (cc.isLocked) { emitPopBlock(); return; }
			else	cc.setState(188, chp);
				}
			else	advanceTurn((BattleUnit) currentSlot); }

		else if(cSlot.hasSkill(72, false)){
			Side hold = currentSlot;

			// Skill 72: the number of nearby allies from BattleAi goes into a ToggleRule on state
			// 266; a locked seat answers no at once through emitMultiNewArray.
			int wantTransfer = BattleAi.countNearbyAllies(hold, slots);

			ToggleRule dt = new ToggleRule(hold.kind,
					wantTransfer);
			actionQueue.push(266, dt);
			
			if (hold.isLocked) { emitMultiNewArray(); return; }
			else	hold.setState(266, dt);
			}
		
		else	advanceTurn( (BattleUnit) currentSlot);
	}
	
	/**
	 * Answer in state 12 from the seat the InvokeOp is asking (first): that seat gives up card
	 * amount and seat mode5 gains one health, 100 in mode 2. If the healed seat is now alive the
	 * loop goes on; otherwise the same seat is asked again, and a locked one gives the default
	 * answer through sendAcknowledge.
	 */
	private void handleMessage118(String key, Packet value) {
		if (actionQueue.state() == 12) {
			SlotOp cc = new SlotOp(value.data, value.offset);
			InvokeOp rsl = (InvokeOp) actionQueue.peekCard();
			// ignore other players acks
			if (cc.kind == rsl.first && isSeat(cc.mode5)) {
				Side ci = slots[cc.kind];
				ci.releaseItem(cc.amount);
				bitReader.markReleased(cc.amount);

				Side ci2 = slots[cc.mode5];
				if (mode == 2) {
					ci2.advance(100);
				} else {
					ci2.advance(1);
				}

				annotator.record(cc);
				MessageThread.send(value);

				// step is 1-based, so step 3 records outcome 2 in data[2] and sets status to 2.
				rsl.data[rsl.step - 1] = 2;
				rsl.status = (byte) (rsl.step - 1);

				if (ci2.depth > 0) {
					rsl.emitLoop(this);
				} else if (ci.isLocked) {
					sendAcknowledge();
				} else {
					ci.setState(12, rsl);
				}
				}
			else	 MessageThread.sendTo(this, cc.kind);
		} else	MessageThread.reject(this, key);
	}
	
	/**
	 * Timeout and locked-seat path of state 134 and the handler of a type 26 packet: announces
	 * type 26 and goes on with the turn through endAction(true).
	 */
	private void sendHold() {
		actionQueue.popToState(134); // requestInput's 134, with no card
		MessageThread.send(new Packet(26, baseOffset, 3));
		endAction(true);
	}

	/**
	 * Play from the current seat in state 4: one card leaves the hand and seat code heals one
	 * point, 100 in mode 2. It needs lifeCounter 0 or less and the target below its maximum;
	 * lifeCounter then rises, so it is refused again until the counter is reset.
	 */
	private void handleMessage131(String key, Packet value) {		
		if (actionQueue.state() == 4) {
			IncJump cc = new IncJump(value.data, value.offset);
			if (!isSeat(cc.tag) || !isSeat(cc.code)) {
				MessageThread.reject(this, key);
				return;
			}
			Side ci = slots[cc.tag];
			Side ci2 = slots[cc.code];
			// ignore other packets

			if (currentSlot.kind == ci.kind) {
				if (ci.state.lifeCounter <= 0 && ci2.depth < ci2.scriptOffset) {
					ci.removeFlag(cc.value);					
					bitReader.markReleased(cc.value);

					if (mode == 2) {
						ci2.advance(100);
					} else {
						ci2.advance(1);
					}

					ci.state.lifeCounter += 1;
					MessageThread.send(value);
					annotator.record(cc);

					handleTurnState();
									
				} else
					MessageThread.sendTo(this, cc.tag);
			} else
				MessageThread.sendTo(this, cc.tag);

		} else
			MessageThread.reject(this, key);
	}

   /**
    * Timeout and locked-seat path of state 139 and the handler of type 141: announces type 141 and
    * continues the turn with endAction(true).
    */
   private void emitEndOfLoop() {
      this.actionQueue.popState(139);
      MessageThread.send(new Packet(141, this.baseOffset, 3));
      this.endAction(true);
   }

   /**
    * Play in state 4 where the current seat pays one health and draws two cards. The first byte
    * must be the current seat and its health above 0. After the loss tryActivateSlot may restart
    * the round; otherwise a seat now at 0 or less goes to sendActionPair, and a living one goes on
    * with toggle.
    */
   private void handleMessage107(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         if(packet.data[packet.offset] == this.currentSlot.kind) {
            NewOp op = new NewOp(this.currentSlot.kind);
            Side side = this.slots[op.typeId];
            if(side.depth > 0) {
               this.actionQueue.push(80, op);
               op.values = this.readInts(2);
               MessageThread.broadcastData(new Packet(107, this.baseOffset, op.toBytes()));
               side.consumeCount(1, (byte)1, false);
               if(!this.tryActivateSlot(side)) {
                  if(side.depth <= 0) {
                     this.sendActionPair(op.typeId, op.typeId);
                  } else {
                     op.toggle(this);
                  }
               }
            } else {
               MessageThread.sendTo(this, op.typeId);
            }
         } else {
            MessageThread.reportInvalidState(this, command);
         }
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Timeout and locked-seat path of state 140: the ReturnOp's bytes go out as type 142, the cards
    * in first are made available again, and the turn continues. In any other state it does
    * nothing.
    */
   private void emitRetainValue() {
      if(this.actionQueue.peekState() == 140) {
         ReturnOp op = (ReturnOp)this.actionQueue.peek();
         MessageThread.broadcastData(new Packet(142, this.baseOffset, op.toBytes()));
         this.bitReader.makeAvailable(op.first);
         this.endAction(true);
      }

   }

   /**
    * Play in state 4 naming seats typeA and typeB. It works while typeA's energy is 0 or less and
    * raises it, so a second use is refused. The same card goes on 86 and then 88, and seat typeB
    * answers in 88 with type 112, or at once through emitPutStatic when locked.
    */
   private void handleMessage86(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         CondJumpOp op = new CondJumpOp((byte)-1, (byte)-1);
         op.readFrom(packet.data, packet.offset);
         if(!this.isSlotIndex(op.typeA) || !this.isSlotIndex(op.typeB)) {
            MessageThread.sendTo(this, op.typeA);
            return;
         }

         Side side = this.slots[op.typeA];
         if(side.state.energy <= 0) {
            side.state.energy += 1;
            MessageThread.send(packet);
            Side target = this.slots[op.typeB];
            this.actionQueue.push(86, op);
            this.actionQueue.push(88, op);
            this.annotator.record(op);
            if(target.isLocked) {
               this.emitPutStatic();
            } else {
               target.setState(88, op);
            }
         } else {
            MessageThread.sendTo(this, op.typeA);
         }
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Timeout and locked path of state 118 and handler of type 30: state 118 is dropped, type 30 is
    * announced and the seat draws two cards through sendIntList, which then goes on with the turn.
    */
   private void emitJumpBack() {
      this.actionQueue.popState(118);
      MessageThread.send(new Packet(30, this.baseOffset, 3));
      this.sendIntList(this.readInts(2));
   }

   /**
    * Answer in state 88: the card is popped and given the signed first byte; emitPutStatic gives 0
    * on timeout without popping.
    */
   private void handleMessage112(String command, Packet packet) {
      if(this.actionQueue.peekState() == 88) {
         MessageThread.send(packet);
         ((CondJumpOp)this.actionQueue.popToState(88)).markPending(this, packet.data[packet.offset++]);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Puts a general of the stage team in play on the unit (mode 1): the health of the general it
    * replaces is saved, the new one comes with its saved health.
    */
   private final void assignBlockType(int typeIndex, BattleUnit unit, boolean flag) {
      this.clock2.select(typeIndex, flag);
      if(unit.script != null) {
         // The outgoing general's health is saved under its general id, so healthFor can return it
         // if that general is picked again.
         this.clock2.release(unit.script.generalId, unit.depth);
      }

      General type = unit.script = GameState.tactics[typeIndex];
      // Health is the value saved for the new general and its maximum is that general's maxHp.
      unit.depth = this.clock2.healthFor(typeIndex);
      unit.scriptOffset = type.maxHp;
   }

   /**
    * Cards played in answer while state 72, 32 or 46 is on top. The sender must be the seat the
    * top card waits on; the cards go through checkSlot, and whether the seat held all of them is
    * passed on only in state 72. Other states answer the sending seat with sendTo.
    */
   private void handleMessage57(Packet packet) {
      LocalJump jump = new LocalJump(packet.data, packet.offset);
      switch(this.actionQueue.peekState()) {
      case 72:
         BranchOp2 branch = (BranchOp2)this.actionQueue.peekCard();
         if(jump.tag == branch.start) {
            boolean matched = this.checkSlot(this.slots[jump.tag], jump.slots);
            MessageThread.send(packet);
            branch.version = 2;
            branch.dispatch(this, jump.slots, matched);
         } else {
            MessageThread.sendTo(this, jump.tag);
         }
         break;
      case 32:
         CallChain chain = (CallChain)this.actionQueue.peekCard();
         if(jump.tag == chain.code) {
            this.checkSlot(this.slots[jump.tag], jump.slots);
            MessageThread.send(packet);
            byte kind = jump.mode;
            BattleUnit unit = this.slots[chain.code];
            // This step's answer is recorded as 2 at step - 1, and pending points at that index.
            chain.secondary[chain.step - 1] = 2;
            chain.pending = (byte)(chain.step - 1);
            // nextTarget runs unless all three hold: the chain's seat has flag 71, the packet's
            // mode is 3, and sendSwitchJump finds cards to take from chain.tag and queues state
            // 264. sendSwitchJump is only called when the first two hold.
            if(!unit.hasFlagMatching(71, false) || kind != 3 || !this.sendSwitchJump(chain.code, chain.tag, (byte)1)) {
               chain.nextTarget(this);
            }
         } else {
            MessageThread.sendTo(this, jump.tag);
         }
         break;
      case 46:
         InvokeOp2 returnOp = (InvokeOp2)this.actionQueue.peekCard();
         if(jump.tag == returnOp.slot) {
            this.checkSlot(this.slots[jump.tag], jump.slots);
            MessageThread.send(packet);
            returnOp.applyWith(this, jump.mode);
         } else {
            MessageThread.sendTo(this, jump.tag);
         }
         break;
      default:
         MessageThread.sendTo(this, jump.tag);
      }


   }

   // Deals every slot its opening cards in seat order and sends them in one packet.
   private void emitMethodBody(IntArrayList preset) {
      // Every deal restarts the round's counters: the annotator is sized to the seats, baseOffset
      // goes back to 0, the option set is reset and the draw pile is rebuilt from seatFlags and
      // the preset cards.
      this.annotator.initialize(this.slots.length);
      this.baseOffset = 0;
      this.liveness.reset();
      // Only with the feature on does the draw pile get popupAd.unitBar as its third argument.
      if(GameState.featureEnabled) {
         this.bitReader.initialize(this.seatFlags, preset, GameState.popupAd.unitBar);
      } else {
         this.bitReader.initialize(this.seatFlags, preset, null);
      }

      int count = this.slots.length;
      int total;
      int[] perSlot;
      // Every mode but 3 deals four cards each, so total is count * 4: four seats draw 16. Mode 3
      // hands out 8, 3, 4 and 5 in turn order from the default seat, 20 in all, which fits four
      // seats.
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

      // Per seat the payload holds a kind byte, a count byte and the cards, so four seats in mode
      // 0 need 8 + 16 = 24 bytes.
      int size = (count << 1) + total;
      int[] drawn = this.readInts(total);
      byte[] payload = new byte[size];
      int slotNumber = 0;
      byte slot = this.defaultSlot;
      int pos = 0;
      int drawnIndex = 0;

      // Seats are dealt from defaultSlot in the order findNextAliveIndex gives; the walk ends, and
      // the packet goes out, once it comes back round to defaultSlot.
      while(true) {
         Side side = this.slots[slot];
         payload[pos++] = side.kind;
         int amount = perSlot[slotNumber++];
         payload[pos++] = (byte)amount;

         for(int i = 0; i < amount; ++i) {
            int card = drawn[drawnIndex++];
            // Each card id travels as one byte, and the seat gets the id at once.
            payload[pos++] = (byte)card;
            side.onIndexChanged(card);
         }

         slot = BattleAi.findNextAliveIndex(side, this.slots);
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

               // Mode 0 drops state 8, then sendEnd starts the confirmation step.
               MessageThread.send(packet);
               this.actionQueue.popState(8);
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

               MessageThread.send(packet);
               this.actionQueue.popState(172);
               // Below level 4 the level rises and the next stage is chosen from the opponent's
               // kingdom; from level 4 on the default path decides the stage. applyStage then
               // gives slot 1 that general.
               int level = this.clock2.level;
               int stage;
               if(level < 4) {
                  level++;
                  int category = this.slots[1].script.kingdom;
                  stage = this.clock2.stageFor(level, this.clock2.pickFor(level, category));
               } else {
                  stage = this.clock2.stageOf(this.clock2.defaultPath[level]);
               }

               this.applyStage(stage);
               // After the first round the player picks the next general: state 174 waits for a
               // type 171. In the first round slot 0 gets the next general at once and
               // confirmations start.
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
               // Mode 2 always rebuilds the card table: the 160 base cards first, then a locked
               // copy of each piece of the stage loadout that is set.
               ObjectList list = new ObjectList();

               for(int i = 0; i < 160; ++i) {
                  list.add(GameState.cards[i]);
               }

               CardInfo info = GameState.session.node;
               Side owner = this.slots[GameState.session.kind];
               int next = 160;
               // the stage loadout's own equipment joins the card table behind the 160 base cards
               if(info.cardType >= 0) {
                  AttackHorse horse = (AttackHorse)GameState.cards[info.cardType].copy();
                  horse.lock();
                  owner.slotC = horse;
                  // next is the index the following piece takes: with only a shield and a weapon
                  // set, they get 160 and 161.
                  next = 160 + 1;
                  owner.slotCIndex = 160;
                  list.add(horse);
               }

               if(info.sortOrder >= 0) {
                  ShieldCard shield = (ShieldCard)GameState.cards[info.sortOrder].copy();
                  shield.lock();
                  owner.slotE = shield;
                  owner.slotEIndex = next;
                  list.add(shield);
                  next++;
               }

               if(info.tag >= 0) {
                  Weapon weapon = (Weapon)GameState.cards[info.tag].copy();
                  weapon.lock();
                  owner.slotF = weapon;
                  owner.slotFIndex = next;
                  list.add(weapon);
                  next++;
               }

               if(info.owner >= 0) {
                  DefenceHorse horse = (DefenceHorse)GameState.cards[info.owner].copy();
                  horse.lock();
                  owner.slotD = horse;
                  owner.slotDIndex = next;
                  list.add(horse);
               }

               int listSize = list.size;
               GameState.cards = new Card[listSize];

               for(int i = 0; i < listSize; ++i) {
                  GameState.cards[i] = (Card)list.get(i);
               }

               // Cards the ranking keeps in hand are given to the player's seat on top of the
               // deal.
               IntArrayList extras = GameState.ranking.handCards;
               if(extras != null && extras.size > 0) {
                  owner.applyIndices(extras.toArray());
               }

               MessageThread.send(packet);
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

               MessageThread.send(packet);
               this.actionQueue.popState(8);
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

   /**
    * Yes (156) or no (157) to the ConditionalJump in state 163, which is popped and run with the
    * answer; handleOpenMeld answers no on timeout.
    */
   private void handleMessages156And157(String command, boolean accepted) {
      switch(this.actionQueue.peekState()) {
      case 163:
         ConditionalJump rule = (ConditionalJump)this.actionQueue.popToState(163);
         rule.enabled = accepted;
         rule.executeConditional(this);
         break;
      default:
         MessageThread.reportInvalidState(this, command);
      }

   }

   // Returns the kinds still missing once the slots' own kinds are taken off.
   private byte[] buildStackMap(byte[] kinds, int count) {
      // Counts each kind 0 to 3 among the first count entries, then takes off one per seat for its
      // ownerIndex; other values are skipped. With kinds {0, 1, 2, 2} and owners {0, 2, 1, 3},
      // twos ends at 1 and threes at -1, so the result is {2}; a negative count adds nothing.
      // count must not exceed slots.length.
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
         switch(this.slots[i].ownerIndex) {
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

   /**
    * Answer in state 248 passed straight to StackOp.attempt; emitCheckCast sends an empty type 255
    * the same way on timeout.
    */
   private void handleMessage255(String command, Packet packet) {
      if(this.actionQueue.peekState() == 248) {
         this.actionQueue.peekCard();
         StackOp.attempt(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleMessage257(String command, Packet packet) {
      // Answer in state 251 that fills the RegisterCopy from the packet before prepareLoop runs
      // with it.
      if(this.actionQueue.peekState() == 251) {
         RegisterCopy copy = (RegisterCopy)this.actionQueue.peekCard(); // left for prepareLoop, which makes it 252
         copy.readFrom(packet.data, packet.offset);
         copy.prepareLoop(this, packet, true);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Decline in state 251; emitInstanceOf sends an empty type 258 the same way on timeout.
    */
   private void handleMessage258(String command, Packet packet) {
      if(this.actionQueue.peekState() == 251) {
         this.actionQueue.peekCard();
         RegisterCopy.finishStore(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * A SwitchRule play accepted only while state 202 or 251 is on top. Seat value0 must be valid
    * and is marked pending, the packet is echoed, state 256 is pushed, and applySwitch starts it.
    */
   private void handleMessage260(String command, Packet packet) {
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
         if(!this.isSlotIndex(rule.value0)) {
            MessageThread.sendTo(this, rule.value0);
            return;
         }

         this.slots[rule.value0].state.pending = true;
         MessageThread.send(packet);
         this.actionQueue.push(256, rule);
         rule.applySwitch(this);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Card chosen in state 256: read as 0 to 255, taken from seat value2 and stored at the 1-based
    * position value4, with value3 set to that index, so value4 3 fills payload1[2].
    */
   private void handleMessage261(String command, Packet packet) {
      if(this.actionQueue.peekState() == 256) {
         int card = packet.data[packet.offset++] & 255;
         SwitchRule rule = (SwitchRule)this.actionQueue.pop();
         MessageThread.send(packet);
         this.slots[rule.value2].removeFlag(card);
         rule.payload1[rule.value4 - 1] = card;
         rule.value3 = (byte)(rule.value4 - 1);
         rule.nextSwitch(this);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Ends state 256 with the received packet; handleRonCall sends an empty type 262 on timeout.
    */
   private void handleMessage262(String command, Packet packet) {
      if(this.actionQueue.peekState() == 256) {
         ((SwitchRule)this.actionQueue.pop()).applySwitchCall(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Value chosen in state 257, read as 0 to 255; handleDiscardChoice supplies one on timeout.
    */
   private void handleMessage263(String command, Packet packet) {
      if(this.actionQueue.peekState() == 257) {
         int value = packet.data[packet.offset++] & 255;
         ((SwitchRule)this.actionQueue.pop()).applySwitchValue(this, packet, value);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Answer in state 259 passed to ReturnCall.finishCall; emitMonitorExit sends an empty type 266
    * on timeout.
    */
   private void handleMessage266(String command, Packet packet) {
      if(this.actionQueue.peekState() == 259) {
         this.actionQueue.peekCard();
         ReturnCall.finishCall(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleMessage267(String command, Packet packet) {
      if(this.actionQueue.peekState() == 261) {
         // 261 is left to become 262 above the 杀 dodged, which finish() resumes under it
         MessageThread.send(packet);
         this.actionQueue.setState(262);
         (new BranchPeephole(packet.data, packet.offset)).start(this, null, true, true);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Answer in state 261 passed to FieldRule.applyField; handleRoundEnd sends an empty type 268 on
    * timeout.
    */
   private void handleMessage268(String command, Packet packet) {
      if(this.actionQueue.peekState() == 261) {
         this.actionQueue.peekCard();
         FieldRule.applyField(this, packet);

      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Answer in state 264 for the SwitchJump on top; emitWide sends an empty type 270 on timeout.
    */
   private void handleMessage270(String command, Packet packet) {
      if(this.actionQueue.peekState() == 264) {
         ((SwitchJump)this.actionQueue.peekCard()).executeSwitchFrom(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Yes (271) in state 266; the no answer is type 272, and the timeout answer is no through
    * emitMultiNewArray.
    */
   private void handleMessage271(String command, Packet packet) {
      if(this.actionQueue.peekState() == 266) {
         ((ToggleRule)this.actionQueue.peekCard()).applyToggle(this, packet, true);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleMessage272(String command, Packet packet) {
      if(this.actionQueue.peekState() == 266) {
         ((ToggleRule)this.actionQueue.peekCard()).applyToggle(this, packet, false);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Timeout and locked path of state 123 and handler of type 28: state 123 goes, type 28 is
    * announced and the seat draws two cards through sendIntList.
    */
   private void emitJumpForward() {
      this.actionQueue.popState(123);
      MessageThread.send(new Packet(28, this.baseOffset, 3));
      this.sendIntList(this.readInts(2));
   }

   /**
    * Answer in state 89: the byte is read as 0 to 255 and given to the CondJumpOp on top;
    * sendSelect sends seat typeA's first card on timeout.
    */
   private void handleMessage114(String command, Packet packet) {
      if(this.actionQueue.peekState() == 89) {
         MessageThread.send(packet);
         ((CondJumpOp)this.actionQueue.topCard()).setOperandIndex(this, packet.data[packet.offset++] & 255);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Timeout and locked path of state 106: the IndexedStore is popped, given state 2 and run with
    * a type 32 packet of its own bytes, just as a type 32 from the seat runs it.
    */
   private void emitCallSite() {
      IndexedStore op = (IndexedStore)this.actionQueue.popToState(106);
      op.state = 2;
      op.executeIndexed(this, new Packet(32, this.baseOffset, op.toBytes()));
   }

   /**
    * Play from the current seat in state 4: card width leaves the hand, state 145 is pushed, and
    * responders get code 13 before emitCheck runs for seat mode.
    */
   private void handleMessage146(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         StoreOp op = new StoreOp(packet.data, packet.offset);
         if(this.currentSlot.kind == op.kind) {
            this.sendDiscard(op.kind);
            this.actionQueue.push(145, op);
            this.slots[op.kind].removeFlag(op.width);
            this.bitReader.markReleased(op.width);
            MessageThread.send(packet);
            this.annotator.record(op);
            if(!this.sendLoadDispatch(op.kind, op.mode, (byte)13, new int[]{op.width})) {
               op.emitCheck(this);
            }
         } else {
            MessageThread.sendTo(this, op.kind);
         }
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Timeout and locked path of state 179: only a type 182 packet is broadcast, and the stack is
    * left as it is.
    */
   private void emitNopPadding() {
      MessageThread.send(new Packet(182, this.baseOffset, 3));
   }

   /**
    * Answer in state 146 read as 0 to 255; handleDrawTile answers on timeout.
    */
   private void handleMessage147(String command, Packet packet) {
      if(this.actionQueue.peekState() == 146) {
         MessageThread.send(packet);
         ((StoreOp)this.actionQueue.topCard()).emitCheckValue(this, packet.data[packet.offset++] & 255);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Timeout and locked path of state 194 and handler of type 197: state 194 goes, type 197 is
    * announced and the turn continues.
    */
   private void emitTailJump() {
      this.actionQueue.popState(194);
      MessageThread.send(new Packet(197, this.baseOffset, 3));
      this.endAction(true);
   }

   /**
    * Answer in state 147 read as 0 to 255; handleSkip sends 255 on timeout.
    */
   private void handleMessage148(String command, Packet packet) {
      if(this.actionQueue.peekState() == 147) {
         MessageThread.send(packet);
         ((StoreOp)this.actionQueue.topCard()).emitConstOp(this, packet.data[packet.offset++] & 255);

      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Timeout and locked path of state 195. With flagA 1 the seat gives back its first card;
    * otherwise it gives back up to level cards, taken in order from collectIndices. With level 2,
    * three available gives the first two and one available gives every collected index.
    */
   private void emitSwitchTable() {
      RegisterStore store = (RegisterStore)this.actionQueue.peekCard();
      if(store.flagA == 1) {
         store.listA = new int[]{this.currentSlot.linkSet.get(0)};
      } else {
         int available = this.currentSlot.countEffects(true);
         int[] flags = this.currentSlot.collectIndices(false, true);
         int index;
         if(available > store.level) {
            store.listA = new int[store.level];

            for(index = 0; index < store.listA.length; ++index) {
               store.listA[index] = flags[index];
            }
         } else {
            store.listA = new int[flags.length];

            for(index = 0; index < store.listA.length; ++index) {
               store.listA[index] = flags[index];
            }
         }
      }

      store.execute(this, new Packet(198, this.baseOffset, store.toBytes()));
   }

   /**
    * Play in state 4 from seat tag. If the seat held every card in push.slots, mode becomes 2; the
    * seat's name counter rises, state 66 is pushed with one flag per primary entry, and
    * resolveSwitch takes over.
    */
   private void handleMessage132(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         SwitchChain push = new SwitchChain(packet.data, packet.offset);
         if(!this.isSlotIndex(push.tag)) {
            MessageThread.sendTo(this, push.tag);
            return;
         }

         Side side = this.slots[push.tag];
         if(this.checkSlot(side, push.slots)) {
            push.mode = 2;
         }

         ++side.state.name;
         this.actionQueue.push(66, push);
         push.flags = new boolean[push.primary.length];
         MessageThread.send(packet);
         push.resolveSwitch(this);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Declines state 188: the card is dropped and the turn moves on from the current seat.
    */
   private void emitPopBlock() {
      this.actionQueue.popState(188);
      this.advanceTurn((BattleUnit)this.currentSlot);
   }

   /**
    * Play from the current seat in state 4: card level is discarded, one card is drawn in its
    * place, and the rebuilt type 149 carries the drawn id.
    */
   private void handleMessage149(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         LoopCounter counter = new LoopCounter(packet.data, packet.offset);
         if(!this.isSlotIndex(counter.kind)) {
            MessageThread.sendTo(this, counter.kind);
            return;
         }

         Side side = this.slots[counter.kind];
         if(this.currentSlot.kind == side.kind) {
            side.removeFlag(counter.level);
            this.bitReader.markReleased(counter.level);
            counter.count = this.readInt();
            side.onIndexChanged(counter.count);
            MessageThread.broadcastData(new Packet(149, this.baseOffset, counter.toBytes()));
            this.handleTurnState();
         } else {
            MessageThread.sendTo(this, counter.kind);
         }
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   /**
    * Timeout and locked path of state 191: the CompareRule runs with a type 189 packet of its own
    * bytes.
    */
   private void emitArrayTail() {
      CompareRule mark = (CompareRule)this.actionQueue.peekCard();
      mark.emitCompare(this, new Packet(189, this.baseOffset, mark.toBytes()));
   }


   /**
    * Same check as isSeat, including the null test on slots.
    */
   private boolean isSlotIndex(int index) {
      return this.slots != null && index >= 0 && index < this.slots.length;
   }

   /**
    * Unlike isSlotIndex it has no null test, so slots must already exist when it runs.
    */
   private boolean isSlot(int index) {
      return index >= 0 && index < this.slots.length;
   }

   /**
    * A negative id fails, so a signed packet byte above 127, read as negative, is rejected.
    */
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

   private void handleMessage150(String name, Packet packet) {
      if (this.actionQueue.peekState() == 4) {
         SwitchOp2 op = new SwitchOp2(packet.data, packet.offset);
         if (!this.isSlot(op.typeId)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         Side side = this.slots[op.typeId];
         // Only the side whose turn it is may do this. Other slots are answered through sendTo.
         if (this.currentSlot.kind == side.kind) {
            this.sendDiscard(op.typeId);
            side.releaseItem(op.index);
            MessageThread.broadcastData(packet);
            // The card records one step done (extraB 1), the number of targets (extraC) and the
            // first target (extraA), so payload needs at least one entry. Responders then get code
            // 14 for that first target.
            op.extraB = 1;
            op.extraC = (byte)op.payload.length;
            op.extraA = op.payload[0];
            // The card is pushed and recorded before tryAction, so toggle sees state 150 on top.
            this.actionQueue.pushStateCard(150, op);
            this.annotator.record(op);
            if (!this.sendLoadDispatch(op.typeId, op.extraA, (byte)14, new int[] { op.index })) {
               op.toggle(this);
            }
         } else {
            MessageThread.sendTo(this, op.typeId);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }

   }

   /**
    * Timeout and locked path of state 92: announces type 62 and finishes the trade with false, as
    * handleMessage62 does.
    */
   private void emitReturnRef() {
      MessageThread.broadcastData(new Packet(62, this.baseOffset, 3));
      ((InvokeRewriter)this.actionQueue.popToState(92)).finish(this, false);
   }

   /**
    * Answer in state 165: popped and handled by applyBlock with a BranchPeephole parsed from the
    * same packet.
    */
   private void handleMessage161(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 165:
         this.actionQueue.popToState(165);
         BlockEnter.applyBlock(this, packet, new BranchPeephole(packet.data, packet.offset));
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Timeout and locked path of state 105: announces type 46 and runs the popped LoadOp with false
    * on the state beneath, as a type 46 from the seat does.
    */
   private void emitMonitorEnter() {
      MessageThread.broadcastData(new Packet(46, this.baseOffset, 3));
      ((LoadOp)this.actionQueue.popToState(105)).execute(this, this.actionQueue.peekState(), false);
   }

   /**
    * Other answer in state 165: popped and passed to beginBlock; onTick builds an empty type 162
    * for the same call on timeout.
    */
   private void handleMessage162(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 165:
         this.actionQueue.popToState(165);
         BlockEnter.beginBlock(this, packet);
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Timeout and locked path of state 110: announces type 51 and runs the popped DispatchOp with
    * false on the state beneath, as a type 51 does.
    */
   private void emitNewArray() {
      MessageThread.broadcastData(new Packet(51, this.baseOffset, 3));
      ((DispatchOp)this.actionQueue.popToState(110)).invokeByOpcode(this, this.actionQueue.peekState(), false);
   }

   private void handleMessage226(String name, Packet packet) {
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
            side.script = GameState.tactics[tacticIndex];
            if (side.ownerIndex == 0) {
               // With flag 0 and five or more slots, the cap is one above the tactic limit. For
               // example, limit 3 with 5 slots gives maxValue 4, and with 4 slots it gives 3.
               if (this.slots.length >= 5) {
                  side.scriptOffset = side.script.maxHp + 1;
               } else {
                  side.scriptOffset = side.script.maxHp;
               }
            } else {
               side.scriptOffset = side.script.maxHp;
            }
            break;
         case 1:
            // Only the first switch saves the previous tactic id and value, while selectedId is
            // still negative. This must run before side.script is overwritten, or the new tactic's
            // id would be saved.
            if (this.clock2.pick < 0) {
               this.clock2.pick = side.script.generalId;
               this.clock2.addGeneral(this.clock2.pick, side.depth);
            }

            side.script = GameState.tactics[tacticIndex];
            side.scriptOffset = side.script.maxHp;
            break;
         case 2:
            // In mode 2 the tactic changes but maxValue keeps its earlier cap.
            side.script = GameState.tactics[tacticIndex];
         }

         // The value is clamped to the new cap. For example, a value of 5 with maxValue 3 becomes
         // 3.
         if (side.depth > side.scriptOffset) {
            side.depth = side.scriptOffset;
         }

         // A seat with no cards passes its seat index to markSeatsDirty, which looks that index up
         // in GameState.generals.
         if (side.linkSet.size <= 0) {
            this.markSeatsDirty(side.kind);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   private void emitDupStore() {
      MessageThread.broadcastData(new Packet(122, this.baseOffset, 3));
      ValueOp valueOp = (ValueOp)this.actionQueue.topCard();
      // active is cleared before the value is dispatched again, and the card is recorded after
      // the dispatch.
      valueOp.active = false;
      ValueOp.dispatchValue(this, this.actionQueue.peekState());
      this.annotator.record(valueOp);
   }

   private void handleMessage170(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 172:
         // From the fourth beaten opponent on, the last stage has two: a computer seat joins, as
         // DyingAction adds it on the client.
         if (this.clock2.count >= 4 && this.slots.length == 2) {
            Side seat = new Side(this, new CardInfo(false), (byte) 2);
            seat.ownerIndex = 2;
            seat.selector = InstructionSelector.create(seat);
            seat.setActive(true);
            this.slots = new Side[] { this.slots[0], this.slots[1], seat };
            this.outBuffer = java.util.Arrays.copyOf(this.outBuffer, 3);
         }
         // The packet must carry exactly slots.length - 1 valid tactic bytes, one per slot
         // starting at index 1. Slot 0 gets no tactic from the packet; it is only cleared.
         if (!hasTactics(packet.data, packet.offset, this.slots.length - 1)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         int offset = packet.offset;

         int i;
         Side side;
         // offset moves with i, so slot i reads data[packet.offset + i - 1]; with three slots
         // bytes 0 and 1 are read.
         for (i = 1; i < this.slots.length; offset++) {
            side = this.slots[i];
            side.clearSlots();
            side.script = GameState.tactics[packet.data[offset]];
            ++i;
         }

         this.slots[0].clearSlots();
         // The new round's opening is confirmed again (175), the computer seats counted at once
         // as at the start of the match.
         this.depth = 0;
         for (i = 0; i < this.slots.length; ++i) {
            this.slots[i].acknowledged = false;
            if (!this.slots[i].node.active) {
               ++this.depth;
            }
         }
         // The size is ((slots.length - 1) << 1) + 1, because shift binds looser than minus. The
         // layout is a count byte, then one (index, tactic id) pair per slot from 1. With 4 slots
         // that is 3 pairs, so 7 bytes.
         byte[] bytes = new byte[(this.slots.length - 1 << 1) + 1];
         bytes[0] = (byte) (this.slots.length - 1);
         int pos = 0 + 1;

         for (i = 1; i < this.slots.length; ++i) {
            side = this.slots[i];
            bytes[pos++] = side.kind;
            bytes[pos++] = side.script.generalId;
            // value and maxValue both reset to the new tactic's limit.
            side.depth = side.scriptOffset = side.script.maxHp;
         }

         // A full reassignment drops any saved selection.
         GameState.gameInfo.pick = -1;
         // Peers get the new generals before the cards are dealt again with no preset.
         MessageThread.broadcastData(new Packet(170, this.baseOffset, bytes));
         this.emitMethodBody((IntArrayList)null);
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Timeout and locked path of state 137: announces type 66 and dispatches the popped ValueBranch
    * with minimum 3, the same steps as handleMessage66 without recording.
    */
   private void emitInvokeInterface() {
      MessageThread.broadcastData(new Packet(66, this.baseOffset, 3));
      ValueBranch valueBranch = (ValueBranch)this.actionQueue.popToState(137);
      valueBranch.minimum = 3;
      valueBranch.dispatchOpcode(this, this.actionQueue.peekState());
   }

   private void handleMessage171(String name, Packet packet) {
      this.clock2.pick = -1;
      // selectedId is cleared before the state check, so even a rejected packet clears it.
      switch(this.actionQueue.peekState()) {
      // In state 4 the player's seat swaps its general mid-turn without touching the stack; a seat
      // left with no cards passes its index to markSeatsDirty.
      case 4: {
         MessageThread.broadcastData(packet);
         BattleUnit unit = this.slots[GameState.session.kind];
         assignBlockType(packet.data[packet.offset++], unit, false);
         if (unit.linkSet.size <= 0) {
            this.markSeatsDirty(unit.kind);
         }
         return;
      }
      // In state 173 the swap finishes the popped step, and the InvokeOp beneath resumes its loop.
      case 173: {
         MessageThread.broadcastData(packet);
         this.actionQueue.popToState(173);
         Side side = this.slots[GameState.session.kind];
         assignBlockType(packet.data[packet.offset++], side, false);
         ((InvokeOp)this.actionQueue.peekCard()).emitLoop(this);
         return;
      }
      case 174: {
         MessageThread.broadcastData(packet);
         this.actionQueue.popToState(174);
         Side side = this.slots[GameState.session.kind];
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
      // Timeout and locked-target path of state 88. The card stays on the stack here, while
      // handleMessage112 pops it before markPending.
      CondJumpOp card = (CondJumpOp)this.actionQueue.topCard();
      // The payload byte is set to 0 and broadcast, then the same byte is passed to card.apply.
      Packet packet = new Packet(112, this.baseOffset, 4);
      packet.data[packet.offset] = 0;
      MessageThread.broadcastData(packet);
      card.markPending(this, packet.data[packet.offset++]);
   }

   private void handleMessage173(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 175:
         // The finished flag makes round end happen once. A second packet in state 175 is treated
         // as a mismatch.
         if (!this.finished) {
            this.finished = true;
            this.dispatchSeat();
         } else {
            MessageThread.sendToNamed(this, name);
         }
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Timeout and locked path of state 232: an empty type 246 goes to CallRule.dispatchCall, as a
    * type 246 from the seat does.
    */
   private void emitThrow() {
      Packet packet = new Packet(246, this.baseOffset, 3);
      this.actionQueue.peekCard();
      CallRule.dispatchCall(this, packet);
   }

   /**
    * Answer in state 178: popped and handled with a BranchPeephole parsed from the same packet.
    */
   private void handleMessage175(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 178:
         this.actionQueue.popToState(178);
         BlockExit.applyBlockFlagged(this, packet, new BranchPeephole(packet.data, packet.offset));
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Timeout and locked path of state 248: an empty type 255 goes to StackOp.attempt.
    */
   private void emitCheckCast() {
      this.actionQueue.peekCard();
      StackOp.attempt(this, new Packet(255, this.baseOffset, 3));
   }

   /**
    * Other answer in state 178: popped and passed to endBlock; onTick builds an empty type 176 on
    * timeout.
    */
   private void handleMessage176(String name, Packet packet) {
      switch(this.actionQueue.peekState()) {
      case 178:
         this.actionQueue.popToState(178);
         BlockExit.endBlock(this, packet);
         return;
      default:
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Timeout and locked path of state 251: an empty type 258 goes to RegisterCopy.finishStore.
    */
   private void emitInstanceOf() {
      this.actionQueue.peekCard();
      RegisterCopy.finishStore(this, new Packet(258, this.baseOffset, 3));
   }

   /**
    * Draw request in state 230 from the LoadLocalOp's seat: one card is drawn for that seat,
    * announced, and the op moves on.
    */
   private void handleMessage242(String name, Packet packet) {
      if (this.actionQueue.peekState() == 230) {
         byte slotIndex = packet.data[packet.offset++];
         LoadLocalOp loadOp = (LoadLocalOp)this.actionQueue.peekCard();
         if (loadOp.kind == slotIndex) {
            int value = this.readInt();
            Packet reply = new Packet(242, this.baseOffset, 4);
            // Only the low byte of the drawn value is sent. For example, 300 goes out as 44.
            reply.data[reply.offset++] = (byte)value;
            MessageThread.broadcastData(reply);
            this.slots[loadOp.kind].onIndexChanged(value);
            loadOp.executeNext(this);
         } else {
            MessageThread.sendToNamed(this, name);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Timeout and locked path of state 259: an empty type 266 goes to ReturnCall.finishCall.
    */
   private void emitMonitorExit() {
      this.actionQueue.peekCard();
      ReturnCall.finishCall(this, new Packet(266, this.baseOffset, 3));
   }

   /**
    * Other answer in state 230 from the same seat; onTick calls emitAndRun the same way on
    * timeout.
    */
   private void handleMessage243(String name, Packet packet) {
      if (this.actionQueue.peekState() == 230) {
         byte slotIndex = packet.data[packet.offset++];
         LoadLocalOp loadOp = (LoadLocalOp)this.actionQueue.peekCard();
         if (loadOp.kind == slotIndex) {
            loadOp.emitAndRun(this);
         } else {
            MessageThread.sendToNamed(this, name);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Timeout and locked path of state 264: an empty type 270 runs the SwitchJump.
    */
   private void emitWide() {
      ((SwitchJump)this.actionQueue.peekCard()).executeSwitchFrom(this, new Packet(270, this.baseOffset, 3));
   }

   /**
    * Answer in state 232 passed to CallRule.dispatchCall.
    */
   private void handleMessage246(String name, Packet packet) {
      if (this.actionQueue.peekState() == 232) {
         this.actionQueue.peekCard();
         CallRule.dispatchCall(this, packet);
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Timeout and locked path of state 266: the ToggleRule gets an empty type 272 and false, as a
    * type 272 from the seat does.
    */
   private void emitMultiNewArray() {
      ((ToggleRule)this.actionQueue.peekCard()).applyToggle(this, new Packet(272, this.baseOffset, 3), false);
   }

   private void handleMessage245(String name, Packet packet) {
      if (this.actionQueue.peekState() == 232) {
         CallRule call = (CallRule)this.actionQueue.peekCard();
         // The card's fields are overwritten from the packet before the seat is checked. The call
         // stays in place even when the packet is rejected.
         call.parseFrom(packet.data, packet.offset);
         if (!this.isSlot(call.value0)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         MessageThread.broadcastData(packet);
         this.actionQueue.popToState(232);
         // A card on state 235 beneath is only peeked here; the call is then pushed above it.
         if (this.actionQueue.peekState() == 235) {
            this.actionQueue.topCard();
         }

         // The same CallRule moves from state 232 to 235. It is recorded before the seat's flag is
         // removed and its release is cancelled.
         this.actionQueue.pushStateCard(235, call);
         this.annotator.record(call);
         this.slots[call.value0].removeFlag(call.value5);
         this.bitReader.cancelRelease(call.value5);
         // applyCall runs only when tryCallAction returns false.
         if (!this.sendCallRule(call.value2, call.value1, call.value3, call.value4, call.value6, call.payload)) {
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
   private void handleMessage202(String name, Packet packet) {
      if (this.actionQueue.peekState() == 4) {
         CompareRule compare = new CompareRule(packet.data, packet.offset);
         if (!this.isSlot(compare.value0) || !this.isSlot(compare.value1)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         MessageThread.broadcastData(packet);
         this.actionQueue.pushStateCard(203, compare);
         // The operand carries the source and target seats. The target picks the card while state
         // 202 is on top, and for a locked target handleKongSelect takes the first card of seat
         // value1.
         StoreJump operand = new StoreJump(compare.value0, compare.value1);
         this.actionQueue.pushStateCard(202, operand);
         Side side = this.slots[compare.value1];
         side.state.pending = false;
         // The source's card value2 is removed and its release cancelled in bitReader.
         this.slots[compare.value0].removeFlag(compare.value2);
         this.bitReader.cancelRelease(compare.value2);
         // If the target side is active, handleKongSelect runs here. Otherwise the target side is
         // put into state 202 with the same operand.
         if (side.isLocked) {
            this.handleKongSelect();
         } else {
            side.setState(202, operand);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }

   }

   /**
    * The target's pick in state 202: the operand is popped, filled from the packet and handed to
    * the card beneath.
    */
   private void handleMessage203(String name, Packet packet) {
      if (this.actionQueue.peekState() == 202) {
         StoreJump operand = (StoreJump)this.actionQueue.popToState(202);
         operand.read(packet.data, packet.offset);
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

   /**
    * Target choice in state 237: the BranchOp is filled from the packet and seat subType must be
    * valid. That seat then picks a card while state 202 is on top, or handleKongSelect picks for
    * it at once when locked.
    */
   private void handleMessage248(String name, Packet packet) {
      if (this.actionQueue.peekState() == 237) {
         BranchOp branch = (BranchOp)this.actionQueue.peekCard();
         branch.decode(packet.data, packet.offset);
         if (!this.isSlot(branch.subType)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         MessageThread.broadcastData(packet);
         // State 237 is replaced by 239 for the same BranchOp before the 202 operand is pushed on
         // top.
         this.actionQueue.popToState(237);
         this.actionQueue.pushStateCard(239, branch);
         StoreJump operand = new StoreJump(branch.typeId, branch.subType);
         this.actionQueue.pushStateCard(202, operand);
         Side side = this.slots[branch.subType];
         side.state.pending = false;
         if (side.isLocked) {
            this.handleKongSelect();
         } else {
            side.setState(202, operand);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Decline in state 237 passed to BranchOp.applyOp; onTick and a locked seat in tryPairSlots
    * send an empty type 249 the same way.
    */
   private void handleMessage249(String name, Packet packet) {
      if (this.actionQueue.peekState() == 237) {
         this.actionQueue.peekCard();
         BranchOp.applyOp(this, packet);
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Value chosen in state 240, read as 0 to 255; handleRandomMeld picks one at random on timeout.
    */
   private void handleMessage250(String name, Packet packet) {
      if (this.actionQueue.peekState() == 240) {
         ((BranchOp)this.actionQueue.peekCard()).emitBranchAt(this, packet, packet.data[packet.offset++] & 255);
      } else {
         MessageThread.sendToNamed(this, name);
      }
   }

   /**
    * Play in state 4 naming seats tag and code: seat code picks a card for the ValueJump while
    * state 202 is on top, and card offset leaves seat tag.
    */
   private void handleMessage252(String name, Packet packet) {
      if (this.actionQueue.peekState() == 4) {
         ValueJump valueJump = new ValueJump(packet.data, packet.offset);
         if (!this.isSlot(valueJump.tag) || !this.isSlot(valueJump.code)) {
            MessageThread.sendToNamed(this, name);
            return;
         }
         MessageThread.broadcastData(packet);
         this.actionQueue.pushStateCard(246, valueJump);
         StoreJump operand = new StoreJump(valueJump.tag, valueJump.code);
         this.actionQueue.pushStateCard(202, operand);
         Side side = this.slots[valueJump.tag];
         Side other = this.slots[valueJump.code];
         other.state.pending = false;
         // countK counts on the source side, while the pending flag is cleared on the target side.
         side.state.pendingCount++;
         side.removeFlag(valueJump.offset);
         this.bitReader.cancelRelease(valueJump.offset);
         if (other.isLocked) {
            this.handleKongSelect();
         } else {
            other.setState(202, operand);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }

   }

   private void handleMessage254(String name, Packet packet) {
      if (this.actionQueue.peekState() == 248) {
         StackOp stack = (StackOp)this.actionQueue.peekCard();
         stack.readFrom(packet.data, packet.offset);
         // Every index is checked before any side draws, so a bad index leaves no side partly
         // updated.
         for (int k = 0; k < stack.extra.length; ++k) {
            if (!this.isSlot(stack.extra[k])) {
               MessageThread.sendToNamed(this, name);
               return;
            }
         }
         int i = 0;
         int[][] arrays = new int[stack.extra.length][];

         for (; i < stack.extra.length; ++i) {
            Side side = this.slots[stack.extra[i]];
            // Each side draws up to its cap. For example, maxValue 5 with 3 indices held draws 2.
            arrays[i] = this.readInts(side.scriptOffset - side.linkSet.size);
            side.applyIndices(arrays[i]);
         }

         stack.groups = arrays;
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

   /**
    * Accepted in any state and from any seat.
    */
   private void handleMessage152(Packet packet) {
      ReturnOp2 ret = new ReturnOp2(packet.data, packet.offset);
      MessageThread.broadcastData(packet);
      // The packet is echoed first, then packet 17 carries the slot byte before the turn advances.
      Packet reply = new Packet(17, this.baseOffset, 4);
      int offset = reply.offset;
      reply.data[offset] = ret.typeId;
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
         // The reply is broadcast to every member rather than sent to the joiner alone, and the
         // join is dropped.
         MessageThread.broadcastMessage(new ByteArrayPacket((byte)3, bytes));
      } else if (this.pendingCount >= BattleAi.getSizeForType(GameState.gameMode)) {
         byte[] bytes = new byte[] { 2 };
         MessageThread.broadcastMessage(new ByteArrayPacket((byte)3, bytes));
      } else {
         // The joiner's info is loaded from the message and seated by addToRoom, which picks its
         // key; the joiner is then sent the room mode as type 27.
         CardInfo info = new CardInfo(false);
         info.load(message.data, 0);
         this.addToRoom(info);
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
         if (GameState.effectManager.size <= 0) {
            ByteArrayPacket frame = new ByteArrayPacket((byte)2, framed);
            GameState.session.dispatchMessage(frame);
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

   private void handleMessage172(String name, Packet packet) {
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
               this.dispatchSeat();
            }
         } else {
            MessageThread.sendToNamed(this, name);
         }
      } else {
         MessageThread.sendToNamed(this, name);
      }

   }

   /**
    * Yes (159) or no (160) to the RelJump in state 164; handleMeldCall answers no on timeout.
    */
   private void handleMessages159And160(String name, boolean flag) {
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

   private void handleMessage177(Packet packet) {

      // Invalid target or general indices are dropped with no reply, unlike the other handlers.
      FrameJump frame = new FrameJump(packet.data, packet.offset);
      if (!this.isSlot(frame.tag) || frame.value < 0 || frame.value >= GameState.generals.length) {
         return;
      }
      Side side = this.slots[frame.tag];
      // Card ids come in pairs that act alike, such as 0 and 6 or 1 and 7. Most cases need state 4
      // and the target to be the current slot; otherwise only the target is answered.
      switch(((TacticCard)GameState.generals[frame.value]).cardId) {
      case 0:
      case 6:
         if (this.actionQueue.peekState() == 4 && frame.tag == this.currentSlot.kind) {
            side.state.healthBonus++;
            // Two ids are drawn, and each is sent as one byte.
            int[] ids = this.readInts(2);
            frame.payload = new byte[ids.length];

            for (int i = 0; i < ids.length; i++) {
               frame.payload[i] = (byte)ids[i];
            }

            side.applyIndices(ids);
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.tag);
         }
         break;
      case 1:
      case 7:
         if (this.actionQueue.peekState() == 4 && frame.tag == this.currentSlot.kind) {
            side.state.attackBonus++;
            side.state.speedBonus++;
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.tag);
         }
         break;
      case 2:
      case 8:
         if (this.actionQueue.peekState() == 4 && frame.tag == this.currentSlot.kind) {
            side.state.defenseBonus++;
            // Cards 2 and 8 also refill health to the maximum.
            side.depth = side.scriptOffset;
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.tag);
         }
         break;
      case 3:
      case 9:
         if (this.actionQueue.peekState() == 4 && frame.tag == this.currentSlot.kind) {
            side.state.luckBonus++;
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
            MessageThread.sendTo(this, frame.tag);
         }
         break;
      case 4:
      case 10:
         if (this.actionQueue.peekState() == 4 && frame.tag == this.currentSlot.kind) {
            side.state.evadeBonus++;
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.tag);
         }
         break;
      case 5:
      case 11:
         if (this.actionQueue.peekState() == 4 && frame.tag == this.currentSlot.kind) {
            side.state.accuracyBonus++;
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.tag);
         }
         break;
      case 12:
      case 13:
         // Cards 12 and 13 act only while an InvokeOp in state 12 targets this side. They set the
         // invoking slot's value to 1 before the loop resumes.
         if (this.actionQueue.peekState() == 12) {
            InvokeOp invoke = (InvokeOp)this.actionQueue.peekCard();
            if (invoke.first == frame.tag) {
               MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
               side.state.critBonus++;
               this.slots[invoke.kind].depth = 1;
               invoke.emitLoop(this);
            } else {
               MessageThread.sendTo(this, frame.tag);
            }
         } else {
            MessageThread.sendTo(this, frame.tag);
         }
         break;
      case 14:
         // Card 14 applies and broadcasts whatever the state or the turn.
         side.state.magicBonus++;
         MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         break;
      case 15:
         if (this.actionQueue.peekState() == 4 && frame.tag == this.currentSlot.kind) {
            side.state.resistBonus++;
            MessageThread.broadcastData(new Packet(177, this.baseOffset, frame.toBytes()));
         } else {
            MessageThread.sendTo(this, frame.tag);
         }
      }

   }

	/**
	 * Removes the participant in the seat named by the packet and forwards
	 * the packet.
	 */
	private void removeParticipant(ByteArrayPacket packet) {
		// Linear search by key; the first entry with the packet's seat key is removed. When none
		// matches, nothing changes and nothing is forwarded.
		int index = 0;
		byte seat = packet.data[0];
		CardList participants = this.computers;
		int size = participants.cards.size();
		CardInfo entry;
		while (true) {
			if (index >= size) {
				entry = null;
				break;
			}
			entry = (CardInfo)participants.cards.elementAt(index);
			if (entry.key == seat) {
				participants.cards.removeElementAt(index);
				break;
			}
			index++;
		}
		if (entry != null) {
			// The counts follow the removed entry: a visible one leaves activeCount, a computer
			// leaves computerCount, every one leaves pendingCount, and key k frees active[k - 1].
			if (entry.visible) {
				this.activeCount--;
			}
			if (!entry.active) {
				this.computerCount--;
			}
			this.pendingCount--;
			this.active[seat - 1] = true;
			MessageThread.broadcastMessage(packet);
		}
	}

	/**
	 * Replaces the hand of a side with newly drawn cards, at most three times.
	 */
	private void handleMessage228(String sender, Packet packet) {
		// Only during the opening confirmation (state 175), and at most three times per seat,
		// counted in state.depth.
		if (this.actionQueue.peekState() == 175) {
			byte seat = packet.data[packet.offset++];
			if (seat < 0 || seat >= this.slots.length) {
				MessageThread.sendToNamed(this, sender);
				return;
			}
			Side side = this.slots[seat];
			if (side.state.depth < 3) {
				side.state.depth++;
				// The new hand has as many cards as the old one; the new cards are drawn before
				// the old ones are handed back to bitReader.
				int count = side.linkSet.size;
				int[] oldCards = side.takeFlags();
				int[] newCards = readInts(count);
				side.applyIndices(newCards);
				this.bitReader.cancelReleaseAll(oldCards);
				// The payload is the seat followed by the new ids, so a 4-card hand gives 5 bytes.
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

	/**
	 * Yes (164) or no (165) to the CompareJump2 in state 170; handlePong answers no on timeout.
	 */
	private void handleMessages164And165(String sender, boolean flag) {
		switch (this.actionQueue.peekState()) {
		case 170:
			{
				CompareJump2 rule = (CompareJump2)this.actionQueue.popToState(170);
				rule.flag = flag;
				rule.executeCompare(this);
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
		// calcThreatLevel gives the hand limit. With 6 cards and limit 4 the excess is 2 and the
		// last two cards, positions 5 and 4, are chosen; with no excess the count is 0.
		int limit = BattleAi.calcThreatLevel(this.currentSlot, this.slots, this.mode);
		int excess = this.currentSlot.linkSet.size - limit;
		IincOp discard = (IincOp)this.actionQueue.peekCard();
		if (excess > 0) {
			int[] cards = new int[excess];
			int last = this.currentSlot.linkSet.size - 1;
			for (int i = 0; i < cards.length; i++) {
				cards[i] = this.currentSlot.linkSet.get(last - i);
			}
			discard.count = cards.length;
			discard.choices = cards;
		} else {
			discard.count = 0;
		}
		// The choice goes out with the caller's type (14 from sendPing, 15 otherwise), is applied,
		// and the turn ends.
		MessageThread.broadcastData(new Packet(type, this.baseOffset, discard.toBytes()));
		discard.applyIncrement(this);
		advanceTurn();
	}

	/**
	 * Answer in state 194 handled exactly as the timeout, through emitTailJump.
	 */
	private void handleMessage197(String sender) {
		if (this.actionQueue.peekState() == 194) {
			emitTailJump();
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Choice in state 224: the ReturnBranch is popped and runs with the mode read from the packet;
	 * chooseSlotState decides the mode on timeout.
	 */
	private void handleMessage235(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 224) {
			ReturnBranch branch = (ReturnBranch)this.actionQueue.popToState(224);
			branch.readFrom(packet.data, packet.offset);
			branch.executeReturn(this);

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
		// A seat that already has a general keeps it, so a repeated pick changes nothing and is
		// not counted.
		if (side.script == null) {
			JumpState selection = (JumpState)this.actionQueue.peekCard();
			selection.count++;
			side.script = GameState.tactics[role];
			side.depth = side.scriptOffset = side.script.maxHp;
			// When the last seat picks, packet 9 lists a seat and general id for each participant
			// but one: with 5 participants that is 4 pairs, 8 bytes, in a buffer sized 11. The
			// deal follows at once.
			if (selection.count >= this.slots.length) {
				Packet packet = new Packet(9, this.baseOffset, (this.computers.cards.size() - 1 << 1) + 3);
				for (byte i = 0; i < this.computers.cards.size() - 1; i++) {
					packet.data[packet.offset++] = selection.secondary[i];
					packet.data[packet.offset++] = this.slots[selection.secondary[i]].script.generalId;
				}
				MessageThread.broadcastData(packet);
				emitMethodBody((IntArrayList)null);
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
					this.slots[i].state.marked = true;
				}
				return;
			}
		}
	}

	/**
	 * Yes in state 137: the judgement runs. The card is popped and recorded, one card is drawn as
	 * its limit, and minimum is 1 or 2 by Base.isNotDefensive; flag 31 on the seat also sets
	 * maximum 2. If a seat can respond (kind 2), the card goes back on 137 and broadcastMove asks
	 * it; otherwise executeBranch runs.
	 */
	private void handleMessage65(String sender) {
		if (this.actionQueue.peekState() == 137) {
			ValueBranch attack = (ValueBranch)this.actionQueue.popToState(137);
			attack.enabled = true;
			this.annotator.record(attack);
			BattleUnit attacker = this.slots[attack.kind];
			attack.limit = readInt();
			if (Base.isNotDefensive(attack.limit, attacker)) {
				attack.minimum = 1;
			} else {
				attack.minimum = 2;
			}
			if (attacker.hasFlag(31, false)) {
				attack.maximum = 2;
			}
			MessageThread.broadcastData(new Packet(65, this.baseOffset, attack.toBytes()));
			byte blocker = Base.findTargetIndex(attack.kind, -1, 2, this.slots);
			if (blocker >= 0) {
				this.actionQueue.pushStateCard(137, attack);
				broadcastMove(blocker, attack.kind, attack.limit, (byte)2, (byte)-1);
			} else {
				attack.executeBranch(this);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Answer in state 226 for offer level value1: 0 gives back the slotB card, 1 the slotA card, 2
	 * the slotG card, together with card value2. Both are released and the level rises, so
	 * checkCalls offers the next piece.
	 */
	private void handleMessage237(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 226) {
			IncRule exchange = (IncRule)this.actionQueue.peekCard();
			exchange.parseFrom(packet.data, packet.offset);
			MessageThread.broadcastData(packet);
			Side side = this.slots[exchange.value0];
			int card = -1;
			switch (exchange.value1) {
			case 0:
				card = side.slotBIndex;
				break;
			case 1:
				card = side.slotAIndex;
				break;
			case 2:
				card = side.slotGIndex;
				break;
			default:
				break;
			}
			side.releaseItem(card);
			side.releaseItem(exchange.value2);
			this.bitReader.markReleased(card);
			this.bitReader.markReleased(exchange.value2);
			exchange.value1++;
			checkCalls(side);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Draws the cards a side is missing; cards the judge rates 2 go to the
	 * pile and are made up for afterwards.
	 */
	private void handleMessage265(String sender) {
		if (this.actionQueue.peekState() == 259) {
			ReturnCall refill = (ReturnCall)this.actionQueue.peekCard();
			Side side = this.slots[refill.kind];
			// One card is drawn per missing health point, so maximum 4 and health 1 draws 3. Cards
			// rated 2 are released instead of kept, and the seat heals one point for each of them.
			refill.items = readInts(side.scriptOffset - side.depth);
			int count = 0;
			for (int i = 0; i < refill.items.length; i++) {
				int card = refill.items[i];
				if (Base.getAllegiance(GameState.cards[card], side) == 2) {
					count++;
					this.bitReader.markReleased(card);
				} else {
					side.onIndexChanged(card);
				}
			}
			if (count > 0) {
				side.advance(count);
			}
			MessageThread.broadcastData(new Packet(265, this.baseOffset, refill.toBytes()));
			this.actionQueue.popToState(259);
			handleTurnState();
			return;
		}
		MessageThread.sendToNamed(this, sender);
	}

	private void handleMessage238(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 226) {
			((IncRule)this.actionQueue.peekCard()).applyInc(this, packet);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/** Moves a random card from the victim's hand to the thief's. */
	private void handleMessage269(String sender) {
		if (this.actionQueue.peekState() == 264) {
			// The index is random below the victim's hand size, so the victim must hold at least
			// one card.
			SwitchJump steal = (SwitchJump)this.actionQueue.peekCard();
			Side thief = this.slots[steal.kind];
			Side victim = this.slots[steal.group];
			int index = GameUtils.randomInt(victim.linkSet.size);
			steal.index = victim.linkSet.get(index);
			victim.releaseItem(steal.index);
			thief.onIndexChanged(steal.index);
			MessageThread.broadcastData(new Packet(269, this.baseOffset, steal.toBytes()));
			this.annotator.record(steal);
			steal.executeSwitch(this);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Answer in state 179: the CallOp2 is filled from the packet, one card is drawn as number, and
	 * status is 1 or 2 by Base.isFlyerCell on the target; flag 31 on the target sets mode 2. A
	 * seat found with kind 7 may respond through broadcastMove; otherwise advanceIndex runs.
	 */
	private void handleMessage181(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 179) {
			CallOp2 challenge = (CallOp2)this.actionQueue.popToState(179);
			challenge.readFrom(packet.data, packet.offset);
			challenge.enabled = true;
			BattleUnit target = this.slots[challenge.subType2];
			this.actionQueue.pushStateCard(180, challenge);
			challenge.number = readInt();
			if (Base.isFlyerCell(challenge.number, target)) {
				challenge.status = 1;
			} else {
				challenge.status = 2;
			}
			if (target.hasFlag(31, false)) {
				challenge.mode = 2;
			}
			MessageThread.broadcastData(new Packet(181, this.baseOffset, challenge.toBytes()));
			byte blocker = Base.findTargetIndex(challenge.subType2, -1, 7, this.slots);
			if (blocker >= 0) {
				this.actionQueue.pushStateCard(180, challenge);
				broadcastMove(blocker, challenge.subType2, challenge.number, (byte)7, (byte)-1);
			} else {
				challenge.advanceIndex(this);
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
		if (side.script == null) {
			JumpState selection = (JumpState)this.actionQueue.peekCard();
			selection.tag = role;
			selection.count++;
			side.script = GameState.tactics[role];
			// Five or more seats give the default seat one extra point of health and maximum, as
			// handleMessage226 does in mode 0.
			if (this.slots.length >= 5) {
				side.depth = side.scriptOffset = side.script.maxHp + 1;
			} else {
				side.depth = side.scriptOffset = side.script.maxHp;
			}
			Packet packet = new Packet(7, this.baseOffset, 4);
			packet.data[packet.offset] = role;
			MessageThread.sendWithData(this, this.defaultSlot, packet);
			// splitRows gives one row per other participant; the first three bytes of a row are
			// the generals offered to that seat.
			selection.table = this.clock.splitRows(role, this.computers.cards.size() - 1);
			selection.secondary = new byte[this.computers.cards.size() - 1];
			// secondary lists every participant index except defaultSlot, in order: with
			// defaultSlot 2 and 5 participants it is {0, 1, 3, 4}.
			for (byte i = 0; i < this.computers.cards.size(); i++) {
				if (i < this.defaultSlot) {
					selection.secondary[i] = i;
				} else if (i > this.defaultSlot) {
					selection.secondary[i - 1] = i;
				}
			}
			// Each other seat receives packet 7 with the default seat's pick together with its own
			// packet 8 holding its three offers.
			Packet[] packets = new Packet[2];
			packets[0] = packet;
			for (int i = 0; i < selection.secondary.length; i++) {
				packets[1] = new Packet(8, this.baseOffset, 6);
				System.arraycopy(selection.table[i], 0, packets[1].data, packets[1].offset, 3);
				MessageThread.sendAllData(this, selection.secondary[i], packets);
			}
			startTurnTimer((int)GameState.session.kind);
			// Seats still without a general are then settled: locked ones take their first offer
			// at once, the others get state 8 through setStateWithSync.
			for (int i = 0; i < selection.secondary.length; i++) {
				Side other = this.slots[selection.secondary[i]];
				if (other.script == null) {
					if (other.isLocked) {
						byte offered = selection.table[i][0];
						assignSlotResult(other.kind, offered);
					} else {
						other.setStateWithSync(8, selection, false);
					}
				}
			}
			return;
		}
	}

	private void handleMessage182(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 179) {
			MessageThread.broadcastData(packet);
			((CallOp2)this.actionQueue.popToState(179)).enabled = false;
			CallOp2.dispatchTail(this, this.actionQueue.peekState());

		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/** Starts the turn of the given seat. */
	private void startTurn(byte seat) {
		this.currentSlot = this.slots[seat];
		this.currentSlot.state.resetState(false, true, false);
		this.currentSlot.stateSetTime = System.currentTimeMillis();
		// The seat in turn is marked for the computer players (BattleAi), and its own computer
		// player starts the turn afresh.
		this.currentSlot.isInvisible = true;
		this.currentSlot.selector.reset();
		MessageThread.broadcastData(new Packet(12, this.baseOffset, new byte[]{seat}));
		// baseOffset counts turn starts and goes into every later packet.
		this.baseOffset++;
		if (this.mode == 3 && !this.currentSlot.isDisabled) {
			// In mode 3 an enabled seat's turn switches ticking on only if its ownerIndex is 0,
			// and off otherwise.
			this.active2 = this.currentSlot.ownerIndex == 0;
		}
		if (this.mode == 3 && this.currentSlot.isDisabled) {
			Side player = this.currentSlot;
			ReturnBranch branch = new ReturnBranch(player.kind);
			this.actionQueue.pushStateCard(224, branch);
			// A disabled seat in mode 3 only chooses a ReturnBranch mode. The choice is made at
			// once when health plus hand is 6 or more, health is 0 or less, health is full, or the
			// seat is locked; otherwise the seat is asked in state 224.
			if (player.depth + player.linkSet.size >= 6) {
				chooseSlotState();
			} else if (player.depth <= 0) {
				chooseSlotState();
			} else if (player.depth >= player.scriptOffset) {
				chooseSlotState();
			} else if (player.isLocked) {
				chooseSlotState();
			} else {
				player.setState(224, branch);
			}
		} else {
			// State 1 marks the start of the turn; processCurrentSlot later cuts the stack back to
			// it.
			this.actionQueue.pushState(1);
			if (GameState.resources.randomEvents) { // the 极限卡 picked at the opening (the rules read GameState.resources)
				// random event of the extreme rules: mode 1 costs two health, mode 2 heals fully
				ReturnRule event = new ReturnRule(this.currentSlot.kind);
				// Each outcome has a 50 percent chance.
				if (GameUtils.randomInt(100) < 50) {
					event.value1 = 1;
				} else {
					event.value1 = 2;
				}
				byte[] data = event.toBytes();
				MessageThread.broadcastData(new Packet(174, this.baseOffset, data));
				this.actionQueue.pushStateCard(177, event);
				Side side = this.slots[event.value0];
				if (event.value1 == 1) {
					if (this.mode == 2) {
						event.value2 = 200;
					} else {
						event.value2 = 2;
					}
					// The cost is paid only when health is above it, and consumeCount's result
					// replaces value2. Health at 0 or less after paying goes to sendActionPair.
					if (side.depth > event.value2) {
						event.value2 = side.consumeCount(event.value2, (byte)1, true);
						if (side.depth <= 0) {
							sendActionPair(event.value0, event.value0);
						} else if (!event.tryReturn(this)) {
							event.emitReturn(this);
						}
					} else {
						event.emitReturn(this);
					}
				} else {
					side.depth = side.scriptOffset;
					event.emitReturn(this);
				}
			} else {
				advanceTurn2();
			}
		}
	}

	/** Moves a card from the current side to another side. */
	private void handleMessage185(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 4) {
			FieldOp give = new FieldOp(packet.data, packet.offset);
			if (this.currentSlot.kind == give.kind) {
				MessageThread.broadcastData(packet);
				Side giver = this.slots[give.kind];
				Side receiver = this.slots[give.mode2];
				// shield counts gifts this turn; the card moves between hands without touching
				// bitReader.
				giver.state.shield++;
				this.annotator.record(give);
				giver.removeFlag(give.value);
				receiver.onIndexChanged(give.value);
				handleTurnState();
			} else {
				MessageThread.sendTo(this, give.kind);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void handleMessage216(String sender, Packet packet) {
		// Answer in state 216 with flag true: one card is drawn for the default seat, announced
		// with the card, and OpcodeDispatch.dispatch continues. dealToSeat sets this state up.
		if (this.actionQueue.peekState() == 216) {
			OpcodeDispatch offer = (OpcodeDispatch)this.actionQueue.popToState(216);
			offer.read(packet.data, packet.offset);
			offer.flag = true;
			Side side = this.slots[this.defaultSlot];
			offer.value = readInt();
			side.onIndexChanged(offer.value);
			MessageThread.broadcastData(new Packet(216, this.baseOffset, offer.toBytes()));
			OpcodeDispatch.dispatch(this);
			this.annotator.record(offer);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * No in state 216: echoed, popped with flag false and dispatched, the same as dealToSeat does
	 * for a locked seat.
	 */
	private void handleMessage217(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 216) {
			MessageThread.broadcastData(packet);
			((OpcodeDispatch)this.actionQueue.popToState(216)).flag = false;
			OpcodeDispatch.dispatch(this);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Yes in state 185: the handler card is filled from the packet and applied with true; type 188
	 * is the no answer.
	 */
	private void handleMessage187(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 185) {
			MessageThread.broadcastData(packet);
			((BranchHandler)this.actionQueue.popToState(185)).decode(packet.data, packet.offset);
			BranchHandler.applyWithFlag(this, true);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void handleMessage188(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 185) {
			MessageThread.broadcastData(packet);
			this.actionQueue.popToState(185);
			BranchHandler.applyWithFlag(this, false);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Choice in state 194. flagA 1 draws level cards and flagA 2 draws one; the seat gets them,
	 * the card moves to state 195, and the seat then picks what to give back (type 198), or
	 * emitSwitchTable picks for a locked seat.
	 */
	private void handleMessage196(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 194) {
			RegisterStore choice = (RegisterStore)this.actionQueue.popToState(194);
			choice.readFrom(packet.data, packet.offset);
			this.actionQueue.pushStateCard(195, choice);
			Side side = this.slots[choice.kind];
			if (choice.flagA == 1) {
				choice.listA = readInts(choice.level);
			} else if (choice.flagA == 2) {
				choice.listA = readInts(1);
			}
			side.applyIndices(choice.listA);
			MessageThread.broadcastData(new Packet(196, this.baseOffset, choice.toBytes()));
			if (side.isLocked) {
				emitSwitchTable();
			} else {
				side.setState(196, choice);
			}
			this.annotator.record(choice);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void handleMessage190(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 188) {
			MessageThread.broadcastData(packet);
			CompareRule transfer = (CompareRule)this.actionQueue.popToState(188);
			// The card pushed for state 191 is parsed from the packet; the popped one is not kept.
			transfer = new CompareRule(packet.data, packet.offset);
			this.actionQueue.pushStateCard(191, transfer);
			this.slots[transfer.value0].removeFlag(transfer.value2);
			this.bitReader.markReleased(transfer.value2);
			Side target = this.slots[transfer.value1];
			if (target.isLocked) {
				emitArrayTail();
			} else {
				target.setState(191, transfer);
			}
			this.annotator.record(transfer);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Decline in state 188: popped, and the turn moves on, as emitPopBlock does on timeout.
	 */
	private void handleMessage191(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 188) {
			MessageThread.broadcastData(packet);
			this.actionQueue.popToState(188);
			advanceTurn((BattleUnit)this.currentSlot);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Gives a side a fresh start: its cards are discarded, three new ones
	 * are drawn and its gauge is refilled.
	 */
	private void handleMessage194(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 12) {
			ReturnJump restart = new ReturnJump(packet.data, packet.offset);
			restart.read(packet.data, packet.offset);
			Side side = this.slots[restart.tag];
			// The seat's cards go through applyIndexFlags, which may pass some to a flag 76 unit;
			// its marked flag becomes isDirty and is cleared.
			applyIndexFlags(side, side.collectIndices(true, true));
			side.state.isDirty = side.state.marked;
			side.state.marked = false;
			restart.slots = readInts(3);
			side.applyIndices(restart.slots);
			// Health is set to 3 (300 in mode 2) through advance: health 1 advances by 2.
			if (this.mode == 2) {
				side.advance(300 - side.depth);
			} else {
				side.advance(3 - side.depth);
			}
			MessageThread.broadcastData(new Packet(194, this.baseOffset, restart.toBytes()));
			switch (this.actionQueue.peekState()) {
			case 12:
				{
					// The step is recorded as 5 and the seat frozen before the InvokeOp loop
					// resumes.
					InvokeOp turn = (InvokeOp)this.actionQueue.peekCard();
					turn.data[turn.step - 1] = 5;
					turn.status = (byte)(turn.step - 1);
					this.slots[restart.tag].state.isFrozen = true;
					turn.emitLoop(this);
					break;
				}
			default:
				break;
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Accept in state 92: popped, filled and finished with true; handleMessage62 and emitReturnRef
	 * finish with false.
	 */
	private void handleMessage61(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 92) {
			MessageThread.broadcastData(packet);
			InvokeRewriter trade = (InvokeRewriter)this.actionQueue.popToState(92);
			trade.decode(packet.data, packet.offset);
			trade.finish(this, true);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	private void handleMessage62(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 92) {
			MessageThread.broadcastData(packet);
			((InvokeRewriter)this.actionQueue.popToState(92)).finish(this, false);
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Answer in state 169 that fills the SwitchDispatch; onTick runs it with a type 129 of its own
	 * bytes on timeout.
	 */
	private void handleMessage129(String sender, Packet packet) {
		switch (this.actionQueue.peekState()) {
		case 169:
			{
				SwitchDispatch selection = (SwitchDispatch)this.actionQueue.peekCard();
				selection.parseFrom(packet.data, packet.offset);
				selection.execute(this, packet);
				break;
			}
		default:
			MessageThread.sendToNamed(this, sender);
			break;
		}
	}

	/**
	 * Play from the current seat in state 4 aimed at seat firstId: state 212 is pushed, the player
	 * is marked poisoned and the target's pending flag is cleared before prepareEmit.
	 */
	private void handleMessage211(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 4) {
			GotoChain trick = new GotoChain(packet.data, packet.offset);
			if (this.currentSlot.kind == trick.typeId) {
				this.actionQueue.pushStateCard(212, trick);
				this.slots[trick.typeId].state.isPoisoned = true;
				MessageThread.broadcastData(packet);
				this.slots[trick.firstId].state.pending = false;
				trick.prepareEmit(this);
			} else {
				MessageThread.sendTo(this, trick.typeId);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Answer in state 212 from firstId; the seat byte is peeked, and emitPush is also the timeout
	 * answer.
	 */
	private void handleMessage210(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 212) {
			byte seat = packet.data[packet.offset];
			GotoChain trick = (GotoChain)this.actionQueue.peekCard();
			if (seat == trick.firstId) {
				trick.emitPush(this);
			} else {
				MessageThread.sendToNamed(this, sender);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Answer in state 32 from CallChain.code; emitPush is also the timeout answer.
	 */
	private void handleMessage55(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 32) {
			byte seat = packet.data[packet.offset];
			CallChain chain = (CallChain)this.actionQueue.peekCard();
			if (seat == chain.code) {
				chain.emitPush(this);
			} else {
				MessageThread.sendToNamed(this, sender);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Play from the current seat in state 4: cards payload0 leave the hand and state 29 is pushed.
	 * With no payload1 entries emitIter runs at once; otherwise responders get code 3, and if none
	 * can, seat value1's pending flag and drawCount are cleared before applyIter.
	 */
	private void handleMessage59(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 4) {
			IterRule play = new IterRule(packet.data, packet.offset);
			if (this.currentSlot.kind == play.value0) {
				sendDiscard(play.value0);
				this.actionQueue.pushStateCard(29, play);
				this.slots[play.value0].removeFlags(play.payload0);
				this.bitReader.cancelReleaseAll(play.payload0);
				MessageThread.broadcastData(packet);
				if (play.payload1.length <= 0) {
					play.emitIter(this);
				} else if (!sendLoadDispatch(play.value0, play.value1, (byte)3, play.payload0)) {
					Side target = this.slots[play.value1];
					target.state.pending = false;
					target.state.drawCount = 0;
					play.applyIter(this);
				}
			} else {
				MessageThread.sendTo(this, play.value0);
			}
		} else {
			MessageThread.sendToNamed(this, sender);
		}
	}

	/**
	 * Answer in state 29 from value1, handled as the timeout does, with true.
	 */
	private void handleMessage60(String sender, Packet packet) {
		if (this.actionQueue.peekState() == 29) {
			byte seat = packet.data[packet.offset];
			IterRule play = (IterRule)this.actionQueue.peekCard();
			if (seat == play.value1) {
				play.applyIterFlag(this, true);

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
	private void handleMessage73(final String in1, final Packet in2) {
		final int current = this.actionQueue.peekState();
		if (current == 4) {
			final LoopRule claim = new LoopRule(in2.data, in2.offset);
			final Side slot = this.slots[claim.value0];
			// A claim is only applied here when its slot is the seat this side currently holds; a
			// claim for another seat is passed on to that seat.
			if (this.currentSlot.kind == slot.kind) {
				this.sendDiscard(claim.value0);
				slot.removeFlag(claim.value1);
				this.bitReader.markReleased(claim.value1);
				// Pushed before the rebroadcast and before finishLoop, so the claim card is on the
				// stack when they run.
				this.actionQueue.pushStateCard(35, claim);
				MessageThread.broadcastData(in2);
				// Without indices there are no sides to advance, so the loop ends here.
				if (claim.payload == null) {
					LoopRule.finishLoop(this);
					return;
				}
				if (!this.sendLoadDispatch(claim.value0, claim.value2, (byte)6, new int[] { claim.value1 })) {
					// Step per side is 1, or 100 in mode 2.
					int n = 1;
					if (this.mode == 2) {
						n = 100;
					}
					// first and last are 1-based positions in indices, so i - 1 is the array
					// index; first 1 and last 3 read indices[0] to indices[2].
					for (int i = claim.value3; i <= claim.value4; ++i) {
						final Side side = this.slots[claim.payload[i - 1]];
						// Sides already at their limit are left as they are.
						if (side.depth < side.scriptOffset) {
							side.advance(n);
						}
					}
					LoopRule.finishLoop(this);
				}
				return;
			}
			MessageThread.sendTo(this, claim.value0);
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
		// The seat named by action.mode must hold at least one card, since its first is sent.
		final StoreOp action = (StoreOp)this.actionQueue.topCard();
		final Packet packet = new Packet(147, this.baseOffset, 4);
		final Side slot = this.slots[action.mode];
		packet.data[packet.offset] = (byte)slot.linkSet.get(0);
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
		conditionalJump.enabled = false;
		conditionalJump.executeConditional(this);
	}
	
	public final void handleMeldCall() {
		final RelJump relJump = (RelJump)this.actionQueue.popToState(164);
		relJump.flag = false;
		relJump.generate(this);
	}
	
	public final void handlePong() {
		final CompareJump2 fieldSync = (CompareJump2)this.actionQueue.popToState(170);
		fieldSync.flag = false;
		fieldSync.executeCompare(this);
	}
	
	public final void handleKongSelect() {
		// The popped kong card takes its value from the top of the stack of the slot named by the
		// card beneath it, and that card then consumes it.
		final StoreJump kong = (StoreJump)this.actionQueue.popToState(202);
		switch (this.actionQueue.peekState()) {
			case 203: {
				final CompareRule kong2 = (CompareRule)this.actionQueue.peekCard();
				kong.offset = this.slots[kong2.value1].linkSet.get(0);
				kong2.applyCompare(this, kong);
				break;
			}
			case 239: {
				final BranchOp chow = (BranchOp)this.actionQueue.peekCard();
				kong.offset = this.slots[chow.subType].linkSet.get(0);
				chow.emitBranch(this, kong);
				break;
			}
			case 246: {
				final ValueJump tileClaim = (ValueJump)this.actionQueue.peekCard();
				kong.offset = this.slots[tileClaim.code].linkSet.get(0);
				tileClaim.reassign(this, kong);
				break;
			}
			case 252: {
				final RegisterCopy load = (RegisterCopy)this.actionQueue.peekCard();
				kong.offset = this.slots[load.slot].linkSet.get(0);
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
		final game.card.CardInfo[] candidates = slots[chow.subType].buildNodes(false, true, true, false);
		final int value = candidates[GameUtils.random.nextInt(candidates.length)].value;
		final Packet cpPacket = new Packet(250, baseOffset, 4);
		cpPacket.data[cpPacket.offset++] = (byte)value;

		chow.emitBranchAt(this, cpPacket, value);
	}

	/**
	 * Timeout answer in state 256: an empty type 262 goes to applySwitchCall.
	 */
	public final void handleRonCall() {
		((SwitchRule)actionQueue.peekCard()).applySwitchCall(this, new Packet(262, baseOffset, 3));
	}

	/**
	 * Sends the first non-negative target. If no target is non-negative, the last one is sent; an
	 * empty array sends -1.
	 */
	public final void handleDiscardChoice() {
		// Example: targets {-1, 7, 3} send 7, and {-1, -2} send -2.
		final SwitchRule cond = (SwitchRule)actionQueue.peekCard();
		final int[] targets = cond.payload1;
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
	
	/**
	 * Timeout answer in state 261: an empty type 268 goes to FieldRule.applyField.
	 */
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
		if (slot.isLocked) {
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
		final byte[] seats = this.currentSlot.hasFlagMatching(50, false) ?
			Base.getPathBetween(in1, this.currentSlot.kind, slots) :
			Base.getOrderedIndices(this.currentSlot.kind, slots);
		// Callers reach this once a seat's health is 0 or less: handleMessage107 and the random
		// event in startTurn.
		new InvokeOp(in1, in2, seats).emitSplit(this);
	}

	public final void sendMeldOffer(final byte in1, final byte in2, final int in3) {
		final int[] ints = this.readInts(in3);
		final LookupTable action = new LookupTable(in1, in2, ints);
		// No state is pushed here; the cards are applied straight to the slot.
		MessageThread.broadcastData(new Packet(180, this.baseOffset, action.toBytes()));
		this.slots[action.kind].applyIndices(action.targets);
	}

	public final void broadcastMove(final byte in1,
			final byte in2,
			final int in3,
			final byte in4,
			final byte in5) {
		// in4 is the kind of response asked for: 2 from handleMessage65, 4 from type 25, 5 from
		// type 121, 7 from handleMessage181; in3 carries the drawn card.
		final IndexedStore action = new IndexedStore(in1, in2, in4, in5);
		action.position = in3;
		// A negative in5 means no separate origin, so the mover's own seat is used.
		if (in5 < 0) {
			action.extra = in1;
		}
		this.actionQueue.pushStateCard(106, action);
		final Side slot = this.slots[in1];
		if (slot.isLocked) {
			this.emitCallSite();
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
		final Side slot = this.slots[action.value0];
		if (slot.isLocked) {
			action.execute(this, new Packet(129, this.baseOffset, buildCommand));
		}
		else {
			slot.setState(169, action);
		}
	}
	
	public final void sendRequestList(final byte in1, final int[] in2) {
		// Pushes state 105 with the list for seat in1; a locked seat answers at once through
		// emitMonitorEnter, which runs the LoadOp with false.
		final LoadOp action = new LoadOp(in1, in2);
		this.actionQueue.pushStateCard(105, action);
		final Side slot = this.slots[in1];
		if (slot.isLocked) {
			this.emitMonitorEnter();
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
		// The mode is stored here and in GameState.gameMode, which addToRoom, writeFrames and
		// hasRoomCapacity use for the room size.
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
		// Seat -1 (the room screen's own option boxes) goes to every member.
		if (in1 < 0) {
			MessageThread.broadcastMessage(byteArrayPacket);
			return;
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
                    // Timeouts only fire while the feature is off, the room bound here differs
                    // from the session's room, or the computer plays that seat (auto play).
                    if (!GameState.featureEnabled 
                    		|| this.boundRoomId != GameState.session.kind
                    		|| this.slots[this.boundRoomId].isAlive) {
                        // Reset before the handler runs, so a handler that throws still waits a
                        // full deadline before the next attempt.
                        this.endTime = currentTime;

                        // Each case gives the default answer for its state, mostly through the
                        // same helper that answers for a locked seat.
                        final int actionState = this.actionQueue.peekState();
                        String msg = "room manager time out: " + actionState; 

                        // States not listed here have no timeout action and stay on the stack.
                        switch (actionState) {
                            case 4: {
                                sendPing();
                                break;
                            }
                            case 5: {
                                this.discardExcess(15);
                                break;
                            }
                            case 8: {
                                resolveTargets();
                                break;
                            }
                            case 12: {
                                sendAcknowledge();
                                break;
                            }
                            case 15: {
                                // As a type 37 from the asked seat: the response is declined with
                                // state 2.
                                MessageThread.broadcastData(new Packet(37, this.baseOffset, 3));
                                final BranchPeephole decision = (BranchPeephole)this.actionQueue.peekCard();
                                decision.state = 2;
                                decision.stageTargetReaction(this);
                                break;
                            }
                            case 21: {
                                sendRandomAttack();
                                break;
                            }
                            case 25: {
                                sendRandomTarget();
                                break;
                            }
                            case 29: {
                                final IterRule chowMash = (IterRule)this.actionQueue.peekCard();
                                chowMash.applyIterFlag(this, true);
                                break;
                            }
                            case 32: {
                                final CallChain decisionStash = (CallChain)this.actionQueue.peekCard();
                                decisionStash.emitPush(this);
                                break;
                            }
                            case 38: {
                                sendSlotUpdate();
                                break;
                            }
                            case 46: {
                                sendConfirm();
                                break;
                            }
                            case 51: {
                                sendDiscard();
                                break;
                            }
                            case 55: {
                                sendTrade();
                                break;
                            }
                            case 57: {
                                sendPlay();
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
                                sendCancel();
                                break;
                            }
                            case 72: {
                                sendResponse();
                                break;
                            }
                            case 88: {
                                emitPutStatic();
                                break;
                            }
                            case 89: {
                                sendSelect();
                                break;
                            }
                            case 92: {
                                emitReturnRef();
                                break;
                            }
                            case 102: {
                                sendSkip();
                                break;
                            }
                            case 105: {
                                emitMonitorEnter();
                                break;
                            }
                            case 106: {
                                emitCallSite();
                                break;
                            }
                            case 110: {
                                emitNewArray();
                                break;
                            }
                            case 113: {
                                emitDupStore();
                                break;
                            }
                            case 114: {
                                sendPass();
                                break;
                            }
                            case 118: {
                                emitJumpBack();
                                break;
                            }
                            case 123: {
                                emitJumpForward();
                                break;
                            }
                            case 134: {
                                sendHold();
                                break;
                            }
                            case 136: {
                                final LoadDispatch idleWatch = (LoadDispatch)this.actionQueue.peekCard();
                                // Builds the type 64 packet the asked seat would send, with the
                                // offset already past the seat byte.
                                final Packet protoMsg = new Packet(64, this.baseOffset, 4);
                                protoMsg.data[protoMsg.offset++] = idleWatch.first;
                                idleWatch.continueDispatch(this, protoMsg);
                                break;
                            }
                            case 137: {
                                emitInvokeInterface();
                                break;
                            }
                            case 139: {
                                emitEndOfLoop();
                                break;
                            }
                            case 140: {
                                emitRetainValue();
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
                                // As an empty type 162 arriving in state 165.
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
                                // As a type 129 built from the card's own bytes.
                                opcodeStash.execute(this, new Packet(129, this.baseOffset, opcodeStash.toBytes()));
                                break;
                            }
                            case 175: {
                                markAllSlots();
                                break;
                            }
                            case 178: {
                                // As an empty type 176 arriving in state 178.
                                final Packet declarePacketTail = new Packet(176, this.baseOffset, 3);
                                this.actionQueue.popToState(178);
                                BlockExit.endBlock(this, declarePacketTail);
                                break;
                            }
                            case 179: {
                                emitNopPadding();
                                break;
                            }
                            case 188: {
                                emitPopBlock();
                                break;
                            }
                            case 191: {
                                emitArrayTail();
                                break;
                            }
                            case 195: {
                                emitSwitchTable();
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
                                chooseSlotState();
                                break;
                            }
                            case 226: {
                                sendAck();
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
                                emitThrow();
                                break;
                            }
                            case 251: {
                                emitInstanceOf();
                                break;
                            }
                            case 237: {
                                this.actionQueue.peekCard();
                                BranchOp.applyOp(this, new Packet(249, this.baseOffset, 3));
                                break;
                            }
                            case 259: {
                                emitMonitorExit();
                                break;
                            }
                            case 248: {
                                emitCheckCast();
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
                                emitMultiNewArray();
                                break;
                            }
                            case 264: {
                                emitWide();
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
	public final void startThread(final app.game.room.TickListener in1) {
		if (this.frameSink != null && this.frameSink.isAlive()) {
			in1.onTick();
		}
		else {
			this.frameSink = new MessageThread(this);
			this.frameSink.startThread(in1);
		}
	}

	/**
	 * Offers pending calls one level at a time: 0 for pendingAction, 1 for pendingSwap, 2 for
	 * pendingPair. The card on state 226 is reused across calls, so its level only rises and an
	 * offer is not repeated.
	 */
	public final void checkCalls(final Side in0) {
		IncRule chowPong;
		// The first call of a sequence pushes a new card for the seat; later calls, made after
		// each answer, reuse the card on top.
		if (this.actionQueue.peekState() != 226) {
			chowPong = new IncRule(in0.kind);

			this.actionQueue.pushStateCard(226, chowPong);
		}
		else {
			chowPong = (IncRule)this.actionQueue.peekCard();
		}
		// value1 is the level last offered: slotB needs it below 0, slotA at most 1, slotG at most
		// 2. With slotB and slotG set, level 0 is offered, the answer raises it to 1, level 2 is
		// offered, and after that answer it is 3 and the sequence ends.
		if (in0.slotB != null && chowPong.value1 < 0) {
			chowPong.value1 = 0;
			if (in0.isLocked) {
				sendAck();
			}
			else {
				in0.setState(226, chowPong);
			}
		}
		else if (in0.slotA != null && chowPong.value1 <= 1) {
			chowPong.value1 = 1;
			if (in0.isLocked) {
				sendAck();
			}
			else {
				in0.setState(226, chowPong);
			}
		}
		else if (in0.slotG != null && chowPong.value1 <= 2) {
			chowPong.value1 = 2;
			if (in0.isLocked) {
				sendAck();
			}
			else {
				in0.setState(226, chowPong);
			}
		}
		else {
			// With nothing left to offer, state 226 is removed and the state is sent.
			this.actionQueue.popToState(226);
			this.endAction(true);
		}
	}
	
	public final void sendTileSwap(final Side in1, final Side in2) {
		// Pushes state 92 for seat in1 to accept (type 61) or decline (type 62) a swap with in2; a
		// locked seat declines at once through emitReturnRef.
		final InvokeRewriter action = new InvokeRewriter(in1.kind, in2.kind);
		this.actionQueue.pushStateCard(92, action);
		if (in1.isLocked) {
			this.emitReturnRef();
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
            // startTurn sets isInvisible on the seat in turn; it is cleared on each seat the
            // search passes.
            slot.isInvisible = false;

            if (this.mode == 3) {
                Side stater = this.slots[this.defaultSlot];
                // While the default seat is ready, turns move seat by seat. Marked seats are
                // unmarked, announced with packet 230 and passed over.
                if (stater.state.hasCharge) {
                    slot = BattleAi.getNextUnit(slot, this.slots);

                    if (slot.state.marked) {
                        slot.state.marked = false;
                        byte[] buf = { slot.kind };
                        Packet packet = new Packet(230, this.baseOffset, buf);
                        MessageThread.broadcastData(packet);
                        continue;
                    }
                    this.startTurn(slot.kind);
                } else {
                    byte last;
                    // A non-default seat ends up skipped and is announced as packet 232 {seat, 1}.
                    // Unless blocked is set, the turn then goes back to the default seat.
                    if (slot.kind != this.defaultSlot) {
                        slot.state.skipped = true;
                        byte[] buf = { slot.kind, 1 };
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
                        BattleUnit target = BattleAi.getNextUnit(stater, this.slots);
                        while (target.state.skipped) {
                            target = BattleAi.getNextUnit(target, this.slots);

                            if (target.kind == this.defaultSlot) {
                                for (int i = this.slots.length - 1; i >= 0; i--) {
                                    if (i != this.defaultSlot) {
                                        BattleUnit n = this.slots[i];
                                        n.state.skipped = false;

                                        byte[] buf = new byte[2];
                                        buf[0] = n.kind;
                                        Packet packet = new Packet(232,
                                                this.baseOffset, buf);
                                        MessageThread.broadcastData(packet);
                                    }
                                }

                                target = BattleAi.getNextUnit(stater, this.slots);
                                break;
                            }
                        }
                        last = target.kind;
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

                            byte[] buf = { slot.kind, 1 };
                            packet = new Packet(232, this.baseOffset, buf);
                            MessageThread.broadcastData(packet);
                            continue;
                        }
                        this.blocked = true;
                        continue;
                    }
                    this.startTurn(last);
                }
            } else {
                // In other modes the turn moves to the next seat, passing over marked seats after
                // announcing them.
                final byte next = BattleAi.findNextAliveIndex(slot,
                        this.slots);
                slot = this.slots[next];
                if (slot.state.marked) {
                    slot.state.marked = false;

                    byte[] dest = { next };
                    Packet packet = new Packet(230, this.baseOffset, dest);
                    MessageThread.broadcastData(packet);
                    continue;
                }
                this.startTurn(next);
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

		// Scans for the first free seat; size is that seat's index, so the card gets key size + 1.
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
        MessageThread localMessageThread = this.frameSink;
        localMessageThread.enqueuePending(packet);
    }

	@Override
	public final void onDeviceFound2(final String in1) {
        // Adds a found device name to the Bluetooth room screen; other screens ignore it.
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
                // Role pick: a seat whose ownerIndex is 0 picks general opTwo through chooseRole,
                // any other seat through assignSlotResult.
                byte opOne = ordinal.data[ordinal.offset++];
                byte opTwo = ordinal.data[ordinal.offset++];
                if (!isSeat(opOne)) {
                    MessageThread.sendToNamed(this, target);
                    break;
                }
                Side slotObjOne = slots[opOne];
                if (slotObjOne.ownerIndex == 0) {
                    chooseRole(opTwo);
                } else {
                    assignSlotResult(opOne, opTwo);
                }
                break;
            }
            case 14: {
                // Discard at the end of the play phase, sent from state 4 by the current seat.
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    // The discard replaces the play phase: state 5 goes on top with the seat's
                    // IincOp, which is applied. If it removed cards or the hand now fits the
                    // limit, the turn ends; otherwise a locked seat discards the excess itself and
                    // another seat is asked in state 5.
                    IincOp condJumpOp = new IincOp(ordinal.data, ordinal.offset);
                    if (condJumpOp.kind != currentSlot.kind) {
                        MessageThread.sendToNamed(this, target);
                    } else {
                        MessageThread.broadcastData(ordinal);
                        actionQueue.popToState(4);
                        actionQueue.pushStateCard(5, condJumpOp);
                        condJumpOp.applyIncrement(this);
                        int evalResult = BattleAi.calcThreatLevel(this.currentSlot, this.slots, this.mode);
                        if (condJumpOp.count > 0 || evalResult >= this.currentSlot.linkSet.size) {
                            advanceTurn();
                        } else {
                            if (this.currentSlot.isLocked) {
                                discardExcess(15);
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
                    // Discard answer in state 5: the IincOp on top is filled and applied, and the
                    // turn ends if it removed cards or the hand fits the limit; otherwise state 5
                    // stays for another answer.
                    IincOp condJumpOp = (IincOp)actionQueue.peekCard();
                    condJumpOp.readFrom(ordinal.data, ordinal.offset);
                    if (condJumpOp.kind != currentSlot.kind) {
                        MessageThread.sendToNamed(this, target);
                    } else {
                        MessageThread.broadcastData(ordinal);
                        condJumpOp.applyIncrement(this);
                        int zz = BattleAi.calcThreatLevel(this.currentSlot, this.slots, this.mode);
                        if (condJumpOp.count > 0 || zz >= this.currentSlot.linkSet.size) {
                            advanceTurn();
                        }
                    }
                }
                break;
            }
            case 17: {
                int currentState = actionQueue.peekState();
                // Ends the turn from state 4 or 5 when the current seat sends it.
                if (currentState != 4 && currentState != 5) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    byte opOne = ordinal.data[ordinal.offset++];
                    if (currentSlot.kind == opOne) {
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
                    // Equip in state 4: card value from the current seat's hand becomes its attack
                    // horse. An earlier horse goes through applyIndexFlags, which may pass it to a
                    // flag 76 unit.
                    if (!isSeat(constantPush.kind) || !isCard(constantPush.value)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[constantPush.kind];
                    if (currentSlot.kind == slotObjOne.kind) {
                        MessageThread.broadcastData(ordinal);
                        slotObjOne.releaseItem(constantPush.value);
                        if (slotObjOne.slotC != null && slotObjOne.slotCIndex >= 0) {
                            applyIndexFlags(slotObjOne, new int[]{slotObjOne.slotCIndex});
                        }
                        slotObjOne.slotC = (game.card.AttackHorse) GameState.cards[constantPush.value];
                        slotObjOne.slotCIndex = constantPush.value;
                        handleTurnState();
                    } else {
                        MessageThread.sendTo(this, constantPush.kind);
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
                    // Same as type 18 for the defence horse in slotD.
                    if (!isSeat(two.kind) || !isCard(two.amount)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjTwo = slots[two.kind];
                    if (currentSlot.kind == slotObjTwo.kind) {
                        MessageThread.broadcastData(ordinal);
                        slotObjTwo.releaseItem(two.amount);
                        if (slotObjTwo.slotD != null && slotObjTwo.slotDIndex >= 0) {
                            applyIndexFlags(slotObjTwo, new int[]{slotObjTwo.slotDIndex});
                        }
                        slotObjTwo.slotD = (game.card.DefenceHorse) GameState.cards[two.amount];
                        slotObjTwo.slotDIndex = two.amount;
                        handleTurnState();
                    } else {
                        MessageThread.sendTo(this, two.kind);
                    }
                }
                break;
            }
            case 20: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    // Shield in slotE. The old shield leaves the seat; its release is cancelled
                    // only if it is not locked, so a locked copy from the mode 2 loadout skips
                    // that call.
                    StoreOp3 storeOp3 = new StoreOp3(ordinal.data, ordinal.offset);
                    if (!isSeat(storeOp3.tag) || !isCard(storeOp3.value)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[storeOp3.tag];
                    if (currentSlot.kind == slotObjOne.kind) {
                        MessageThread.broadcastData(ordinal);
                        slotObjOne.releaseItem(storeOp3.value);
                        if (slotObjOne.slotE != null && slotObjOne.slotEIndex >= 0) {
                            if (!slotObjOne.slotE.locked) {
                                bitReader.cancelRelease(slotObjOne.slotEIndex);
                            }
                            slotObjOne.releaseItem(slotObjOne.slotEIndex);
                        }
                        slotObjOne.slotE = (game.card.ShieldCard) GameState.cards[storeOp3.value];
                        slotObjOne.slotEIndex = storeOp3.value;
                        handleTurnState();
                    } else {
                        MessageThread.sendTo(this, storeOp3.tag);
                    }
                }
                break;
            }
            case 21: {
                int currentState = actionQueue.peekState();
                if (currentState == 4) {
                    // Weapon in slotF, handled like the shield: the old one leaves through
                    // removeWeapon, with its release cancelled only when it is not locked.
                    ArrayRule arrayRule = new ArrayRule(ordinal.data, ordinal.offset);
                    if (!isSeat(arrayRule.value0) || !isCard(arrayRule.value1)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjectOne = slots[arrayRule.value0];
                    if (currentSlot.kind == slotObjectOne.kind) {
                        MessageThread.broadcastData(ordinal);
                        slotObjectOne.releaseItem(arrayRule.value1);
                        if (slotObjectOne.slotF != null && slotObjectOne.slotFIndex >= 0) {
                            if (!slotObjectOne.slotF.locked) {
                                bitReader.cancelRelease(slotObjectOne.slotFIndex);
                            }
                            removeWeapon(arrayRule.value0);
                        }
                        slotObjectOne.slotF = (Weapon) GameState.cards[arrayRule.value1];
                        slotObjectOne.slotFIndex = arrayRule.value1;
                        handleTurnState();
                    } else {
                        MessageThread.sendTo(this, arrayRule.value0);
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
                    // Places card index5 from the current seat into seat subType3's slotA, only
                    // while that slot is empty.
                    FieldOp2 fieldOp2 = new FieldOp2(ordinal.data, ordinal.offset);
                    if (!isSeat(fieldOp2.typeId) || !isSeat(fieldOp2.subType3) || !isCard(fieldOp2.index5)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[fieldOp2.typeId];
                    Side slotObjTwo = slots[fieldOp2.subType3];
                    if (currentSlot.kind == slotObjOne.kind && slotObjTwo.slotA == null) {
                        slotObjOne.releaseItem(fieldOp2.index5);
                        slotObjTwo.slotA = GameState.cards[fieldOp2.index5];
                        slotObjTwo.slotAIndex = fieldOp2.index5;
                        MessageThread.broadcastData(ordinal);
                        annotator.record(fieldOp2);
                        handleTurnState();
                    } else {
                        MessageThread.sendTo(this, fieldOp2.typeId);
                    }
                }
                break;
            }
            case 23: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    // The current seat puts card value into its own slotB; an earlier slotB card
                    // has its release cancelled.
                    LoadOp2 loadOp2 = new LoadOp2(ordinal.data, ordinal.offset);
                    if (!isSeat(loadOp2.tag) || !isCard(loadOp2.value)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[loadOp2.tag];
                    if (currentSlot.kind == slotObjOne.kind) {
                        slotObjOne.removeFlag(loadOp2.value);
                        if (slotObjOne.slotB != null) {
                            bitReader.cancelRelease(slotObjOne.slotBIndex);
                        }
                        slotObjOne.slotB = GameState.cards[loadOp2.value];
                        slotObjOne.slotBIndex = loadOp2.value;
                        MessageThread.broadcastData(ordinal);
                        handleTurnState();
                    } else {
                        MessageThread.sendTo(this, loadOp2.tag);
                    }
                }
                break;
            }
            // A BranchPeephole start: from the current seat in state 4, from StoreOp2.left in 51,
            // or from GotoChain.firstId in 212.
            case 24: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    if (currentState == 51) {
                        BranchPeephole response = new BranchPeephole(ordinal.data, ordinal.offset);
                        StoreOp2 StoreOp2 = (StoreOp2) actionQueue.peekCard();
                        if (response.tag == StoreOp2.left) {
                            response.start(this, ordinal, true, true);
                        } else {
                            MessageThread.sendToNamed(this, target);
                        }
                    } else if (currentState == 212) {
                        BranchPeephole response = new BranchPeephole(ordinal.data, ordinal.offset);
                        GotoChain GotoChain = (GotoChain) actionQueue.peekCard();
                        if (response.tag == GotoChain.firstId) {
                            response.start(this, ordinal, true, true);
                        } else {
                            MessageThread.sendToNamed(this, target);
                        }
                    } else {
                        MessageThread.sendToNamed(this, target);
                    }
                } else {
                    BranchPeephole response = new BranchPeephole(ordinal.data, ordinal.offset);
                    if (response.tag == currentSlot.kind) {

                        response.start(this, ordinal, true, true);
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
                    // In state 134 the current seat draws one card as index, announced as type 25.
                    // A seat found with kind 4 may respond first, with state 134 pushed again and
                    // broadcastMove; otherwise attemptMerge runs.
                    IfMergeRef mergeRequest = new IfMergeRef(ordinal.data, ordinal.offset);
                    if (!isSeat(mergeRequest.typeId)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjeciteOne = slots[mergeRequest.typeId];
                    if (currentSlot.kind == slotObjeciteOne.kind) {
                        int drawn = readInt();
                        mergeRequest.index = drawn;
                        Packet wrapper_pkt = new Packet(25,
                                baseOffset, mergeRequest.toBytes());
                        MessageThread.broadcastData(wrapper_pkt);
                        byte responderSeat = Base.findTargetIndex(mergeRequest.typeId, -1, 4, slots);
                        if (responderSeat >= 0) {
                            actionQueue.pushStateCard(134, mergeRequest);
                            broadcastMove(responderSeat, mergeRequest.typeId, mergeRequest.index, (byte) 4, (byte) -1);
                        } else {
                            mergeRequest.attemptMerge(this);
                        }
                    } else {
                        MessageThread.sendTo(this, mergeRequest.typeId);
                    }
                }
                break;
            }
            case 26: {
                int currentState = actionQueue.peekState();
                if (currentState != 134) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    sendHold();
                }
                break;
            }
            case 27: {
                int currentState = actionQueue.peekState();
                if (currentState != 123) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    // In state 123 the current seat marks hasChanged, state 123 is dropped and one
                    // card is drawn through sendIntList.
                    JumpTargetBase jumpTargetBase = new JumpTargetBase(ordinal.data, ordinal.offset);
                    if (!isSeat(jumpTargetBase.typeId)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[jumpTargetBase.typeId];
                    if (currentSlot.kind == slotObjOne.kind) {
                        slotObjOne.state.hasChanged = true;
                        MessageThread.broadcastData(ordinal);
                        actionQueue.popToState(123);
                        int[] amount = readInts(1);
                        sendIntList(amount);
                    } else {
                        MessageThread.sendTo(this, jumpTargetBase.typeId);
                    }
                }
                break;
            }
            case 28: {
                int currentState = actionQueue.peekState();
                if (currentState != 123) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    emitJumpForward();
                }
                break;
            }
            case 29: {
                int currentState = actionQueue.peekState();
                if (currentState != 118) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    // In state 118 the current seat takes card payload1[j] from seat payload0[j]
                    // for each j. Every seat is checked, and payload1 must be at least as long as
                    // payload0, before anything moves.
                    NopRule nopRule = new NopRule(ordinal.data, ordinal.offset);
                    boolean seatsInRange = isSeat(nopRule.value0) && nopRule.payload1.length >= nopRule.payload0.length;
                    for (int k = 0; seatsInRange && k < nopRule.payload0.length; k++) {
                        seatsInRange = isSeat(nopRule.payload0[k]);
                    }
                    if (!seatsInRange) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObjOne = slots[nopRule.value0];
                    if (currentSlot.kind == slotObjOne.kind) {
                        int j = 0;
                        while (j < nopRule.payload0.length) {
                            byte seat = nopRule.payload0[j];
                            int value = nopRule.payload1[j];
                            Side slotObj = slots[seat];
                            slotObj.removeFlag(value);
                            slotObjOne.onIndexChanged(value);
                            j++;
                        }
                        annotator.record(nopRule);
                        MessageThread.broadcastData(ordinal);
                        actionQueue.popToState(118);
                        handleTurnState();
                    } else {
                        MessageThread.sendTo(this, nopRule.value0);
                    }
                }
                break;
            }
            case 30: {
                int currentState = actionQueue.peekState();
                if (currentState != 118) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    emitJumpBack();
                }
                break;
            }
            case 31: {
                int currentState = actionQueue.peekState();
                if (currentState != 106) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    // The seat's answer fills the popped IndexedStore before it runs; type 32 runs
                    // it with state 2 instead, as emitCallSite does on timeout.
                    IndexedStore indexedStore = (IndexedStore) actionQueue.popToState(106);
                    indexedStore.readFrom(ordinal.data, ordinal.offset);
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
                    indexedStore.state = 2;
                    indexedStore.executeIndexed(this, ordinal);
                }
                break;
            }
            case 33: {
                int currentState = actionQueue.peekState();
                if (currentState != 57) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    // Answer in state 57 that fills the CallOp on top; type 34 runs it unfilled.
                    CallOp callOp = (CallOp)actionQueue.topCard();
                    callOp.readFrom(ordinal.data, ordinal.offset);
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
                // A response card: its seat must be the one the top card waits on
                // (BranchPeephole.code in 15, IterRule.value1 in 29, LoopOp.target in 102) and
                // must still hold the card, which removeFlag reports.
                ConstBranchOp constBranchOp = new ConstBranchOp(ordinal.data, ordinal.offset);
                if (!isSeat(constBranchOp.tag)) {
                    MessageThread.sendToNamed(this, target);
                    break;
                }
                Side slotObjOne = slots[constBranchOp.tag];
                boolean consumed = false;
                switch (actionQueue.peekState()) {
                    case 15: {
                        BranchPeephole actionEvent = (BranchPeephole)actionQueue.peekCard();
                        if (constBranchOp.tag != actionEvent.code) {
                            MessageThread.sendTo(this, constBranchOp.tag);
                        } else if (slotObjOne.removeFlag(constBranchOp.value)) {
                            bitReader.cancelRelease(constBranchOp.value);
                            MessageThread.broadcastData(ordinal);
                            actionEvent.handleResponse(this, constBranchOp.code2);
                            consumed = true;
                        } else {
                            MessageThread.sendTo(this, constBranchOp.tag);
                        }
                        break;
                    }
                    case 29: {
                        IterRule iterRule = (IterRule)actionQueue.peekCard();
                        if (constBranchOp.tag != iterRule.value1) {
                            MessageThread.sendTo(this, constBranchOp.tag);
                        } else if (slotObjOne.removeFlag(constBranchOp.value)) {
                            bitReader.cancelRelease(constBranchOp.value);
                            MessageThread.broadcastData(ordinal);
                            iterRule.applyIterByte(this, constBranchOp.code2);
                            consumed = true;
                        } else {
                            MessageThread.sendTo(this, constBranchOp.tag);
                        }
                        break;
                    }
                    case 102: {
                        LoopOp loopOp = (LoopOp)actionQueue.peekCard();
                        if (constBranchOp.tag != loopOp.target) {
                            MessageThread.sendTo(this, constBranchOp.tag);
                        } else if (slotObjOne.removeFlag(constBranchOp.value)) {
                            bitReader.cancelRelease(constBranchOp.value);
                            MessageThread.broadcastData(ordinal);
                            loopOp.mode = 2;
                            loopOp.emitExit(this);
                            consumed = true;
                        } else {
                            MessageThread.sendTo(this, constBranchOp.tag);
                        }
                        break;
                    }
                    default: {
                        MessageThread.sendTo(this, constBranchOp.tag);
                        break;
                    }
                }
                // After a consumed response with code2 0, a seat with accuracyBonus draws one
                // card, announced as type 0xb2.
                if (consumed && constBranchOp.code2 == 0 && slotObjOne.state.accuracyBonus > 0) {
                    byte seat = constBranchOp.tag;
                    BaseRule baseRule = new BaseRule(seat);
                    int drawn = readInt();
                    baseRule.value1 = drawn;
                    Packet wrapper_pkt = new Packet(0xb2,
                            baseOffset, baseRule.toBytes());
                    MessageThread.broadcastData(wrapper_pkt);
                    Side side2 = slots[baseRule.value0];
                    side2.onIndexChanged(baseRule.value1);
                }
                break;
            }
            case 36: {
                int currentState = actionQueue.peekState();
                // BranchRule plays are taken in state 4 or 12 alike.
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
                    // Decline in state 15 from the BranchPeephole's seat: state 2 and
                    // stageTargetReaction, as the timeout does.
                    byte opOne = ordinal.data[ordinal.offset++];
                    BranchPeephole response = (BranchPeephole) actionQueue.peekCard();
                    if (response.code == opOne) {
                        MessageThread.broadcastData(ordinal);
                        response.state = 2;
                        response.stageTargetReaction(this);
                    } else {
                        MessageThread.sendToNamed(this, target);
                    }
                }
                break;
            }
            case 38: {
                int currentState = actionQueue.peekState();
                // Answer in state 55: popped, filled and released; type 40 releases it unfilled,
                // as sendTrade does on timeout.
                if (currentState != 55) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    RegisterRelease registerRelease = (RegisterRelease) actionQueue.popToState(55);
                    registerRelease.read(ordinal.data, ordinal.offset);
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
                // Answer in state 63: popped, filled and cast; type 43 casts it unfilled, as
                // sendCancel does on timeout.
                if (currentState != 63) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    InspectOp inspectOp = (InspectOp) actionQueue.popToState(63);
                    inspectOp.readFrom(ordinal.data, ordinal.offset);
                    inspectOp.emitCast(this);
                }
                break;
            }
            case 43: {
                int currentState = actionQueue.peekState();
                if (currentState != 63) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    InspectOp inspectOp = (InspectOp) actionQueue.popToState(63);
                    inspectOp.emitCast(this);
                }
                break;
            }
            case 45: {
                int currentState = actionQueue.peekState();
                // Yes (45) and no (46) in state 105: the LoadOp is popped and runs on the state
                // beneath with true or false.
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
                // Answer (50) or no (51) in state 110: the DispatchOp is popped and run on the
                // state beneath; 50 fills it from the packet first.
                if (currentState != 110) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    MessageThread.broadcastData(ordinal);
                    DispatchOp dispatchOp = (DispatchOp) actionQueue.popToState(110);
                    dispatchOp.readFrom(ordinal.data, ordinal.offset);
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
                // Default answer in state 12 from InvokeOp.first, the same shape sendAcknowledge
                // builds.
                if (currentState != 12) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    byte opOne = ordinal.data[ordinal.offset];
                    InvokeOp invokeK = (InvokeOp) actionQueue.peekCard();
                    if (opOne == invokeK.first) {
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
                    // Play from the current seat in state 4: card offset must be a card and, when
                    // there are targets, code a seat. With no targets finishChain runs; otherwise
                    // responders get code 4, and if none can, code's pending flag is cleared
                    // before dispatch.
                    if (!isCard(chain.offset) || (chain.primary.length > 0 && !isSeat(chain.code))) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    if (currentSlot.kind == chain.tag) {
                        sendDiscard(chain.tag);
                        actionQueue.pushStateCard(32, chain);
                        slots[chain.tag].removeFlag(chain.offset);
                        bitReader.cancelRelease(chain.offset);
                        MessageThread.broadcastData(ordinal);
                        if (chain.primary.length <= 0) {
                            chain.finishChain(this);
                        } else {
                            int[] ints = {chain.offset};
                            boolean awaitingResponse = sendLoadDispatch(chain.tag, chain.code, (byte) 4, ints);
                            if (!awaitingResponse) {
                                Side slotObj = this.slots[chain.code];
                                slotObj.state.pending = false;
                                chain.dispatch(this);
                            }
                        }
                    } else {
                        MessageThread.sendTo(this, chain.tag);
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
                // Answer in state 62: the StoreSlotOp is popped, filled and stored; onTick stores
                // it unfilled.
                int currentState = actionQueue.peekState();
                if (currentState != 62) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    StoreSlotOp storeSlotOp = (StoreSlotOp) actionQueue.popToState(62);
                    storeSlotOp.readFrom(ordinal.data, ordinal.offset);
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
                    // While rage is 0 or less the current seat swaps cards firstList for as many
                    // new ones, announced as type 106 with both lists; rage then rises.
                    ArrayConstant cn = new ArrayConstant(ordinal.data, ordinal.offset);
                    if (!isSeat(cn.kind)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side mslotCn = slots[cn.kind];
                    if (currentSlot.kind != mslotCn.kind) {
                        MessageThread.sendTo(this, cn.kind);
                    } else if (mslotCn.state.rage > 0) {
                        MessageThread.sendTo(this, cn.kind);
                    } else {
                        applyIndexFlags(mslotCn, cn.firstList);
                        int[] ints = readInts(cn.firstList.length);
                        cn.secondList = ints;
                        mslotCn.applyIndices(ints);
                        mslotCn.state.rage++;
                        Packet wrapper_pkt = new Packet(106,
                                baseOffset, cn.toBytes());
                        MessageThread.broadcastData(wrapper_pkt);
                        handleTurnState();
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
                    // Yes in state 113: the ValueOp turns active, goes on state 114, draws one
                    // card as limit and sets mode 1 or 2 by Base.isNotOfType. A seat found with
                    // kind 5 may respond through broadcastMove; otherwise emitLoad runs.
                    ValueOp valueOp = (ValueOp) actionQueue.topCard();
                    valueOp.active = true;
                    Side slotObj = slots[valueOp.kind];
                    actionQueue.pushStateCard(114, valueOp);
                    int drawn = readInt();
                    valueOp.limit = drawn;
                    boolean owned = Base.isNotOfType(valueOp.limit, slotObj);
                    if (owned) {
                        valueOp.mode = 1;
                    } else {
                        valueOp.mode = 2;
                    }
                    Packet wrapper_pkt = new Packet(0x79,
                            baseOffset, valueOp.toBytes());
                    MessageThread.broadcastData(wrapper_pkt);
                    byte mSlot = Base.findTargetIndex(valueOp.kind, -1, 5, slots);
                    if (mSlot >= 0) {
                        actionQueue.pushStateCard(114, valueOp);
                        broadcastMove(mSlot, valueOp.kind, valueOp.limit, (byte) 5, (byte) -1);
                    } else {
                        valueOp.emitLoad(this);
                    }
                    annotator.record(valueOp);
                }
                break;
            }
            case 122: {
                int currentState = actionQueue.peekState();
                if (currentState != 113) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    // No in state 113: echoed, active cleared, and resumed with the state on top.
                    MessageThread.broadcastData(ordinal);
                    ValueOp valueOp = (ValueOp) actionQueue.topCard();
                    valueOp.active = false;
                    int phase = actionQueue.peekState();
                    ValueOp.resumeFromState(this, phase);
                    annotator.record(valueOp);
                }
                break;
            }
            case 123: {
                int currentState = actionQueue.peekState();
                if (currentState != 114) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    // In state 114 seat group discards values and the ValueOp moves on; type 124
                    // passes, as sendPass does on timeout.
                    ValueOp valueOp = (ValueOp) actionQueue.peekCard();
                    valueOp.readFrom(ordinal.data, ordinal.offset);
                    if (!isSeat(valueOp.group)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side slotObj = slots[valueOp.group];
                    slotObj.removeFlags(valueOp.values);
                    bitReader.releaseAll(valueOp.values);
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
                // Sets a seat active (opTwo 1) or inactive (any other value); no state is checked.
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
                    // Ends state 139 by choosing: the current seat draws one card per living seat,
                    // at most 5, announced as type 140, then gives cards back in state 140 (type
                    // 142), or at once through emitRetainValue when locked.
                    actionQueue.popToState(139);
                    ReturnOp ReturnOp = new ReturnOp(this.currentSlot.kind);
                    int bVal = BattleAi.countAlive(this.slots);
                    if (bVal > 5) bVal = 5;
                    ReturnOp.first = readInts(bVal);
                    Packet wrapper_pkt = new Packet(140,
                            baseOffset, ReturnOp.toBytes());
                    MessageThread.broadcastData(wrapper_pkt);
                    actionQueue.pushStateCard(140, ReturnOp);
                    if (this.currentSlot.isLocked) {
                        emitRetainValue();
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
                    emitEndOfLoop();
                }
                break;
            }
            case 142: {
                int currentState = actionQueue.peekState();
                if (currentState != 140) {
                    MessageThread.sendToNamed(this, target);
                } else {
                    // Answer in state 140: cards first and second become available again, and the
                    // turn continues.
                    ReturnOp ReturnOp = (ReturnOp)actionQueue.topCard();
                    ReturnOp.readFrom(ordinal.data, ordinal.offset);
                    MessageThread.broadcastData(ordinal);
                    bitReader.makeAvailable(ReturnOp.first);
                    bitReader.makeAvailable(ReturnOp.second);
                    endAction(true);
                }
                break;
            }
            case 143: {
                int currentState = actionQueue.peekState();
                if (currentState != 4) {
                    // CompareOp plays are taken in state 4 or 12.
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
                    // Places card duration from the current seat into seat mode's slotG, only
                    // while it is empty.
                    if (!isSeat(bonusOp.kind) || !isSeat(bonusOp.mode) || !isCard(bonusOp.duration)) {
                        MessageThread.sendToNamed(this, target);
                        break;
                    }
                    Side side2 = slots[bonusOp.kind];
                    Side side1 = slots[bonusOp.mode];
                    if (currentSlot.kind == side2.kind && side1.slotG == null) {
                        side2.removeFlag(bonusOp.duration);
                        side1.slotG = GameState.cards[bonusOp.duration];
                        side1.slotGIndex = bonusOp.duration;
                        MessageThread.broadcastData(ordinal);
                        annotator.record(bonusOp);
                        handleTurnState();
                    } else {
                        MessageThread.sendTo(this, bonusOp.kind);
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
                    // Scores the seats with opOne, then broadcasts opOne followed by the seat list
                    // and stops the timer, even when building the list fails.
                    byte opOne = ordinal.data[ordinal.offset++];
                    BattleAi.applyAiScores(1, opOne, this.slots, false);
                    byte[] sv = collectSlots();
                    byte[] messageData = new byte[sv.length + 1];
                    messageData[0] = opOne;
                    System.arraycopy(sv, 0, messageData, 1, sv.length);
                    Packet statePacket = new Packet(
                            154, baseOffset, messageData);
                    MessageThread.broadcastData(statePacket);
                } catch (Exception dbgL) {
                    dbgL.printStackTrace();
                }
                stopTimer();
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
                // Answer in state 195; in any other state it is dropped without a reply.
                if (currentState == 195) {
                    RegisterStore registerStore = (RegisterStore) actionQueue.peekCard();
                    registerStore.readFrom(ordinal.data, ordinal.offset);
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
                    // Answer (218) or no (219) in state 219: popped and dispatched; 218 fills the
                    // card from the packet first.
                    ReturnOp3 ReturnOp3 = ((ReturnOp3) actionQueue.popToState(219));
                    ReturnOp3.readFrom(ordinal.data, ordinal.offset);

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

    /**
     * Checks against the current card table, which emitMethodBody may rebuild.
     */
    private static boolean isCard(int id) {
        return id >= 0 && id < GameState.cards.length;
    }

    /**
     * Synchronized, so packets from different peers are handled one at a time. Any throwable is
     * printed and swallowed, so a bad packet does not stop later ones.
     */
    public final synchronized void dispatchPacket(String source, ByteArrayPacket packet) {
        try {
            // Lobby packet types: 1 join, 8 leave, 10 visibility, 13 seating and round start, 19
            // wraps a game packet, 22 replaces a card's info, 24 sets a card's fixed role. Other
            // types are ignored.
            switch (packet.type) {
                case 1:
                    this.writeFrames(packet);
                    return;
                case 8:
                    this.removeParticipant(packet);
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
                    // Builds one Side per listed card, indexed by list position for now; computer
                    // cards (active false) get setActive(true).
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
                            if (cur.node.key < min.node.key) {
                                sides[i] = cur;
                                sides[j] = min;
                                min = cur;
                            }
                        }
                    }
                    for (int i = 0; i < this.active.length; ++i)
                        this.active[i] = true;

                    // Seat order is shuffled only when the first byte is 1.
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
                        side.kind = si;
                        this.slots[side.kind] = side;
                        this.outBuffer[side.kind] = side.node.key;
                        this.active[side.node.key - 1] = false;
                    }
                    // The slot assignment goes to members as type 14.
                    MessageThread.broadcastMessage(new ByteArrayPacket((byte) 14, idxArr));
                    this.baseOffset = 0;
                    this.depth = 0;

                    this.finished = false;
                    this.active2 = false;
                    for (int i = 0; i < this.slots.length; ++i) {
                        Side side = this.slots[i];
                        if (!side.node.active) {
                            ++this.depth;
                        }
                        side.reset();
                        // Every seat gets its computer player; only seats ticked by TickThread
                        // (computers, managed or departed players) ask it for answers.
                        side.selector = InstructionSelector.create(side);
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
                                case 2 -> GameState.rolesNoTraitor2;
                                case 3 -> GameState.rolesNoTraitor3;
                                default -> layout;
                            };
                            layoutData = layout;
                            break;
                        }
                        case 0: {
                            // Mode 0 builds a new layout for the seat count before shuffling, so
                            // the shuffle never reorders the shared GameState arrays.
                            layout = switch (seatCount) {
                                case 2 -> GameState.roles2;
                                case 3 -> GameState.roles3;
                                case 4 -> GameState.roles4;
                                case 5 -> GameState.roles5;
                                case 6 -> GameState.roles6;
                                case 7 -> GameState.roles7;
                                case 8 -> GameState.roles8;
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
                            layout = this.buildSeatLayout(GameState.rolesNoTraitor4, seatCount);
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
                        int parent = c.node.parent;
                        if (parent >= 0) {
                            c.ownerIndex = parent;
                        } else {
                            c.ownerIndex = layoutData[offset];
                            offset++;
                        }
                        if (c.ownerIndex == 0)
                            this.defaultSlot = (byte) i;
                    }
                    byte[] ovs = new byte[this.slots.length];
                    for (int i = 0; i < ovs.length; ++i) {
                        ovs[i] = (byte) this.slots[i].ownerIndex;
                    }
                    // Each seat's role goes out as type 5, indexed by slot.
                    MessageThread.broadcastData(new Packet(5, this.baseOffset, ovs));
                    this.clock.buildTable(this.seatFlags);
                    // The queue restarts from base state 7 each round, before any mode pushes its
                    // opening action.
                    this.actionQueue.clear();
                    this.actionQueue.pushState(7);
                    // Registering with TickThread lets onTick fire for this room.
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
                            if (s.isLocked) {
                                this.chooseRole(rs[0]);
                                break;
                            }
                            s.setState(8, roundState);
                            break;
                        }
                        case 2: {
                            var rank = GameState.ranking.relations.toArray();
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
                            this.sendIntList(GameState.ranking.relations.toArray());
                            break;
                        }
                        case 3:{
                            var sj = new JumpState();
                            sj.clear();
                            this.actionQueue.pushStateCard(8, sj);
                            this.chooseRole((byte) 36);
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
                            settings.init(cardOp.name);
                            // Three 1s, three 2s and eight 0s are shuffled, then shifted right by
                            // one, so targets has 15 entries and targets[0] is always 0.
                            int[] t = new int[]{1, 2, 1, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
                            GameUtils.shuffleInts(t);
                            cardOp.listA = new int[t.length + 1];
                            System.arraycopy(t, 0, cardOp.listA, 1, t.length);
                            cardOp.listA[0] = 0;
                            // listB is a shuffle of 0 to 7.
                            t = new int[8];
                            for (int i = 0; i < t.length; ++i) {
                                t[i] = i;
                            }
                            GameUtils.shuffleInts(t);
                            cardOp.listB = t;
                            cardOp.listC = new int[]{3, 6, 4, 7, 5, };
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
                            cardOp.listD = t;
                            // Settings must be configured before the 168 broadcast so the local
                            // copy matches what peers receive.
                            settings.configure(cardOp.listA, cardOp.listB, cardOp.listC, cardOp.listD);
                            MessageThread.broadcastData(new Packet(168, this.baseOffset, cardOp.toBytes()));
                            this.startTurnTimer((int) GameState.session.kind);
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
                    if (peerId.equals(b.node.address)) {
                        b.setActive(true);
                        b.isLocked = true;
                        break;
                    }
                }
            } else {
                GameState.mainMenu.stop();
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
                    this.removeParticipant(new ByteArrayPacket((byte) 8, new byte[]{key}));
            } else {
                GameState.mainMenu.stop();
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
        // Example: {12, 40} goes out as bytes 2, 12, 40.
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
                if (arr[i].seat < 0 || arr[i].seat == localIdx || localIdx < 0)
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
        // Only when target holds at least one card: state 264 is pushed, and seat p answers, or
        // emitWide answers at once when locked.
        if (this.slots[targetIdx].linkSet.size > 0) {
            slotC = true;
            SwitchJump jumpt = new SwitchJump(p, targetIdx, d);
            this.actionQueue.pushStateCard(264, jumpt);
            Side player = this.slots[p];
            if (player.isLocked) {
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
        // Responders are the seats Base.getFlaggedIndices finds for p. l is the play code each
        // caller passes: 1 from 71, 2 from 69, 3 from 59, 4 from 54, 5 from 67, 6 from 73, 7 from
        // 74, 8 from 76, 10 to 12 from processCurrentSlot, 13 from 146, 14 from 150.
        byte[] slotBTargets = Base.getFlaggedIndices(p, this.slots);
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
        // Needs flag 59 on seat p and cards in its hand; then state 232 waits for p, or emitThrow
        // answers at once when locked.
        boolean slotC = source.hasFlagMatching(59, false) && source.linkSet.size > 0;
        if (slotC) {
            CallRule game = new CallRule(p, targetIdx, d, kind, extra, arr);
            this.actionQueue.pushStateCard(232, game);
            if (source.isLocked) {
                this.emitThrow();
            } else {
                source.setState(232, game);
            }
        }
        return slotC;
    }

    public final boolean sendFusedJump(byte p, byte targetIdx, int[] arr, byte mode, int limit, byte flag) {
        boolean slotC = false;
        // A limit of zero or less leaves the target untouched. Otherwise isHidden is always
        // cleared, while isMarked is cleared only when the target was marked or hidden.
        if (limit > 0) {
            // The team indices come from BattleAi for the target; when it finds none, only the
            // flags change.
            Side source = this.slots[targetIdx];
            if (source.isMarked || source.isHidden) {
                byte[] targets = BattleAi.getTeamIndices(targetIdx, this.slots);
                source.isMarked = false;
                if (targets != null) {
                    // The first team index becomes the primary target, and the whole list travels
                    // with the action.
                    FusedJump fuse = new FusedJump(p, targets[0], arr, (byte) targets.length, targets);
                    fuse.flagA = limit;
                    fuse.flagB = mode;
                    fuse.trailer = flag;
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
            if (!player.isLocked) {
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
        if (slotB == null || slotB.kind == player.kind || slotB.kind == this.currentSlot.kind) {
            player.allFlagged(activeIndices);
            this.bitReader.cancelReleaseAll(activeIndices);
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < activeIndices.length; ++i) {
            int idx = activeIndices[i];
            // Each index goes to the flag-76 unit only if the matching slot on that unit is still
            // empty; otherwise its pending release is cancelled.
            if (player.isOwnedAt(idx) && slotB.slotD == null) {
                slotB.onIndexChanged(idx);
                changed = true;
            } else if (player.hasBindingAt(idx) && slotB.slotC == null) {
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
        // It is the health the seat has lost: scriptOffset is a seat's most health, depth its
        // health now.
        int d = Base.calcStatBonus(player.scriptOffset - player.depth, this.mode);
        ReturnOp3 msg = new ReturnOp3(p, d);
        this.actionQueue.pushStateCard(219, msg);
        if (player.isLocked) {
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
        // Pushes state 110 for seat p to answer 50 or 51; a locked seat answers no at once through
        // emitNewArray.
        DispatchOp msg = new DispatchOp(p, value);
        this.actionQueue.pushStateCard(110, msg);
        Side player = this.slots[p];
        if (player.isLocked) {
            this.emitNewArray();
        } else {
            player.setState(110, msg);
        }
    }

    public final void sendCallOp(Side p) {
        // Pushes state 179 for seat p; a locked seat's answer is emitNopPadding.
        CallOp2 msg = new CallOp2(p.kind);
        this.actionQueue.pushStateCard(179, msg);
        if (p.isLocked) {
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
            byte p = this.currentSlot.kind;
            byte partnerIdx = Base.findNextAliveIndex(this.currentSlot, this.slots);
            byte targetIdx = partnerIdx;
            Side b = this.slots[targetIdx];
            // If the partner cannot take the link, the target moves on to the partner's own
            // partner.
            if (!Base.isValidMoveTarget(b, b, this.currentSlot.slotBIndex)) {
                targetIdx = Base.findNextAliveIndex(b, this.slots);
            }
            int v = this.currentSlot.slotBIndex;
            // State 42 holds the IncrementOp; responders get code 11 before begin runs.
            IncrementOp hit = new IncrementOp(p, targetIdx, v);
            this.actionQueue.pushStateCard(42, hit);
            int[] arr = new int[]{hit.value2};
            // When no load dispatch is queued, the action runs locally instead.
            if (!this.sendLoadDispatch(hit.tag, hit.tag, (byte) 11, arr)) {
                hit.begin(this);
            }
        } else if (this.currentSlot.slotA != null) {
            byte p = this.currentSlot.kind;
            int v = this.currentSlot.slotAIndex;
            // slotA: state 41 holds the ArrayOp, responders get code 10, and toggle is the
            // fallback.
            ArrayOp mode = new ArrayOp(p, v);
            this.actionQueue.pushStateCard(41, mode);
            int[] arr = new int[]{mode.value};
            if (!this.sendLoadDispatch(mode.typeId, mode.typeId, (byte) 10, arr)) {
                mode.toggle(this);
            }
        } else if (this.currentSlot.slotG != null) {
            byte p = this.currentSlot.kind;
            int v = this.currentSlot.slotGIndex;
            // slotG: state 143 holds the StoreJump2, responders get code 12, and executeStore is
            // the fallback.
            StoreJump2 msg = new StoreJump2(p, v);
            this.actionQueue.pushStateCard(143, msg);
            int[] arr = new int[]{msg.base};
            if (!this.sendLoadDispatch(msg.kind, msg.kind, (byte) 12, arr)) {
                msg.executeStore(this);
            }
        } else if (this.currentSlot.state.isPaused) {
            // The paused draw step replaces state 2 with 3 above state 1.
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
                    if (!a.isDisabled && a.linkSet.size > 0 && a.kind != source.kind) {
                        hasTarget = true;
                        break;
                    }
                }
                if (hasTarget) {
                    this.actionQueue.pushState(118);
                    if (this.currentSlot.isLocked) {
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
                if (this.currentSlot.isLocked) {
                    this.emitJumpForward();
                } else {
                    this.currentSlot.setState(123, null);
                }
                return;
            }
            if (this.currentSlot.hasFlagMatching(69, false)) {
                BattleUnit unit = this.currentSlot;
                // The return call is only offered to a wounded unit.
                if (unit.depth < unit.scriptOffset) {
                    byte p = this.currentSlot.kind;
                    ReturnCall msg = new ReturnCall(p);
                    this.actionQueue.pushStateCard(259, msg);
                    if (this.currentSlot.isLocked) {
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
        boolean check = slot.slotE == null && slot.hasFlagMatching(77, false);
        int choice = check ? 2 : 1;
        ValueBranch instr = new ValueBranch(slotIdx, (byte) choice);
        this.actionQueue.pushStateCard(137, instr);
        // A busy slot gets the queued instruction through emitInvokeInterface instead of having
        // its state set directly.
        if (slot.isLocked) {
            this.emitInvokeInterface();
        } else {
            slot.setState(137, instr);
        }
    }

    public final void sendSlotPair(byte src, byte tgt) {
        // Pushes state 113 for seat src to answer yes (121) or no (122); a locked seat answers no
        // through emitDupStore.
        ValueOp instr = new ValueOp(src, tgt);
        this.actionQueue.pushStateCard(113, instr);
        Side s = this.slots[src];
        if (s.isLocked) {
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
                if (!this.slots[targetIdx].node.active || this.slots[targetIdx].isAlive) {
                    // a computer seat, or a person's seat the computer plays (auto play)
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
        // Shows the found address on the room screen.
        Container container = GameView.getInstance().getCurrentScreen();
        if (container != null && container instanceof RoomScreen) {
            ((RoomScreen) container).showLocalIp(s);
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
        if (side.script.generalId == 36 && !side.state.hasCharge && side.depth <= 4) {
            side.state.armed = false;
            side.state.spent = false;
            side.state.marked = false;
            side.depth = 4;
            side.scriptOffset = 4;
            side.state.hasCharge = true;
            int[] bits = side.takeFlags();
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
                this.slots[i].isStale = false;
            }
            // On success every stale flag is cleared and the action queue restarts from state 7
            // under the default seat.
            this.actionQueue.clear();
            this.actionQueue.pushState(7);
            this.startTurn(this.defaultSlot);
        }
        return ok;
    }

    public final void addComputerPlayer() throws UnsupportedEncodingException {
        // A computer joins through writeFrames like a remote player, with a fresh CardInfo
        // serialized as the message; a full room shows a message instead.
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
        // Needs canAct(9); the seat drawing is IndexedByteOp.typeId, and the draw goes out as type
        // 105.
        if (s.canAct(9, false)) {
            IndexedByteOp instr = new IndexedByteOp(src);
            Side target = this.slots[instr.typeId];
            instr.index = this.readInt();
            target.onIndexChanged(instr.index);
            MessageThread.broadcastData(new Packet(105, this.baseOffset, instr.toBytes()));
        }
    }

    public final boolean tryPairSlots(byte src, byte tgt) {
        boolean result = false;
        Side a = this.slots[src];
        Side b = this.slots[tgt];
        // Pairing needs two distinct, non-eliminated slots that both have queued entries.
        if (!a.isDisabled && !b.isDisabled && src != tgt && a.linkSet.size > 0 && b.linkSet.size > 0) {
            result = true;
            vm.ops.BranchOp instr = new vm.ops.BranchOp(src, tgt);
            this.actionQueue.pushStateCard(237, instr);
            if (a.isLocked) {
                BranchOp.applyOp(this, new Packet(249, this.baseOffset, 3));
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
        for (int i = this.computers.cards.size() - 1; i >= 0; --i) {
            CardInfo ci = this.computers.get(i);
            if (ci != null && !ci.active) {
                byte key = ci.key;
                // This uses the same packet type 8 as addComputerPlayer, but its payload is only
                // the one-byte key.
                ByteArrayPacket out = new ByteArrayPacket((byte) 8, new byte[]{key});
                this.removeParticipant(out);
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
            Side target = this.slots[out.kind];
            // The recruit value is read and broadcast only while the target's queue is empty.
            if (target.linkSet.size <= 0) {
                out.count2 = this.readInt();
                target.onIndexChanged(out.count2);
                MessageThread.broadcastData(new Packet(116, this.baseOffset, out.toBytes()));
            }
        }
    }

    public final void sendStartGame() {
        // Mode 0 scores the seats and mode 3 assigns priorities before the seat list goes out as
        // type 1.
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
        this.stopTimer();
    }

    public final void sendSubmitChoice(byte slotIdx) {
        // Needs canAct(5); type 224 goes out only when the target seat has no cards, and no state
        // is pushed.
        Side from = this.slots[slotIdx];
        if (from.canAct(5, false)) {
            ThrowOp instr = new ThrowOp(slotIdx);
            Side to = this.slots[instr.typeId];
            if (to.linkSet.size <= 0) {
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
        // Needs canAct(23); two cards are drawn for value0 and announced as type 117.
        Side slot = this.slots[slotIdx];
        if (slot.canAct(23, false)) {
            HoldRule instr = new HoldRule(slotIdx);
            Side dest = this.slots[instr.value0];
            instr.payload = this.readInts(2);
            dest.applyIndices(instr.payload);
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
            this.slots[i].stateSetTime += dur;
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
            // canAct(4): state 139 offers a choice, answered by 140 or 141, or at once through
            // emitEndOfLoop for a locked seat.
            this.actionQueue.pushState(139);
            if (this.currentSlot.isLocked) {
                this.emitEndOfLoop();
            } else {
                this.currentSlot.setState(139, null);
            }
        } else if (slot.canAct(48, false)) {
            if (slot.depth < slot.scriptOffset) {
                // The wait count is bounded by the remaining room. With limit 4 and count 1,
                // maxVal is 3.
                int maxVal = this.currentSlot.scriptOffset - this.currentSlot.depth;
                int val = BattleAi.calcStatBonusCapped(maxVal, this.mode);
                RegisterStore instr = new RegisterStore(this.currentSlot.kind, val);
                this.actionQueue.pushStateCard(194, instr);
                if (this.currentSlot.isLocked) {
                    this.emitTailJump();
                } else {
                    this.currentSlot.setState(194, instr);
                }
            } else {
                this.endAction(result);
            }
        } else if (slot.canAct(56, false)) {
            boolean check = slot.linkSet.size > 0 && slot.hasTargetLink();
            if (check) {
                this.checkCalls(slot);
            } else {
                this.endAction(result);
            }
        } else if (slot.canAct(66, false)) {
            // Assist is offered only while the queue is non-empty and shorter than count, and only
            // if at least one ally can still act.
            boolean check = slot.linkSet.size > 0 && slot.linkSet.size < slot.depth;
            if (check) {
                BattleUnit[] items = BattleAi.getAlliesWithActions(slot, this.slots);
                check = items != null && items.length > 0;
            }
            if (check) {
                RegisterCopy instr = new RegisterCopy(slot.kind);
                // The flag is cleared before queueing, so the same slot is not offered assist
                // again.
                slot.state.pending = false;
                this.actionQueue.pushStateCard(251, instr);
                if (slot.isLocked) {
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
            if (!slot.state.isLocked) {
                if (slot.linkSet.size > slot.depth) {
                    slot.state.isLocked = true;
                    --slot.scriptOffset;
                    if (slot.depth >= slot.scriptOffset) {
                        slot.depth = slot.scriptOffset;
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
            this.actionQueue.pop();
            this.actionQueue.pushState(4);
        }
        if (this.currentSlot.state.isActive) {
            if (this.currentSlot.isLocked) {
                this.sendPing();
            } else {
                this.currentSlot.setState(4, null);
            }
        } else {
            if (this.actionQueue.peekState() != 5) {
                // Anything above state 4 is discarded before SimpleCall is pushed, and this
                // happens only if state 5 is not already on top.
                this.actionQueue.popToState(4);
                IincOp instr = new IincOp(this.currentSlot.kind);
                this.actionQueue.pushStateCard(5, instr);
            }
            int threshold = BattleAi.calcThreatLevel(this.currentSlot, this.slots, this.mode);
            // When the threat level reaches the queue size, the turn advances directly without
            // prompting.
            if (threshold >= this.currentSlot.linkSet.size) {
                this.advanceTurn();
            } else if (this.currentSlot.isLocked) {
                this.discardExcess(15);
            } else {
                this.currentSlot.setState(5, null);
            }
        }
    }

    public final void sendAcknowledge() {
        // Default answer in state 12: a type 52 carrying InvokeOp.first.
        InvokeOp instr = (InvokeOp) this.actionQueue.peekCard();
        Packet out = new Packet(52, this.baseOffset, 4);
        byte[] buf = out.data;
        // The offset is post-incremented, so the target byte goes in the first free position and
        // the op's own writer continues after it.
        int offset = out.offset++;
        buf[offset] = instr.first;
        instr.emitSplitTagged(this, out);
    }

    public final void requestInput() {
        // State 134 is pushed only if not already on top; the seat answers with 25 or 26, or
        // sendHold answers at once when locked.
        if (this.actionQueue.peekState() != 134) {
            this.actionQueue.pushState(134);
        }
        if (this.currentSlot.isLocked) {
            this.sendHold();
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
        instr.stageFollowUp(this);
    }

    public final void sendTrade() {
        Packet out = new Packet(40, this.baseOffset, 3);
        MessageThread.broadcastData(out);
        // The packet is broadcast before the stack is unwound, and popToState returns the card for
        // state 55.
        RegisterRelease instr = (RegisterRelease) this.actionQueue.popToState(55);
        instr.releaseRegister(this);
    }

    /**
     * Timeout of state 63: announces type 43 and casts the popped InspectOp unfilled.
     */
    public final void sendCancel() {
        Packet out = new Packet(43, this.baseOffset, 3);
        MessageThread.broadcastData(out);
        InspectOp instr = (InspectOp) this.actionQueue.popToState(63);
        instr.emitCast(this);
    }

    /**
     * Timeout of state 114: passes with an empty type 124.
     */
    public final void sendPass() {
        Packet out = new Packet(124, this.baseOffset, 3);
        ValueOp instr = (ValueOp) this.actionQueue.peekCard();
        instr.emitLoadTagged(this, out);
    }

    public final void sendRandomTarget() {
        // Timeout of state 25: a random reachable entry of seat code's nodes becomes max and goes
        // out as type 70.
        MoveOp instr = (MoveOp) this.actionQueue.popToState(25);
        Side src = this.slots[instr.code];
        game.card.CardInfo[] targets = src.buildNodes(false, true, true, false);
        // Random.nextInt throws when its bound is 0, so at least one reachable entry must exist.
        int idx = GameUtils.random.nextInt(targets.length);
        game.card.CardInfo chosen = targets[idx];
        instr.max = chosen.value;
        Packet out = new Packet(70, this.baseOffset, instr.toBytes());
        MessageThread.broadcastData(out);
        instr.apply(this);
    }

    public final void sendRandomAttack() {
        // Timeout of state 21: the same pick from seat sub, stored as origin and sent as type 72.
        SwitchOp instr = (SwitchOp) this.actionQueue.popToState(21);
        Side src = this.slots[instr.sub];
        game.card.CardInfo[] targets = src.buildNodes(false, true, true, false);
        // Same precondition as sendRandomTarget: targets must not be empty.
        int idx = GameUtils.random.nextInt(targets.length);
        game.card.CardInfo chosen = targets[idx];
        instr.origin = chosen.value;
        Packet out = new Packet(72, this.baseOffset, instr.toBytes());
        MessageThread.broadcastData(out);
        instr.resume(this);
    }

    public final void sendSlotUpdate() {
        // Timeout of state 38: takes the first untaken drawn card for seat value2.
        ArrayLoopRule instr = (ArrayLoopRule) this.actionQueue.peekCard();
        Packet out = new Packet(75, this.baseOffset, 5);
        byte[] buf = out.data;
        int offset = out.offset++;
        buf[offset] = instr.value2;
        // mark the first unused entry and send its value
        for (int i = 0; i < instr.payload2.length; ++i) {
            // If every entry is already used, the packet carries only the slot byte, yet sequence
            // still increases and the packet is still broadcast.
            if (instr.payload2[i] == 0) {
                instr.payload2[i] = 1;
                int idx = instr.payload0[i];
                byte[] buf2 = out.data;
                int offset2 = out.offset++;
                buf2[offset2] = (byte) idx;
                Side src = this.slots[instr.value2];
                src.onIndexChanged(idx);
                break;
            }
        }
        instr.value0 += 1;
        MessageThread.broadcastData(out);
        instr.nextArrayLoop(this);
    }

    public final void sendDiscard() {
        // Timeout of state 51: an empty type 79 goes to StoreOp2.attempt.
        Packet out = new Packet(79, this.baseOffset, 3);
        StoreOp2 instr = (StoreOp2) this.actionQueue.peekCard();
        instr.attempt(this, out);
    }

    public final void sendConfirm() {
        // Timeout of state 46: a type 81 carrying the seat the card waits on.
        InvokeOp2 instr = (InvokeOp2) this.actionQueue.peekCard();
        Packet out = new Packet(81, this.baseOffset, 4);
        byte[] buf = out.data;
        int offset = out.offset++;
        buf[offset] = instr.slot;
        instr.attempt(this, out);
    }

    public final void sendSkip() {
        // Timeout of state 102: a type 83 carrying the LoopOp's target.
        LoopOp instr = (LoopOp) this.actionQueue.peekCard();
        Packet out = new Packet(83, this.baseOffset, 4);
        byte[] buf = out.data;
        int offset = out.offset++;
        buf[offset] = instr.target;
        instr.emitNext(this, out, true);
    }

    public final void sendResponse() {
        // Timeout of state 72: a type 85 carrying BranchOp2.start.
        BranchOp2 instr = (BranchOp2) this.actionQueue.peekCard();
        Packet out = new Packet(85, this.baseOffset, 4);
        byte[] buf = out.data;
        int offset = out.offset++;
        buf[offset] = instr.start;
        instr.advance(this, out);
    }

    public final void sendSelect() {
        // Timeout of state 89: the card is popped and seat typeA's first card is chosen, so that
        // seat must hold one.
        CondJumpOp instr = (CondJumpOp) this.actionQueue.pop();
        Packet out = new Packet(114, this.baseOffset, 4);
        Side src = this.slots[instr.typeA];
        byte val = (byte) src.linkSet.get(0);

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

    /** The seat's own answer has arrived: whatever it was asked is no longer pending. */
    private void sendDiscard(byte seat) {
        this.slots[seat].clearPending();
    }

    /**
     * The skills at the start of the turn are done: the turn goes on with its judgement and draw
     * steps.
     */
    public final void endAction(boolean first) {
        this.processCurrentSlot(first);
    }

    /** Takes the played cards from the seat; true when the seat held all of them. */
    public final boolean checkSlot(Side side, int[] cards) {
        boolean held = side.allFlagged(cards);
        this.bitReader.releaseAll(cards);
        return held;
    }

    /** The seat plays cards from its hand; they go to the discard pile. */
    private void useCards(Side side, int[] cards) {
        side.removeFlags(cards);
        this.bitReader.releaseAll(cards);
    }

    /** The seat's weapon leaves play, before another one is equipped. */
    private void removeWeapon(byte seat) {
        // Only the card in slotF is released here; the caller then sets the new weapon.
        Side side = this.slots[seat];
        side.releaseItem(side.slotFIndex);
    }

    /** The roles of a match of count seats: the first count entries of the role table. */
    private byte[] buildSeatLayout(byte[] roles, int count) {
        // count must not exceed roles.length.
        byte[] layout = new byte[count];
        System.arraycopy(roles, 0, layout, 0, count);
        return layout;
    }

    /** Stage mode: the general of the given stage takes the opposing seat. */
    private void applyStage(int stage) {
        // Slot 1 is the opponent in stage mode, and its health starts full.
        Side enemy = this.slots[1];
        enemy.script = GameState.tactics[stage];
        enemy.depth = enemy.scriptOffset = enemy.script.maxHp;
    }

    // Names the 争霸 hub (MainMenu), CreateRoomScene and BattleResultScene use (appended by r2ui).
    /** resetRoom */
    public final void setMode(int mode) { resetRoom(mode); }
    /** resetRoom */
    public final void startRoom(int mode) { resetRoom(mode); }
    /** resetRoom */
    public final void setStage(int mode) { resetRoom(mode); }
    /** setSeatFlags */
    public final void setFlags(boolean[] flags) { setSeatFlags(flags); }
    /** startThread */
    public final void addListener(app.game.room.TickListener listener) { startThread(listener); }
    /** startThread */
    public final void setTickListener(app.game.room.TickListener listener) { startThread(listener); }
    /** Switches the room timer on or off (stopTimer leaves it off). */
    public final void setRunning(boolean running) { this.active2 = running; }
}
