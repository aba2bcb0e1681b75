package app.game.room;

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
import app.slots.BattleUnit;
import app.slots.Settings;
import app.slots.BattleAi;
import app.slots.SlotAllocator;
import app.game.GameState;
import app.state.StateStack;
import app.codegen.Conflicts;
import app.net.Packet;
import app.net.ByteArrayPacket;
import app.net.card.CardList;
import app.net.card.CardInfo;
import game.card.TacticCard;
import app.util.IntArrayList;

import com.rentenix.bluetooth.BluetoothListener;
import com.rentenix.bluetooth.ConnectorCallback;

import app.util.TickListener;

import java.io.UnsupportedEncodingException;

/**
 * Incoming packets are accepted only when the state on top of actionQueue matches the handler.
 * Otherwise the sender is answered through sendToNamed or sendTo.
 */
public final class MethodRewriter implements BluetoothListener, ConnectorCallback, TickListener {

   public int activeCount;
   public int roundCounter;
   public Side[] slots;
   public Side currentSlot;
   /**
    * This value is passed as the second argument of every outgoing Packet built here.
    */
   public byte baseOffset;
   public int mode;
   public Settings clock2;
   public int depth;
   public boolean finished;
   private long endTime;
   private boolean active2;
   public int computerCount = 0;
   public final SlotAllocator bitReader = new SlotAllocator();
   public final StateStack actionQueue = new StateStack();
   public final boolean[] seatFlags = new boolean[6];
   public final boolean[] active = new boolean[8];
   public final CardList computers = new CardList();
   public final Conflicts annotator = new Conflicts(this);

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

}
