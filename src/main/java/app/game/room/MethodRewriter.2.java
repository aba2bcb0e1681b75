package app.game.room;

import vm.ops.NewOp;
import vm.ops.ReturnOp;
import vm.ops.ReturnOp2;
import vm.ops.CondJumpOp;
import vm.ops.LocalJump;
import vm.ops.CallChain;
import vm.ops.BranchOp2;
import vm.ops.FlagRule;
import vm.ops.ReturnCall;
import vm.ops.RegisterCopy;
import vm.ops.SwitchRule;
import vm.ops.SwitchOp;
import vm.ops.BranchPeephole;
import vm.ops.FieldRule;
import vm.ops.SwitchJump;
import vm.ops.ToggleRule;
import vm.ops.StoreSlotOp;
import vm.ops.StoreOp;
import vm.ops.RegisterStore;
import app.vm.ops.RegisterMark;
import vm.ops.ConstantPush;
import vm.ops.LoopCounter;
import app.slots.BattleUnit;
import app.slots.Settings;
import app.slots.BattleAi;
import app.slots.SlotAllocator;
import app.slots.Options;
import app.codegen.Conflicts;
import app.ai.OrderPlanner;
import app.game.GameState;
import app.state.StateStack;
import app.game.card.CardInfo;
import game.card.AttackHorse;
import app.game.equip.BlockType;
import app.game.equip.Card;
import game.card.DefenceHorse;
import game.card.ShieldCard;
import game.card.Weapon;

import com.rentenix.bluetooth.BluetoothListener;
import com.rentenix.bluetooth.ConnectorCallback;

import app.util.IntArrayList;
import app.util.ObjectList;
import app.util.TickListener;

import app.net.Packet;

public final class MethodRewriter implements BluetoothListener, ConnectorCallback, TickListener {
   public int pendingCount;
   public Side[] slots;
   public Side currentSlot;
   public byte defaultSlot;
   public byte baseOffset;
   public MessageThread frameSink;
   public int mode;
   public Settings clock2;
   private long endTime;
   public int computerCount = 0;
   public final SlotAllocator bitReader = new SlotAllocator();
   public final StateStack actionQueue = new StateStack();
   public final boolean[] seatFlags = new boolean[6];
   public final boolean[] active = new boolean[8];
   public final Conflicts annotator = new Conflicts(this);
   public Options liveness = new Options();

   private void emitEndOfLoop() {
      this.actionQueue.popState(139);
      MessageThread.send(new Packet(141, this.baseOffset, 3));
      this.endTurn(true);
   }

   private void handleLoadLocal(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         if(packet.data[packet.offset] == this.currentSlot.slotId) {
            NewOp op = new NewOp(this.currentSlot.slotId);
            Side side = this.slots[op.source];
            if(side.health > 0) {
               this.actionQueue.push(80, op);
               op.cards = this.drawCards(2);
               MessageThread.send(new Packet(107, this.baseOffset, op.encode()));
               side.damage(1, (byte)1, false);
               if(!this.interceptLoss(side)) {
                  if(side.health <= 0) {
                     this.resolveDefeat(op.source, op.source);
                  } else {
                     op.run(this);
                  }
               }
            } else {
               MessageThread.reportInvalidSlot(this, op.source);
            }
         } else {
            MessageThread.reportInvalidState(this, command);
         }
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void emitRetainValue() {
      if(this.actionQueue.peekState() == 140) {
         ReturnOp op = (ReturnOp)this.actionQueue.peek();
         MessageThread.send(new Packet(142, this.baseOffset, op.encode()));
         this.bitReader.discard(op.card);
         this.endTurn(true);
      }

   }

   private void handleDupX(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         CondJumpOp op = new CondJumpOp((byte)-1, (byte)-1);
         op.readFrom(packet.data, packet.offset);
         if(!this.isSlotIndex(op.source) || !this.isSlotIndex(op.target)) {
            MessageThread.reportInvalidSlot(this, op.source);
            return;
         }

         Side side = this.slots[op.source];
         if(side.stats.moveUses <= 0) {
            side.stats.moveUses += 1;
            MessageThread.send(packet);
            Side target = this.slots[op.target];
            this.actionQueue.push(86, op);
            this.actionQueue.push(88, op);
            this.annotator.record(op);
            if(target.done) {
               this.emitPutStatic();
            } else {
               target.request(88, op);
            }
         } else {
            MessageThread.reportInvalidSlot(this, op.source);
         }
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void emitJumpBack() {
      this.actionQueue.popState(118);
      MessageThread.send(new Packet(30, this.baseOffset, 3));
      this.dealCards(this.drawCards(2));
   }

   private void handleStoreField(String command, Packet packet) {
      if(this.actionQueue.peekState() == 88) {
         MessageThread.send(packet);
         ((CondJumpOp)this.actionQueue.peek()).onAnswer(this, packet.data[packet.offset++]);
      } else {
         MessageThread.reportInvalidState(this, command);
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
         BranchOp2 branch = (BranchOp2)this.actionQueue.pop();
         if(jump.source == branch.responder) {
            boolean matched = this.checkSlot(this.slots[jump.source], jump.card);
            MessageThread.send(packet);
            branch.state = 2;
            branch.respond(this, jump.card, matched);
         } else {
            MessageThread.reportInvalidSlot(this, jump.source);
         }
         break;
      case 32:
         CallChain chain = (CallChain)this.actionQueue.pop();
         if(jump.source == chain.responder) {
            this.checkSlot(this.slots[jump.source], jump.card);
            MessageThread.send(packet);
            byte kind = jump.kind;
            BattleUnit unit = this.slots[chain.responder];
            chain.choices[chain.count - 1] = 2;
            chain.index = (byte)(chain.count - 1);
            if(!unit.hasAbility(71, false) || kind != 3 || !this.checkTrigger(chain.responder, chain.source, (byte)1)) {
               chain.proceed(this);
            }
         } else {
            MessageThread.reportInvalidSlot(this, jump.source);
         }
         break;
      case 46:
         ReturnOp2 returnOp = (ReturnOp2)this.actionQueue.pop();
         if(jump.source == returnOp.responder) {
            this.checkSlot(this.slots[jump.source], jump.card);
            MessageThread.send(packet);
            returnOp.respond(this, jump.kind);
         } else {
            MessageThread.reportInvalidSlot(this, jump.source);
         }
         break;
      default:
         MessageThread.reportInvalidSlot(this, jump.source);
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

   private void handleFlagOp(String command, boolean accepted) {
      switch(this.actionQueue.peekState()) {
      case 163:
         FlagRule rule = (FlagRule)this.actionQueue.popState(163);
         rule.accepted = accepted;
         rule.run(this);
         break;
      default:
         MessageThread.reportInvalidState(this, command);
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
         this.actionQueue.pop();
         ReturnCall.attempt(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleInvokeVirtual(String command, Packet packet) {
      if(this.actionQueue.peekState() == 251) {
         RegisterCopy copy = (RegisterCopy)this.actionQueue.pop();
         copy.readFrom(packet.data, packet.offset);
         copy.prepareLoop(this, packet, true);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleInvokeStatic(String command, Packet packet) {
      if(this.actionQueue.peekState() == 251) {
         this.actionQueue.pop();
         RegisterCopy.finishStore(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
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
            MessageThread.reportInvalidSlot(this, rule.source);
            return;
         }

         this.slots[rule.source].stats.locked = true;
         MessageThread.send(packet);
         this.actionQueue.push(256, rule);
         rule.applySwitch(this);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleTableSwitch(String command, Packet packet) {
      if(this.actionQueue.peekState() == 256) {
         int card = packet.data[packet.offset++] & 255;
         SwitchRule rule = (SwitchRule)this.actionQueue.pop();
         MessageThread.send(packet);
         this.slots[rule.target].removeFlag(card);
         rule.choices[rule.count - 1] = card;
         rule.index = (byte)(rule.count - 1);
         rule.nextSwitch(this);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleSwitchCase(String command, Packet packet) {
      if(this.actionQueue.peekState() == 256) {
         ((SwitchRule)this.actionQueue.pop()).applySwitchCall(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleLookupSwitch(String command, Packet packet) {
      if(this.actionQueue.peekState() == 257) {
         int value = packet.data[packet.offset++] & 255;
         ((SwitchRule)this.actionQueue.pop()).applySwitchValue(this, packet, value);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleNewArray(String command, Packet packet) {
      if(this.actionQueue.peekState() == 259) {
         this.actionQueue.pop();
         SwitchOp.emitSwitch(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleMonitorEnter(String command, Packet packet) {
      if(this.actionQueue.peekState() == 261) {
         this.actionQueue.pop();
         MessageThread.send(packet);
         this.actionQueue.replaceState(262);
         (new BranchPeephole(packet.data, packet.offset)).activate(this, null, true, true);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleMonitorExit(String command, Packet packet) {
      if(this.actionQueue.peekState() == 261) {
         this.actionQueue.pop();
         FieldRule.applyField(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleFieldRead(String command, Packet packet) {
      if(this.actionQueue.peekState() == 264) {
         ((SwitchJump)this.actionQueue.pop()).executeSwitchFrom(this, packet);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleFieldWriteWide(String command, Packet packet) {
      if(this.actionQueue.peekState() == 266) {
         ((ToggleRule)this.actionQueue.pop()).applyToggle(this, packet, true);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void handleFieldWriteNarrow(String command, Packet packet) {
      if(this.actionQueue.peekState() == 266) {
         ((ToggleRule)this.actionQueue.pop()).applyToggle(this, packet, false);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void emitJumpForward() {
      this.actionQueue.popState(123);
      MessageThread.send(new Packet(28, this.baseOffset, 3));
      this.dealCards(this.drawCards(2));
   }

   private void handleDupValue(String command, Packet packet) {
      if(this.actionQueue.peekState() == 89) {
         MessageThread.send(packet);
         ((CondJumpOp)this.actionQueue.peek()).onChoice(this, packet.data[packet.offset++] & 255);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void emitCallSite() {
      StoreSlotOp op = (StoreSlotOp)this.actionQueue.popState(106);
      op.state = 2;
      op.send(this, new Packet(32, this.baseOffset, op.encode()));
   }

   private void handleLocalStore(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         StoreOp op = new StoreOp(packet.data, packet.offset);
         if(this.currentSlot.slotId == op.source) {
            this.markActive(op.source);
            this.actionQueue.push(145, op);
            this.slots[op.source].removeFlag(op.card);
            this.bitReader.discard(op.card);
            MessageThread.send(packet);
            this.annotator.recordStore(op);
            if(!this.validateSlots(op.source, op.targets, (byte)13, new int[]{op.card})) {
               op.run(this);
            }
         } else {
            MessageThread.reportInvalidSlot(this, op.source);
         }
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void emitNopPadding() {
      MessageThread.send(new Packet(182, this.baseOffset, 3));
   }

   private void handleIntConst(String command, Packet packet) {
      if(this.actionQueue.peekState() == 146) {
         MessageThread.send(packet);
         ((StoreOp)this.actionQueue.peek()).onChoice(this, packet.data[packet.offset++] & 255);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void emitTailJump() {
      this.actionQueue.popState(194);
      MessageThread.send(new Packet(197, this.baseOffset, 3));
      this.endTurn(true);
   }

   private void handleByteConst(String command, Packet packet) {
      if(this.actionQueue.peekState() == 147) {
         MessageThread.send(packet);
         ((StoreOp)this.actionQueue.peek()).onConfirm(this, packet.data[packet.offset++] & 255);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void emitSwitchTable() {
      RegisterStore store = (RegisterStore)this.actionQueue.pop();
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
            MessageThread.reportInvalidSlot(this, push.source);
            return;
         }

         Side side = this.slots[push.source];
         if(this.checkSlot(side, push.card)) {
            push.state = 2;
         }

         ++side.stats.attackUses;
         this.actionQueue.push(66, push);
         push.responses = new boolean[push.targets.length];
         MessageThread.send(packet);
         push.run(this);
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void emitPopBlock() {
      this.actionQueue.popState(188);
      this.resumeTurn((BattleUnit)this.currentSlot);
   }

   private void handleGetField(String command, Packet packet) {
      if(this.actionQueue.peekState() == 4) {
         LoopCounter counter = new LoopCounter(packet.data, packet.offset);
         if(!this.isSlotIndex(counter.source)) {
            MessageThread.reportInvalidSlot(this, counter.source);
            return;
         }

         Side side = this.slots[counter.source];
         if(this.currentSlot.slotId == side.slotId) {
            side.takeFlag(counter.card);
            this.bitReader.discard(counter.card);
            counter.drawn = this.drawCard();
            side.addFlag(counter.drawn);
            MessageThread.send(new Packet(149, this.baseOffset, counter.encode()));
            this.advance();
         } else {
            MessageThread.reportInvalidSlot(this, counter.source);
         }
      } else {
         MessageThread.reportInvalidState(this, command);
      }

   }

   private void emitArrayTail() {
      RegisterMark mark = (RegisterMark)this.actionQueue.pop();
      mark.mode = 1;
      mark.send(this, new Packet(189, this.baseOffset, mark.encode()));
   }

   private boolean isSlotIndex(int index) {
      return this.slots != null && index >= 0 && index < this.slots.length;
   }


}
