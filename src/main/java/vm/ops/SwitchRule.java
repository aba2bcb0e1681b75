/*
 * Asks each slot in payload0 for a choice under queued entry 256, with value4 counting 1-based up
 * to value5 and value2 holding the current slot. payload1 holds one value per slot, set to -1 when
 * that slot skips. Once every slot is asked, any value of 0 or above puts this record back as
 * entry 257, so the slot in value0 can choose among them. applySwitchValue then returns every
 * other value to the bitReader and resumes the handler beneath.
 */
package vm.ops;

import app.frame.WeightedRecord;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

public final class SwitchRule extends WeightedRecord {
    public SwitchRule(byte kind, byte[] list) {
        super(kind, list);
    }

    public SwitchRule(byte[] data, int off) {
        super(data, off);
    }

    /** Ask the current slot for its choice. */
    public void applySwitch(MethodRewriter room) {
        Side actor = room.slots[value2];
        // A locked slot is answered by handleRonCall instead of being asked.
        if (actor.isLocked)
            room.handleRonCall();
        else
            actor.setState(256, this);
    }

    /** Handle a skipped choice returned from a peer. */
    public void applySwitchCall(MethodRewriter room, Packet data) {
        MessageThread.broadcastData(data);
        // A value of -1 is ignored by both the call check and the return loop.
        payload1[value4 - 1] = -1;
        value3 = (byte) (value4 - 1);
        nextSwitch(room);
    }

    /** Process the chosen value returned from a peer. */
    public void applySwitchValue(MethodRewriter room, Packet data, int offset) {
        MessageThread.broadcastData(data);
        // Every value except negatives and the chosen one goes back to the bitReader. For example,
        // payload1 {5, -1, 9} with offset 9 returns only 5.
        for (int i = payload1.length - 1; i >= 0; i--) {
            int id = payload1[i];
            if (id < 0 || id == offset)
                continue;
            room.bitReader.add(id);
        }
        room.actionQueue.pop(257);
        switch (room.actionQueue.topType()) {
            case 251 -> {
                RegisterCopy rc = (RegisterCopy) room.actionQueue.peek();
                rc.state = value1;
                rc.slot = offset;
                rc.prepareLoop(room, null, false);
            }
            // The chosen offset is stored in the StoreJump card on top.
            case 202 -> {
                StoreJump data2 = (StoreJump) room.actionQueue.topCard();
                data2.offset = offset;
                switch (room.actionQueue.topType()) {
                    case 203 -> ((CompareRule) room.actionQueue.peek()).applyCompare(room, data2);
                    case 239 -> ((BranchOp) room.actionQueue.peek()).emitBranch(room, data2);
                    case 246 -> ((ValueJump) room.actionQueue.peek()).reassign(room, data2);
                    case 252 -> ((RegisterCopy) room.actionQueue.peek()).copyRegister(room, data2);
                }
            }
        }
    }

    /** Move to the next slot, or finish once every slot was asked. */
    public void nextSwitch(MethodRewriter room) {
        if (value4 < value5) {
            value4++;
            value2 = payload0[value4 - 1];
            applySwitch(room);
        } else {
            room.actionQueue.pop(256);
            Side actor = room.slots[value0];
            boolean needCall = false;
            // needCall is true when at least one value was not skipped.
            for (int i = payload1.length - 1; i >= 0; i--) {
                if (payload1[i] >= 0) {
                    needCall = true;
                    break;
                }
            }
            if (needCall) {
                room.actionQueue.push(257, this);
                if (actor.isLocked)
                    room.handleDiscardChoice();
                else
                    actor.setState(257, this);
            } else {
                // With every value skipped, the actor resumes the state and card now on top of the
                // queue.
                actor.setState(room.actionQueue.peekState(), room.actionQueue.peekCard());
            }
        }
    }
}
