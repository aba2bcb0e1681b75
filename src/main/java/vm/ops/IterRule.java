/*
 * Walks the slots in payload1 for queued entry 29, applying one hit per slot on behalf of the slot
 * in value0. value3 counts 1-based up to value4, and value1 holds the current slot. nextIter picks
 * the next unlocked slot and, unless a load dispatch takes over, calls applyIter. applyIter either
 * sends a command, asks the slot, or goes to applyIterFlag, which marks the entry and offers a
 * CallRule before resolveIter consumes the amount. After each hit, tryIter may hand control to a
 * reaction request; otherwise the walk continues, and emitIter pops entry 29 at the end.
 */
package vm.ops;

import app.frame.MatrixRecord;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleAi;
import app.slots.BattleUnit;

public final class IterRule extends MatrixRecord {
    public IterRule(byte kind, int[] list, byte[] ids, byte step) {
        super(kind, list, ids, step);
    }

    public IterRule(byte[] data, int off) {
        super(data, off);
    }

    /** Check cancellation or redirection before performing the action. */
    private boolean tryIter(MethodRewriter room, Side target) {
        // Only the first flag found, in the order 24, 32, 54, 26, 28, 64, is considered. A true
        // result means a request was sent and the caller must stop; false lets the walk go on.
        if (target.hasFlagMatching(24, false)) {
            if (value6 == 1) {
                room.sendRequestList(target.kind, payload0);
                return true;
            }
        } else if (target.hasFlagMatching(32, false)) {
            // value7 holds the amount consumed by resolveIter, so the cost offered for flag 32
            // follows that amount.
            room.sendTileOffer(target.kind, value7, BattleAi.calcLevelCost(value7, room.mode));
            return true;
        } else if (target.hasFlagMatching(54, false)) {
            room.sendReturnOp(target.kind);
            return true;
        } else if (target.hasFlagMatching(26, false)) {
            if (!room.slots[value0].isLocked) {
                room.sendDispatchOp(target.kind, value0);
                return true;
            }
        } else if (target.hasFlagMatching(28, false)) {
            if (!room.slots[value0].isLocked) {
                room.sendSlotPair(target.kind, value0);
                return true;
            }
        } else if (target.hasFlagMatching(64, false)) {
            return room.sendStackOp(target.kind, value7);
        }
        return false;
    }

    /** Execute the current entry, asking the slot for input when it reacts. */
    public void applyIter(MethodRewriter room) {
        Side current = room.slots[value1];
        if (current.state.needsRefresh) {
            Side[] slots = room.slots;
            // A slot with terrain type 0 gets one sendSlotCommand until nextIter resets drawCount.
            // Raising drawCount from 0 to 1 makes the next visit skip this branch.
            if (BattleAi.hasTerrainType(current, 0) && current.state.drawCount <= 0) {
                current.state.drawCount++;
                room.sendSlotCommand(current.kind);
            } else if (current.isLocked) {
                applyIterFlag(room, true);
            } else {
                current.setState(30, this);
            }
        } else {
            applyIterFlag(room, false);
        }
    }

    /** Apply the current entry with byte flag semantics. */
    public void applyIterByte(MethodRewriter room, byte flag) {
        // The current entry's 0-based index goes to value2. payload2 is set to 4 here but to 1 in
        // applyIterFlag, so the two paths leave different marks; for example, value3 = 2 writes
        // payload2[1].
        value2 = (byte) (value3 - 1);
        payload2[value3 - 1] = 4;
        Side current = room.slots[value1];
        if (current.hasFlagMatching(40, false)) {
            room.sendCallOp(current);
        } else if (current.hasFlagMatching(71, false)) {
            // With flag 71 and flag byte 1, a successful sendSwitchJump stops here; every other
            // case continues the walk.
            if (flag == 1 && room.sendSwitchJump(value1, value0, (byte) 2))
                return;
            nextIter(room);
        } else {
            nextIter(room);
        }
    }

    /** Apply the current entry, broadcasting it first when {@code notify} is set. */
    public void applyIterFlag(MethodRewriter room, boolean notify) {
        payload2[value3 - 1] = 1;
        value2 = (byte) (value3 - 1);
        if (notify) {
            // The type-60 packet carries only the current slot's byte.
            Packet chain = new Packet(60, room.baseOffset, 4);
            chain.data[chain.offset++] = value1;
            MessageThread.broadcastData(chain);
        }
        // If the room queues a CallRule for this slot, the hit waits for it; otherwise the hit is
        // applied at once.
        if (room.sendCallRule(value1, value0, 1, (byte) 1, value6, payload0))
            return;
        resolveIter(room);
    }

    /** Apply the current entry targeting a specific slot. */
    public void applyIterTo(Side target, MethodRewriter room) {
        // A locked target, or one with no reaction, continues the walk.
        if (target.isLocked || !tryIter(room, target))
            nextIter(room);
    }

    /** Hit the current slot and continue iterating. */
    public void resolveIter(MethodRewriter room) {
        Side current = room.slots[value1];
        // Mode 2 consumes 100 per hit and other modes 1. The result is kept in value7 for later
        // reaction costs.
        if (room.mode == 2)
            value7 = current.consumeCount(100, (byte) 1, false);
        else
            value7 = current.consumeCount(1, (byte) 1, false);
        if (!room.tryActivateSlot(current)) {
            if (current.depth <= 0)
                room.sendActionPair(value1, value0);
            else if (!tryIter(room, current))
                nextIter(room);
        }
    }

    /** Advance to the next entry, skipping automated slots, or emit the action. */
    public void nextIter(MethodRewriter room) {
        // value3 is raised before payload1 is read, so with value4 = 3 the walk reads payload1[0]
        // to payload1[2] and then stops. Locked slots are skipped untouched.
        while (value3 < value4) {
            value3++;
            value1 = payload1[value3 - 1];
            Side next = room.slots[value1];
            if (next.isLocked)
                continue;
            // pending and drawCount are reset only when no load dispatch takes over; a dispatch
            // returns and leaves the slot as it was.
            if (!room.sendLoadDispatch(value0, value1, (byte) 3, payload0)) {
                next.state.pending = false;
                next.state.drawCount = 0;
                applyIter(room);
            }
            return;
        }
        emitIter(room);
    }

    /** Emit a turn action after all entries resolved. */
    public void emitIter(MethodRewriter room) {
        room.actionQueue.pop(29);
        Side target = room.slots[value0];
        // A locked source also pops entry 4 and advances its own turn, while an unlocked one
        // leaves this to handleTurnState.
        if (target.isLocked) {
            room.actionQueue.pop(4);
            room.advanceTurn((BattleUnit) target);
        } else {
            room.handleTurnState();
        }
    }
}
