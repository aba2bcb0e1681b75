/*
 * Runs an action that the side at slots[tag] applies to itself. begin reads an offset from the
 * room, picks step 1 or 2 and broadcasts the record, then either sends the move to another side or
 * goes straight to advanceStage. Each step may queue this record as type 42 and deal to the seat.
 * Otherwise step 1 resolves an amount on the actor, while step 2, like step 3, clears the actor's
 * link and shifts the chain of indexes along. The paths that stay in this record end in
 * queueFollowUp and then finish, which removes the type-42 entry.
 */
package vm.ops;

import app.frame.SevenFieldRecord;
import app.game.GameState;
import app.game.room.Base;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleAi;
import app.slots.BattleUnit;

public final class IncrementOp extends SevenFieldRecord {
    public IncrementOp(byte tag, byte code, int value) {
        super(tag, code, value);
    }

    // walks the linked sides, moving each one's index onto the next until the chain ends
    private final void relinkChain(MethodRewriter room) {
        // Example: value2 is 7, this side holds 4 and the next alive side holds -1, so this side
        // takes 7, the next takes 4 and the loop stops. The loop ends only on reaching a negative
        // slotBIndex; callers set the actor's to -1 beforehand.
        Side source = room.slots[this.code];
        int targetLevel = this.value2;
        while (true) {
            byte targetSlot = Base.findNextAliveIndex(source, room.slots);
            Side target = room.slots[targetSlot];
            int branchLevel = source.slotBIndex;
            source.slotBIndex = targetLevel;
            source.slotB = GameState.cards[targetLevel];
            if (branchLevel < 0) {
                return;
            }
            targetLevel = branchLevel;
            source = target;
        }
    }

    /**
     * Unlike the BranchPeephole target-ability stage, only abilities 24, 32, 54 and 64 are
     * checked, and the amount comes from index.
     */
    private boolean tryTargetAbility(MethodRewriter room) {
        BattleUnit cover = room.slots[this.tag];
        if (cover.hasAbility(24, false)) {
            // CallChain 24 applies only at level 1. At any other level it returns false without
            // trying 32, 54 or 64.
            if (this.level == 1) {
                room.sendRequestList(this.tag, new int[] { this.value2 });
                return true;
            }
        } else {
            if (cover.hasAbility(32, false)) {
                int shield = BattleAi.calcLevelCost(this.index, room.mode);
                room.sendTileOffer(this.tag, this.index, shield);
                return true;
            }
            if (cover.hasAbility(54, false)) {
                room.sendReturnOp(this.tag);
                return true;
            }
            // The result of sendStackOp is returned as is, so false still lets the caller queue
            // the follow-up.
            if (cover.hasAbility(64, false)) {
                return room.sendStackOp(this.tag, this.index);
            }
        }
        return false;
    }

    public final void begin(MethodRewriter room) {
        BattleUnit cover = room.slots[this.tag];
        // The read int is narrowed to a byte, so only its low 8 bits are kept as offset.
        this.offset = (byte) room.readInt();
        // A graded cell gives step 1, which resolves on the actor when linking fails; otherwise
        // step 2 relinks instead.
        if (Base.isGradedCell(this.offset, cover)) {
            this.step = 1;
        } else {
            this.step = 2;
        }
        // Mode 2 is what lets advanceStage apply a StoreRule under flag 31.
        if (cover.hasAbility(31, false)) {
            this.mode = 2;
        }
        MessageThread.broadcastData(new Packet(90, room.baseOffset, toBytes()));
        // A non-negative index names a side that is sent the move first; advanceStage runs here
        // only when no such side is found.
        byte ability = Base.findTargetIndex(this.tag, -1, 1, room.slots);
        if (ability >= 0) {
            room.broadcastMove(ability, this.tag, this.offset, (byte) 1, (byte) -1);
        } else {
            advanceStage(room);
        }
    }

    public final void onResponse(Side actor, MethodRewriter room) {
        // A disabled actor, or no target ability that takes over, goes straight to the follow-up.
        if (actor.isDisabled || !tryTargetAbility(room)) {
            queueFollowUp(room);
        }
    }

    public final void advanceStage(MethodRewriter room) {
        // Steps 1 and 2 share the same start and differ only when linking with the default slot
        // fails. When linking succeeds, the record is queued as type 42 and dealt to the seat.
        switch (this.step) {
            case 1: {
                BattleUnit cover = room.slots[this.tag];
                if (this.mode == 2 && cover.hasFlagMatching(31, false)) {
                    new StoreRule(this.tag, this.offset).applyStore(room);
                } else if (this.mode == 1) {
                    // stateFlag 1 marks the rolled step. CallChain 31 instead sets flag 2 and casts
                    // a check.
                    room.bitReader.mark(this.offset);
                }
                if (Base.canLinkWith(room.slots[room.defaultSlot], cover, this.offset, room.mode)) {
                    room.actionQueue.push(42, this);
                    room.dealToSeat(this.tag);
                } else {
                    resolveSelf(room);
                }
                break;
            }
            case 2: {
                BattleUnit cover = room.slots[this.tag];
                if (this.mode == 2 && cover.hasFlagMatching(31, false)) {
                    new StoreRule(this.tag, this.offset).applyStore(room);
                } else if (this.mode == 1) {
                    room.bitReader.mark(this.offset);
                }
                if (Base.canLinkWith(room.slots[room.defaultSlot], cover, this.offset, room.mode)) {
                    room.actionQueue.push(42, this);
                    room.dealToSeat(this.tag);
                } else {
                    relinkAndFinish(room);
                }
                break;
            }
            // Step 3 does the same reset and relink as relinkAndFinish.
            case 3: {
                Side actor = room.slots[this.tag];
                actor.slotBIndex = -1;
                actor.slotB = null;
                relinkChain(room);
                this.level = 2;
                queueFollowUp(room);
                break;
            }
        }
    }

    public final void resolveSelf(MethodRewriter room) {
        Side actor = room.slots[this.tag];
        actor.slotB = null;
        actor.slotBIndex = -1;
        // The call rule is given the actor as both sides, with 3, 3 and 2 and no slots; only a
        // false result applies the amount here.
        if (!room.sendCallRule(this.tag, this.tag, 3, (byte) 3, (byte) 2, null)) {
            applySelfAmount(room);
        }
    }

    public final void applySelfAmount(MethodRewriter room) {
        Side actor = room.slots[this.tag];
        // Mode 2 uses 300, or 100 with shield type 3; other modes use 3, or 1 with shield type 3.
        // Example: mode 1 with no slotE gives 3 before consumeCount.
        if (room.mode == 2) {
            this.index = actor.slotE != null && actor.slotE.shieldType == 3 ? 100 : 300;
        } else {
            this.index = actor.slotE != null && actor.slotE.shieldType == 3 ? 1 : 3;
        }
        actor.isHidden = actor.isMarked;
        this.index = actor.consumeCount(this.index, (byte) 3, false);
        // If tryActivateSlot does not handle the actor, depth 0 or less goes to sendActionPair
        // with the actor on both sides, and remaining depth tries target abilities before the
        // follow-up.
        if (!room.tryActivateSlot(actor)) {
            if (actor.depth <= 0) {
                room.sendActionPair(this.tag, this.tag);
            } else if (!tryTargetAbility(room)) {
                queueFollowUp(room);
            }
        }
    }

    public final void relinkAndFinish(MethodRewriter room) {
        Side actor = room.slots[this.tag];
        actor.slotB = null;
        actor.slotBIndex = -1;
        relinkChain(room);
        this.level = 2;
        queueFollowUp(room);
    }

    public final void queueFollowUp(MethodRewriter room) {
        boolean queued = false;
        // A positive index tries a fused jump on the actor with value2 as its only slot; if
        // nothing is queued, the action finishes.
        if (this.index > 0) {
            queued = room.sendFusedJump(this.tag, this.tag, new int[] { this.value2 }, (byte) 3, this.index, (byte) 3);
        }
        if (!queued) {
            finish(room);
        }
    }

    public final void finish(MethodRewriter room) {
        // Only level 1 marks value2; the relink paths set level 2 first, so they skip the mark.
        if (this.level == 1) {
            room.bitReader.mark(this.value2);
        }
        room.actionQueue.remove(42);
        Side actor = room.slots[this.tag];
        // A disabled actor drops entry 2 and the turn advances; otherwise the action ends with
        // false.
        if (actor.isDisabled) {
            room.actionQueue.remove(2);
            room.advanceTurn((BattleUnit) actor);
        } else {
            room.endAction(false);
        }
    }
}
