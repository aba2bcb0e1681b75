/*
 * Carries one damage record through a chain of checks. dispatchCall handles a response: it drops
 * entry 232 and resumes the handler beneath. applyCall adjusts the amount for the target's shield
 * and applies it. Unless the room activates the slot, it then either reports a fallen target or
 * passes through resolveCall, tryInline and emitCall in that order; each step can stop the chain
 * by sending a request to a seat. emitCallArgs ends the chain by popping entry 235 and passing
 * value6 to the handler below.
 */
package vm.ops;

import app.frame.ExtendedListRecord;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleAi;

/**
 * 天香: value0 the seat asked, value1 the source, value3 the amount, value4 the damage's kind (1,
 * 2 fire, 3 thunder), value6 the rate. The answer (245) fills in the two fields the constructor
 * leaves at -1, as the computer (LookupEmitter) and a person write them: value2, the seat the
 * damage passes to, and value5, the heart given up.
 */
public final class CallRule extends ExtendedListRecord {
    public CallRule(byte opcode, byte kind, int cardId, byte slot, byte mode, int[] list) {
        super(opcode, kind, cardId, slot, mode, list);
    }

    /** Drops entry 232 and resumes the handler now on top of the action queue. */
    public static void dispatchCall(MethodRewriter room, Packet packet) {
        MessageThread.broadcastData(packet);
        room.actionQueue.pop(232);
        // For 15, 32 and 42 the handler is the top entry's card, and for the others the entry
        // itself. A type not listed resumes nothing.
        switch (room.actionQueue.topType()) {
            case 15 -> ((BranchPeephole) room.actionQueue.peekCard()).stageAmount(room);
            case 29 -> ((IterRule) room.actionQueue.peek()).resolveIter(room);
            case 32 -> ((CallChain) room.actionQueue.peekCard()).applyValue(room);
            case 42 -> ((IncrementOp) room.actionQueue.peekCard()).applySelfAmount(room);
            case 46 -> ((InvokeOp2) room.actionQueue.peek()).fallThrough(room);
            case 86 -> ((CondJumpOp) room.actionQueue.peek()).planBranch(room);
            case 114 -> ((ValueOp) room.actionQueue.peek()).emitCompare(room);
            case 145 -> ((StoreOp) room.actionQueue.peek()).emitCompareOp(room);
            case 151 -> ((FusedJump) room.actionQueue.peek()).tryFuse(room);
            case 180 -> ((CallOp2) room.actionQueue.peek()).recordTarget(room);
            case 235 -> ((CallRule) room.actionQueue.peek()).applyCall(room);
            case 246 -> ((ValueJump) room.actionQueue.peek()).placeValue(room);
        }
    }

    /** Applies the hit to the target slot and continues with the follow-up checks. */
    public void applyCall(MethodRewriter room) {
        Side[] slots = room.slots;
        byte targetId = value0;
        Side target = room.slots[value2];
        int extra = this.value3;
        if (target.slotE != null) {
            // Shield type 2 adds one only for kind 2 damage, and shield type 3 sets the amount to
            // 1 whatever its size. For example, 2 damage of kind 2 becomes 3 under type 2 and 1
            // under type 3.
            switch (target.slotE.shieldType) {
                case 2 -> {
                    switch (value4) {
                        case 2 -> extra = 1 + extra;
                        default -> {
                        }
                    }
                }
                case 3 -> extra = 1;
                default -> {
                }
            }
        }
        // value3 is overwritten with consumeCount's result, and every later step reads that value
        // instead of the requested amount.
        value3 = target.consumeCount(extra, value4, false);
        // Only a positive result of kind 2 or 3 copies isMarked into isHidden.
        if (value3 > 0 && (value4 == 3 || value4 == 2))
            target.isHidden = target.isMarked;
        // If tryActivateSlot takes over, the chain stops. Otherwise a target at depth 0 or below
        // is reported with sendActionPair, and a standing target moves on to resolveCall.
        if (!room.tryActivateSlot(target)) {
            if (target.depth <= 0)
                room.sendActionPair(value2, value1);
            else
                resolveCall(room);
        }
    }

    /** Checks the attacker's flag 62 before the target's own reactions. */
    public void resolveCall(MethodRewriter room) {
        Side src = room.slots[value1];
        Side dst = room.slots[value2];
        boolean sab = true;
        // Flag 62 counts only for an unlocked source. It then stops the chain only if the entry
        // below the top is type 15 and tryPairSlots succeeds.
        if (!src.isLocked && src.hasFlagMatching(62, false)) {
            sab = room.actionQueue.typeAt(1) != 15 ||
                    !room.tryPairSlots(src.kind, dst.kind);
        }
        if (sab)
            tryInline(room);
    }

    /** Tries the target's inline reactions before emitting the call. */
    public void tryInline(MethodRewriter room) {
        // src is the target slot (value2), not the source.
        Side src = room.slots[value2];
        boolean handled = false;
        // Only the first flag found, in the order 24, 32, 54, 26, 28, 64, is tried. A matching
        // flag whose own condition fails still blocks the flags after it.
        if (!src.isLocked) {
            if (src.hasFlagMatching(24, false)) {
                // Flag 24 acts only when value6 is 1 and a payload is present.
                if (value6 == 1 && payload != null) {
                    room.sendRequestList(value2, payload);
                    handled = true;
                }
            } else if (src.hasFlagMatching(32, false)) {
                int needed = BattleAi.calcLevelCost(this.value3, room.mode);
                room.sendTileOffer(this.value2, this.value3, needed);
                handled = true;
            } else if (src.hasFlagMatching(54, false)) {
                room.sendReturnOp(value2);
                handled = true;
            } else if (src.hasFlagMatching(26, false)) {
                int actionType = room.actionQueue.typeAt(1);
                // Flags 26 and 28 act only while the source slot is unlocked and the entry below
                // the top is not type 42.
                if (!room.slots[value1].isLocked && actionType != 42) {
                    room.sendDispatchOp(this.value2, this.value1);
                    handled = true;
                }
            } else if (src.hasFlagMatching(28, false)) {
                int actionType = room.actionQueue.typeAt(1);
                if (!room.slots[value1].isLocked && actionType != 42) {
                    room.sendSlotPair(this.value2, this.value1);
                    handled = true;
                }
            } else if (src.hasFlagMatching(64, false)) {
                // For flag 64 the room's result decides, and false falls through to emitCall.
                handled = room.sendStackOp(value2, this.value3);
            }
        }
        if (!handled)
            emitCall(room);
    }

    /** Restores the target and emits a retaliation when {@link #offset} requires it. */
    public void emitCall(MethodRewriter room) {
        Side dst = room.slots[value2];
        // penalty is how far depth is below scriptOffset. For example, scriptOffset 4 and depth 1
        // give 3, which is offered to an unlocked target; zero or less sends nothing.
        int penalty = dst.scriptOffset - dst.depth;
        if (!dst.isLocked && penalty > 0)
            room.sendMeldOffer(value2, (byte) 1, penalty);
        boolean handled = false;
        // Fire or thunder damage with a positive amount may hand over to sendFusedJump. Kind 2
        // maps to type 0 and defend 2, and kind 3 to type 1 and defend 3. When value6 is 2, no
        // card list is sent.
        if (value3 > 0 && (value4 == 3 || value4 == 2)) {
            int type = value4 == 2 ? 0 : 1;
            byte defend = value4 == 2 ? (byte) 2 : (byte) 3;
            int[] cards = value6 == 2 ? null : payload;
            handled = room.sendFusedJump(value1, value2, cards, defend, this.value3, (byte) type);
        }
        if (!handled)
            emitCallArgs(room);
    }

    /** Drops entry 235 and hands {@link #rate} to the handler now on top of the queue. */
    public void emitCallArgs(MethodRewriter room) {
        // After entry 235 is popped, the handler below receives value6 in its own field before
        // resuming. Types 86, 114, 180 and 246 resume without it, and an unlisted type resumes
        // nothing.
        room.actionQueue.pop(235);
        switch (room.actionQueue.topType()) {
            case 15 -> {
                BranchPeephole a = (BranchPeephole) room.actionQueue.peekCard();
                a.state = value6;
                a.stageFollowUp(room);
            }
            case 29 -> {
                IterRule i = (IterRule) room.actionQueue.peek();
                i.value6 = value6;
                i.nextIter(room);
            }
            case 32 -> {
                CallChain c = (CallChain) room.actionQueue.peek();
                c.version = value6;
                c.nextTarget(room);
            }
            case 42 -> {
                IncrementOp inc = (IncrementOp) room.actionQueue.peek();
                inc.level = value6;
                inc.queueFollowUp(room);
            }
            case 46 -> {
                InvokeOp2 call = (InvokeOp2) room.actionQueue.peek();
                call.trailer = value6;
                call.fallThrough(room);
            }
            case 86 -> ((CondJumpOp) room.actionQueue.peek()).emitFallback(room);
            case 114 -> {
                room.actionQueue.peek();
                ValueOp.finishCompare(room);
            }
            case 145 -> {
                StoreOp cmp = (StoreOp) room.actionQueue.peek();
                cmp.scale = value6;
                cmp.emitJump(room);
            }
            case 151 -> {
                FusedJump fj = (FusedJump) room.actionQueue.peek();
                fj.trailer = value6;
                fj.dispatchNext(room);
            }
            case 180 -> ((CallOp2) room.actionQueue.peek()).fallThrough(room);
            case 246 -> ((ValueJump) room.actionQueue.peek()).emitExit(room);
        }
    }
}
