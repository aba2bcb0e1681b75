package app.game.room;

import vm.ops.ValueOp;
import vm.ops.SwitchOp;
import vm.ops.CastOp;
import vm.ops.InvokeOp;
import vm.ops.LoopOp;
import vm.ops.BranchOp2;
import vm.ops.IndexOp;
import vm.ops.ConstOp;
import vm.ops.StoreOp2;
import vm.ops.InvokeOp2;
import vm.ops.TargetOp;
import vm.ops.RegisterRelease;
import vm.ops.BranchPeephole;
import vm.ops.MoveOp;
import vm.ops.ArrayLoopRule;
import vm.ops.PairOp;
import vm.ops.CountOp;
import vm.ops.SlotCall;
import vm.ops.ValueBranch;
import vm.ops.SimpleCall;
import vm.ops.CondJumpOp;

import app.game.GameState;
import app.codegen.Conflicts;
import app.slots.BattleUnit;
import app.slots.Settings;
import app.slots.BattleAi;
import app.slots.Options;
import app.slots.SlotAllocator;
import app.slots.SlotExhaustedException;
import app.state.StateStack;
import game.card.CardInfoUnit;

import com.rentenix.bluetooth.BluetoothListener;
import com.rentenix.bluetooth.ConnectorCallback;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import app.ui.TableController;

import app.util.TickListener;
import app.util.GameUtils;

import app.net.ByteArrayPacket;
import net.Packet;
import net.room.CardInfo;
import app.net.card.CardList;

import java.io.UnsupportedEncodingException;

public final class MethodRewriter implements BluetoothListener, ConnectorCallback, TickListener {
    public int pendingCount;
    public int computerCount = 0;
    public final Base clock = new Base();
    public final SlotAllocator bitReader = new SlotAllocator();
    public final StateStack actionQueue = new StateStack();
    public Side[] slots;
    public Side currentSlot;
    public final boolean[] seatFlags = new boolean[6];
    public final boolean[] active = new boolean[8];
    public final CardList computers = new CardList();
    public byte defaultSlot;
    public byte baseOffset;
    public MessageThread frameSink;
    public final Conflicts annotator = new Conflicts(this);
    public int mode;
    public Settings clock2;
    public int depth;
    public boolean finished;
    public boolean blocked;
    private long deadline;
    private long endTime;
    private boolean active2;
    private int boundRoomId;
    public Options liveness = new Options();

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
            this.actionQueue.pop();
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
        CondJumpOp instr = (CondJumpOp) this.actionQueue.pop();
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
