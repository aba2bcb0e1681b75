package app.game.room;

import game.card.Weapon;
import app.codegen.Conflicts;
import app.game.GameState;
import app.slots.BattleAi;
import app.slots.Options;
import app.slots.Settings;
import app.slots.SlotAllocator;
import app.state.StateStack;
import vm.ops.ArrayConstant;
import vm.ops.ArrayRule;
import vm.ops.BaseRule;
import vm.ops.BranchPeephole;
import vm.ops.BranchRule;
import vm.ops.CallChain;
import vm.ops.CallOp;
import vm.ops.CastOp;
import vm.ops.CompareOp;
import app.vm.ops.CompareRule;
import vm.ops.CondJumpOp;
import vm.ops.ConstBranchOp;
import vm.ops.ConstantPush;
import vm.ops.DispatchOp;
import vm.ops.FieldOp2;
import vm.ops.GotoChain;
import vm.ops.IfMergeRef;
import vm.ops.IndexedStore;
import vm.ops.InvokeOp;
import vm.ops.IterRule;
import vm.ops.JumpTargetBase;
import vm.ops.LoadOp;
import vm.ops.LoadOp2;
import vm.ops.LoopOp;
import vm.ops.NopRule;
import vm.ops.RegisterRelease;
import vm.ops.RegisterStore;
import vm.ops.ReturnOp;
import vm.ops.ReturnOp3;
import vm.ops.SlotOp2;
import vm.ops.StoreConstant;
import vm.ops.StoreOp2;
import vm.ops.StoreOp3;
import vm.ops.StoreSlotOp;
import vm.ops.ValueOp;
import com.rentenix.bluetooth.BluetoothListener;
import com.rentenix.bluetooth.ConnectorCallback;
import net.Packet;
import app.util.TickListener;

public final class MethodRewriter implements ConnectorCallback, BluetoothListener, TickListener {
    public int computerCount = 0;
    public Side[] slots;
    public int mode;
    public MessageThread frameSink;
    public Side currentSlot;
    public final Base clock = new Base();
    public final SlotAllocator bitReader = new SlotAllocator();

    public int pendingCount;
    public byte baseOffset;
    public final StateStack actionQueue = new StateStack();

    public final boolean[] seatFlags = new boolean[6];

    public final boolean[] active = new boolean[8];

    public Settings clock2;
    public int depth;
    public boolean finished;
    public boolean blocked;
    private long deadline;
    private long endTime;
    private boolean active2;
    private int boundRoomId;
    public final Conflicts annotator = new Conflicts(this);
    public Options liveness = new Options();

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

}
