package vm.ops;

import app.frame.KeysPacket;
import app.game.room.Base;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.Settings;
import app.slots.BattleUnit;

/**
 * Seat kind is dying after damage from seat mode4 (state 12). The seats in keys are asked one by
 * one to save it: first is the seat asked now, step its 1-based position, data one status byte
 * per seat and status the 0-based position of the last answer.
 */
public final class InvokeOp extends KeysPacket {

    public InvokeOp(byte kind, byte source, byte[] seats) {
        super(kind, source, seats);
    }

    /** Starts the asking with the first seat of keys. */
    public final void emitSplit(MethodRewriter room) {
        room.actionQueue.pushStateCard(12, this);
        if (keys == null || keys.length == 0) {
            die(room);
            return;
        }
        ask(room);
    }

    private void ask(MethodRewriter room) {
        Side seat = room.slots[first];
        data[step - 1] = 1;
        if (seat.isLocked) {
            room.sendAcknowledge();
        } else {
            seat.setState(12, this);
        }
    }

    /** The seat asked declined: the next seat is asked, or the dying seat dies. */
    public final void emitSplitTagged(MethodRewriter room, Packet packet) {
        byte seat = first;
        while (step < size) {
            step++;
            first = keys[step - 1];
            if (!room.slots[first].isDisabled) {
                MessageThread.broadcastData(packet);
                ask(room);
                return;
            }
        }
        Side dead = room.slots[kind];
        Side killer = this.killer(room);
        if (room.mode == 0 && dead.ownerIndex == 2 && killer != null && !killer.isDisabled && killer != dead) {
            dead.isDisabled = true;
            if (!isOver(room)) {
                // killing a rebel earns three cards: the news of the death carries them
                // ({seat, 3, cards}, the client's DyingAction.extras2)
                extras2 = room.readInts(3);
                packet = new Packet(52, room.baseOffset, 5 + extras2.length);
                packet.data[packet.offset] = seat;
                packet.data[packet.offset + 1] = (byte) extras2.length;
                for (int i = 0; i < extras2.length; i++) {
                    packet.data[packet.offset + 2 + i] = (byte) extras2[i];
                }
            }
        }
        MessageThread.broadcastData(packet);
        die(room);
    }

    /** After a save: a seat back above zero stands, otherwise the same seat is asked again. */
    public final void emitLoop(MethodRewriter room) {
        if (room.slots[kind].depth > 0) {
            onTargetStanding(room);
        } else {
            ask(room);
        }
    }

    /**
     * The dying seat was saved: the action that dealt the damage resumes, first with the saved
     * seat's skills after damage where the action has them (as the client's DyingAction does).
     */
    public final void onTargetStanding(MethodRewriter room) {
        room.actionQueue.popToState(12);
        Side saved = room.slots[kind];
        switch (room.actionQueue.peekState()) {
            case 15 -> ((BranchPeephole) room.actionQueue.peekCard()).stageCounterCheck(room);
            case 29 -> ((IterRule) room.actionQueue.peekCard()).applyIterTo(saved, room);
            case 32 -> ((CallChain) room.actionQueue.peekCard()).handleSecondary(saved, room);
            case 42 -> ((IncrementOp) room.actionQueue.peekCard()).onResponse(saved, room);
            case 46 -> ((InvokeOp2) room.actionQueue.peekCard()).retryBranch(saved, room);
            case 86 -> ((CondJumpOp) room.actionQueue.peekCard()).resolveOrFall(room, saved);
            case 177 -> ((ReturnRule) room.actionQueue.peekCard()).applyReturn(room, saved);
            case 180 -> ((CallOp2) room.actionQueue.peekCard()).retryBranch(saved, room);
            default -> StackOp.toggle(room);
        }
    }

    /** A 桃 was played but the seat is still at zero or below: the same seat is asked again. */
    public final void onTargetDown(MethodRewriter room) {
        ask(room);
    }

    /**
     * Nobody saved the dying seat. In mode 3, unless the match is over, the 重整 draw first goes
     * round every living seat but the lord's (LoadLocalOp, event 230), then the merge follows. In
     * the duel (mode 1) the local side decides, as DyingAction does: an own general that falls is
     * followed by the next one the user picks (173, then emitLoop), a beaten opponent by a new
     * round on the route the user picks (172, message 170); when the run is over the local side
     * stops this room.
     */
    private void die(MethodRewriter room) {
        Side dead = room.slots[kind];
        Side killer = this.killer(room);
        if (room.mode == 1) {
            // the run's record (clock2) follows the client's (DyingAction), so that both sides
            // count the rounds and pick the next stage alike
            Settings run = room.clock2;
            int picked = run.pick;
            if (picked < 0) {
                Side own = room.slots[Base.findFirstOwnedIndex(room.slots)];
                run.addGeneral(own.script.generalId, own.depth);
            }
            if (dead.ownerIndex == 0) {
                run.removeGeneral(picked < 0 ? dead.script.generalId : picked);
                room.actionQueue.pushState(173);
            } else if (run.count >= 4) {
                // the last stage: its two opponents fall one by one
                emitMerge(room, dead, killer);
            } else {
                run.addChoice(dead.script.generalId);
                room.actionQueue.clear();
                room.actionQueue.pushState(7);
                room.actionQueue.pushState(172);
            }
            return;
        }
        dead.isDisabled = true;
        if (room.mode == 3 && !isOver(room)) {
            LoadLocalOp regroup = new LoadLocalOp(Base.getChainIndices(Base.findFirstOwnedIndex(room.slots), kind, room.slots));
            room.actionQueue.pushStateCard(230, regroup);
            regroup.executeOn(room.slots[regroup.kind], room);
            return;
        }
        emitMerge(room, dead, killer);
    }

    /**
     * The dead seat leaves play with all its cards. In the standard mode, killing a rebel earns
     * the killer three cards; a lord killing its loyalist loses all of its own. The match ends
     * when the lord falls or no rebel or traitor is left; otherwise the action goes on, or the
     * turn passes when the dead seat was playing it.
     */
    public final void emitMerge(MethodRewriter room, Side dead, Side killer) {
        dead.isDisabled = true;
        // 行殇: a seat with it takes the dead seat's hand and equipment, the rest is discarded (as
        // the client's DyingAction.applyCard gives them; not in mode 3)
        BattleUnit heir = room.mode == 3 ? null : Base.findUnitWithFlag(53, room.slots);
        int[] inherited = heir == null ? new int[0] : dead.collectIndices(false, false);
        int[] left = dead.takeFlags();
        if (inherited.length > 0) {
            heir.applyIndices(inherited);
            left = java.util.stream.IntStream.of(left).filter(c -> java.util.stream.IntStream.of(inherited).noneMatch(i -> i == c)).toArray();
        }
        room.bitReader.releaseAll(left);
        room.annotator.onSeatChanged(dead.kind);
        if (isOver(room)) {
            room.actionQueue.clear();
            room.sendStartGame();
            return;
        }
        if (room.mode == 0 && killer != null && !killer.isDisabled && killer != dead) {
            if (dead.ownerIndex == 2) {
                killer.applyIndices(extras2);
            } else if (dead.ownerIndex == 1 && killer.ownerIndex == 0) {
                room.bitReader.releaseAll(killer.takeFlags());
            }
        }
        room.actionQueue.popToState(12);
        // The interrupted action goes on (and ends the turn of a dead seat in turn itself); a
        // seat that died in its own play step ends its turn here.
        if (dead == room.currentSlot && room.actionQueue.peekState() == 4) {
            room.actionQueue.popToState(4);
            room.advanceTurn((BattleUnit) dead);
        } else {
            StackOp.toggle(room);
        }
    }

    /** The seat that dealt the damage, or null (mode4 is no seat). */
    private Side killer(MethodRewriter room) {
        return mode4 >= 0 && mode4 < room.slots.length ? room.slots[mode4] : null;
    }

    private static boolean isOver(MethodRewriter room) {
        boolean lord = false;
        boolean opponents = false;
        for (int i = 0; i < room.slots.length; i++) {
            Side seat = room.slots[i];
            if (!seat.isDisabled) {
                if (seat.ownerIndex == 0) {
                    lord = true;
                } else if (seat.ownerIndex >= 2) {
                    opponents = true;
                }
            }
        }
        return !lord || !opponents;
    }
}
