package app.game.room;

import app.codegen.Conflicts;
import app.game.GameState;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.slots.Options;
import app.slots.Settings;
import app.slots.SlotAllocator;
import app.net.ByteArrayPacket;
import app.net.Packet;
import app.net.card.CardInfo;
import app.net.card.CardList;
import app.state.StateStack;
import app.ui.BluetoothRoomScreen;
import app.ui.MessageToast;
import app.ui.NetworkMenuScene;
import app.util.GameUtils;
import app.util.TickListener;

import com.rentenix.bluetooth.BluetoothConnector;
import com.rentenix.bluetooth.BluetoothListener;
import com.rentenix.bluetooth.ConnectorCallback;
import com.rentenix.bluetooth.WifiController;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;

import game.card.Card;

import vm.ops.BlockEnter;
import vm.ops.BlockExit;
import vm.ops.BranchOp;
import vm.ops.BranchPeephole;
import vm.ops.CallChain;
import vm.ops.CompareJump2;
import vm.ops.CompareRule;
import vm.ops.ConditionalJump;
import vm.ops.FieldRule;
import vm.ops.GotoChain;
import vm.ops.IncRule;
import vm.ops.IndexedStore;
import vm.ops.InvokeOp;
import vm.ops.InvokeRewriter;
import vm.ops.IterRule;
import vm.ops.LoadDispatch;
import vm.ops.LoadLocalOp;
import vm.ops.LoadOp;
import vm.ops.LookupTable;
import vm.ops.LoopRule;
import vm.ops.OpcodeDispatch;
import vm.ops.RegisterCopy;
import vm.ops.RelJump;
import vm.ops.StoreJump;
import vm.ops.StoreOp;
import vm.ops.StoreSlotOp;
import vm.ops.SwitchDispatch;
import vm.ops.SwitchRule;
import vm.ops.ValueJump;

/**
 * Runs the room's action flow as a stack of numbered states, each with a card holding its pending
 * action. Actions for a local seat are resolved at once. Those for a remote seat are parked on
 * that seat with setState, and onTick resolves whatever state is still on top once the deadline
 * passes.
 */
public final class MethodRewriter implements BluetoothListener, ConnectorCallback, TickListener {
	public int pendingCount;
	public int activeCount;
	public Side[] slots;
	public Side currentSlot;
	public byte defaultSlot;
	public byte baseOffset;
	public MessageThread messageThread;
	public int mode;
	public Settings settings;
	public int depth;
	public boolean finished;
	public boolean blocked;
	private long deadline;
	private long endTime;
	private boolean active2;
	private int boundRoomId;
	public int computerCount = 0;
	public final SlotAllocator bitReader = new SlotAllocator();
	public final StateStack actionQueue = new StateStack();
	public final boolean[] seatFlags = new boolean[6];
	/**
	 * An entry is true while that seat is free. resetRoom frees all eight and addToRoom claims the
	 * lowest free one.
	 */
	public final boolean[] active = new boolean[8];
	public final CardList computers = new CardList();
	public final Conflicts annotator = new Conflicts(this);
	public Options options = new Options();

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
}
