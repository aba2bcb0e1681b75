/*
 * Runs one type-15 action between the acting side at slots[tag] and the target at slots[code], as
 * stages that call each other in turn. start resets the target's per-action counters, queues this
 * record and opens a chain of checks. Each check either pushes a sub-record and hands control to
 * the room or a side, which pauses the chain, or falls through to the next check. Replies come
 * back in through handleResponse, and the damage stages store an amount in index6 before finish.
 * Fields such as state, index6 and step2 are set in one stage and read in later ones, so stage
 * order matters.
 */
package vm.ops;

import app.frame.ExtendedRecord;
import app.game.GameState;
import app.game.room.Base;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import game.card.CardInfo;

public final class BranchPeephole extends ExtendedRecord {
    public BranchPeephole(byte tag, byte code, int[] slots, byte size, byte step, boolean flag) {
        super(tag, code, slots, size, step, flag);
    }

    public BranchPeephole(byte[] data, int offset) {
        super(data, offset);
    }

    /**
     * First link of the check chain: with ability 8 the acting side gets a ConditionalJump (type
     * 163) and the chain pauses; otherwise it moves on to tryAlternateBranch. The same pattern
     * recurs below: the sub-record is pushed, then a locked side triggers a room call at once,
     * while an unlocked side receives the sub-record through setState.
     */
    private boolean tryIntCompareBranch(MethodRewriter room, Side source, Side target) {
        boolean branched = false;
        if (source.hasAbility(8, false)) {
            branched = true;
            ConditionalJump jump = new ConditionalJump(this.tag, this.code);
            room.actionQueue.push(163, jump);
            Side side = room.slots[this.tag];
            if (side.isLocked) {
                room.handleOpenMeld();
            } else {
                side.setState(163, jump);
            }
        } else {
            tryAlternateBranch(room, source, target);
        }
        return branched;
    }

    /**
     * Always returns false. Only one case is special: an uncovered target with terrain type 2 at
     * level 1 sets state 8 and a ttl and skips to the follow-up. Every other path chooses by
     * state: 6 or 9 stage the target reaction, and anything else offers a guard again.
     */
    private boolean handleCompareFallback(MethodRewriter room, Side source, Side target) {
        boolean fallback = false;
        if (!BattleAi.hasCoverage(source, this.slots, this.visible)) {
            Side[] slots = room.slots;
            if (BattleAi.hasTerrainType(target, 2)) {
                if (this.level == 1) {
                    this.state = 8;
                    this.ttl = 1800;
                    stageFollowUp(room);
                    fallback = false;
                    return fallback;
                }
                if (this.state == 6 || this.state == 9) {
                    stageTargetReaction(room);
                    fallback = false;
                    return fallback;
                }
                tryGuard(room, source, target);
                fallback = false;
                return fallback;
            }
        }
        if (this.state == 6 || this.state == 9) {
            stageTargetReaction(room);
        } else {
            tryGuard(room, source, target);
        }
        return fallback;
    }

    /**
     * Resumes the action after the target's reply. For size 5 the guard is offered again while
     * attempts is below 2; handleResponse raises attempts and start zeroes them, so a size-5
     * target gets a second guard after its first answer.
     */
    public final void continueAfterResponse(MethodRewriter room) {
        Side source = room.slots[this.code];
        if (this.size == 5 && source.state.attempts < 2) {
            tryGuard(room, room.slots[this.tag], source);
        } else {
            // State 3 is read later by stageFollowUp, which then clears the acting side's
            // needsRefresh instead of setting it.
            this.state = 3;
            Side a = room.slots[this.tag];
            Side b = room.slots[this.code];
            int pairType = BattleAi.getActionCode(a, b, this);
            boolean parsed = false;
            // Code 4 needs at least two attack actions to queue a CallOp (type 57). Code 5 needs a
            // ready target and an acting side that needs a move, and it runs the BlockEnter (type
            // 165) at once. Any other code, or an unmet condition, leaves parsed false and falls
            // to the follow-up.
            switch (pairType) {
                case 4: {
                    CardInfo[] handA = BattleAi.getAttackActions(a);
                    if (handA != null && handA.length >= 2) {
                        CallOp desc = new CallOp(this.tag, this.code);
                        room.actionQueue.push(57, desc);
                        if (a.isLocked) {
                            room.sendPlay();
                        } else {
                            a.setState(57, desc);
                        }
                        parsed = true;
                    }
                    break;
                }
                case 5: {
                    boolean targetActive = BattleAi.isReady(b);
                    boolean canAttack = BattleAi.needsMove(a, room.slots, room.mode, false);
                    if (targetActive && canAttack) {
                        BlockEnter job = new BlockEnter(a.kind, b.kind);
                        room.actionQueue.push(165, job);
                        job.execute(room);
                        parsed = true;
                    }
                    break;
                }
            }
            if (!parsed) {
                stageFollowUp(room);
            }
        }
    }

    /**
     * Handles the target's reply; content is only looked at when flag 71 matches.
     */
    public final void handleResponse(MethodRewriter room, byte content) {
        Side target = room.slots[this.code];
        // Counted before any branch, so continueAfterResponse sees the raised number of attempts.
        target.state.attempts = target.state.attempts + 1;
        if (target.hasAbility(40, false)) {
            room.sendCallOp(target);
        } else if (target.hasAbility(70, false)) {
            Side actionSide = room.slots[this.tag];
            boolean alive = BattleAi.isReady(actionSide);
            boolean findTarget = BattleAi.canReachAny(target, actionSide, room.slots);
            if (target.state.isLocked && findTarget && alive) {
                FieldRule op = new FieldRule(this.code, this.tag);
                room.actionQueue.push(261, op);
                Side side = room.slots[this.code];
                if (side.isLocked) {
                    room.handleRoundEnd();
                } else {
                    side.setState(261, op);
                }
            } else {
                continueAfterResponse(room);
            }
        } else if (!target.hasFlagMatching(71, false) || (content != 1 || !room.sendSwitchJump(this.code, this.tag, (byte) 2))) {
            continueAfterResponse(room);
        }
    }

    /**
     * Called with the target. A locked target has packet 37 broadcast, and the record on top of
     * the queue, cast to BranchPeephole, takes state 2 and goes straight to the target reaction;
     * state 2 later qualifies for the BlockExit in stageExtraCheck. An unlocked target receives
     * this record as type 17.
     */
    public final void offerGuard(MethodRewriter room, Side source) {
        if (source.isLocked) {
            MessageThread.broadcastData(new Packet(37, room.baseOffset, 3));
            BranchPeephole descriptor = (BranchPeephole) room.actionQueue.top();
            descriptor.state = 2;
            descriptor.stageTargetReaction(room);
        } else {
            source.setState(17, this);
        }
    }

    public final void start(MethodRewriter room, Packet packet, boolean flag, boolean enableFlag) {
        Side actionSide = room.slots[this.tag];
        Side target = room.slots[this.code];
        // step2 becomes 1 only when enableFlag is set and checkSlot rejects the acting side's
        // slots. A step2 of 1 is what lets ability 24 act in stageTargetAbility, and the value is
        // also passed to sendCallRule.
        if (!enableFlag || room.checkSlot(actionSide, this.slots)) {
            this.step2 = 2;
        } else {
            this.step2 = 1;
        }
        this.enabled = flag;
        // Per-action counters start from zero: attempts limits repeated guards in
        // continueAfterResponse, and drawCount limits slot commands in tryGuard.
        target.state.attempts = 0;
        target.state.drawCount = 0;
        target.state.pending = false;
        if (actionSide.state.isActive) {
            actionSide.state.isRooted = true;
        }
        actionSide.state.spent = true;
        if (flag) {
            actionSide.state.name++;
        }
        // A type-15 entry already on top is popped first, so the new action replaces it instead of
        // stacking on it.
        if (room.actionQueue.topType() == 15) {
            room.actionQueue.pop();
        }
        room.actionQueue.push(15, this);
        room.annotator.record(this);
        if (packet != null) {
            MessageThread.broadcastData(packet);
        }
        checkResponders(room, actionSide, target);
    }

    /**
     * With enabled set, any backup target sends a tile swap, ends the chain here and returns true.
     * When enabled is off, or the match list is null or empty, the checks start at
     * tryIntCompareBranch.
     */
    public final boolean checkResponders(MethodRewriter room, Side actionSide, Side target) {
        boolean pushed = false;
        if (!this.enabled) {
            tryIntCompareBranch(room, actionSide, target);
        } else {
            BattleUnit[] matches = Base.getBackupTargets(target, actionSide, room.slots, -1);
            if (matches != null && matches.length > 0) {
                pushed = true;
                room.sendTileSwap(target, actionSide);
            }
            if (!pushed) {
                tryIntCompareBranch(room, actionSide, target);
            }
        }
        return pushed;
    }

    /**
     * Picks a reaction by action code. Code 8 needs slotC or slotD on the target and queues a
     * RegisterRelease (type 55); code 9 needs a non-empty node list and queues an InspectOp (type
     * 63). Any other code, or a failed condition, goes on to stageResolve.
     */
    public final void stageTargetReaction(MethodRewriter room) {
        Side actionSide = room.slots[this.tag];
        Side target = room.slots[this.code];
        switch (BattleAi.getActionCode(actionSide, target, this)) {
            case 8: {
                if (target.slotC != null || target.slotD != null) {
                    RegisterRelease descriptor = new RegisterRelease(this.tag, this.code);
                    room.actionQueue.push(55, descriptor);
                    if (actionSide.isLocked) {
                        room.sendTrade();
                    } else {
                        actionSide.setState(55, descriptor);
                    }
                    break;
                } else {
                    stageResolve(room);
                    break;
                }
            }
            case 9: {
                CardInfo[] inspectCards = target.buildNodes(false, true, false, false);
                if (inspectCards != null && inspectCards.length > 0) {
                    InspectOp descriptor2 = new InspectOp(this.tag, this.code);
                    room.actionQueue.push(63, descriptor2);
                    if (actionSide.isLocked) {
                        room.sendCancel();
                    } else {
                        actionSide.setState(63, descriptor2);
                    }
                    break;
                } else {
                    stageResolve(room);
                    break;
                }
            }
            default:
                stageResolve(room);
                break;
        }
    }

    /**
     * Ability 43 plus reach to the target queues a BranchHandler (type 185); otherwise
     * tryTriggerCheck runs.
     */
    public final boolean tryAlternateBranch(MethodRewriter room, Side actionSide, Side target) {
        boolean alternateBranch = false;
        boolean canApply = BattleAi.canReach(actionSide, target);
        if (actionSide.hasAbility(43, false) && canApply) {
            alternateBranch = true;
            BranchHandler alternateData = new BranchHandler(this.tag, this.code);
            room.actionQueue.push(185, alternateData);
            Side controlledSide = room.slots[this.tag];
            // A locked side does not keep the entry: packet 62 is broadcast, the 185 entry is
            // removed again and the handler is applied with flag false right away.
            if (controlledSide.isLocked) {
                MessageThread.broadcastData(new Packet(62, room.baseOffset, 3));
                room.actionQueue.remove(185);
                BranchHandler.applyWithFlag(room, false);
            } else {
                controlledSide.setState(185, alternateData);
            }
        } else {
            tryTriggerCheck(room, actionSide, target);
        }
        return alternateBranch;
    }

    public final void stageResolve(MethodRewriter room) {
        int segmentEntries = this.cost(room.slots); // the 杀's damage, as stageAmount deals it
        // When sendCallRule returns true this record stops here; only on false does the amount
        // stage run.
        if (!room.sendCallRule(this.code, this.tag, segmentEntries, this.level, this.step2, this.slots)) {
            stageAmount(room);
        }
    }

    /**
     * Only size 3 with ability 71 tries a switch jump from tag to code with argument 1. A false
     * result, or any other case, continues to tryRelJump.
     */
    public final boolean tryTriggerCheck(MethodRewriter room, Side actionSide, Side target) {
        boolean consumed = false;
        if (this.size == 3 && actionSide.hasAbility(71, false)) {
            consumed = room.sendSwitchJump(this.tag, this.code, (byte) 1);
        }
        if (!consumed) {
            tryRelJump(room, actionSide, target);
        }
        return consumed;
    }

    public final void stageAmount(MethodRewriter room) {
        Side actionSide = room.slots[this.tag];
        Side target = room.slots[this.code];
        // Builds the amount step by step. Example: size 4 gives 1, the unconditional step adds 1
        // and flag adds 1, so 3; action code 12 against an empty linkSet adds one more. For an
        // uncovered target, shield type 2 adds 1 at level 2, and shield type 3 resets the total to
        // 1. The total is at least 1 when it reaches index6.
        int adjustment = 0;
        if (this.size == 4) {
            adjustment++;
        } else if (actionSide.state.evadeBonus > 0) {
            adjustment++;
        }
        adjustment++;
        if (this.flag) {
            adjustment++;
        }
        if (BattleAi.getActionCode(actionSide, target, this) == 12 && target.linkSet.size <= 0) {
            adjustment++;
        }
        if (!BattleAi.hasCoverage(actionSide, this.slots, this.visible) && target.slotE != null) {
            switch (target.slotE.shieldType) {
                case 2: {
                    switch (this.level) {
                        case 2: {
                            adjustment++;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    adjustment = 1;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        this.index6 = adjustment;
        if (this.index6 > 0 && (this.level == 3 || this.level == 2)) {
            // At levels 2 and 3 the target's isHidden is copied from isMarked before consumeCount
            // runs.
            target.isHidden = target.isMarked;
        }
        if (this.index6 > 0) {
            // consumeCount can change the amount. Under the strict rule, an acting side with depth
            // 1 or less also folds the target's whole depth into it and zeroes that depth: a
            // result of 2 with target depth 3 becomes 5, and depth becomes 0.
            this.index6 = target.consumeCount(this.index6, this.level, false);
            if (GameState.resources.strict && actionSide.depth <= 1 && target.depth > 0) {
                this.index6 += target.depth;
                target.depth = 0;
            }
            // If tryActivateSlot does not handle the target, a target at depth 0 or less goes to
            // sendActionPair with code and tag swapped, while any remaining depth leads to the
            // counter check.
            if (!room.tryActivateSlot(target)) {
                if (target.depth <= 0) {
                    room.sendActionPair(this.code, this.tag);
                } else {
                    stageCounterCheck(room);
                }
            }
        } else {
            stageFollowUp(room);
        }
    }

    /**
     * Action code 3 queues a RelJump (type 164) for the side at the acting side's kind; any other
     * code moves on to trySecondaryJump.
     */
    public final boolean tryRelJump(MethodRewriter room, Side actionSide, Side target) {
        boolean skipped = false;
        if (BattleAi.getActionCode(actionSide, target, this) == 3) {
            skipped = true;
            RelJump descriptor = new RelJump(actionSide.kind, target.kind);
            room.actionQueue.push(164, descriptor);
            Side side = room.slots[actionSide.kind];
            if (side.isLocked) {
                room.handleMeldCall();
            } else {
                side.setState(164, descriptor);
            }
        } else {
            trySecondaryJump(room, actionSide, target);
        }
        return skipped;
    }

    /**
     * The counter check is skipped when the acting side is disabled or lacks flag 62, and control
     * goes straight to target abilities. Otherwise tryPairSlots decides: false also leads to
     * target abilities, and true ends this path here.
     */
    public final void stageCounterCheck(MethodRewriter room) {
        Side actionSide = room.slots[this.tag];
        Side target = room.slots[this.code];
        boolean condition;
        if (actionSide.isDisabled || !actionSide.hasFlagMatching(62, false)) {
            condition = true;
        } else {
            condition = !room.tryPairSlots(actionSide.kind, target.kind);
        }
        if (condition) {
            stageTargetAbility(room);
        }
    }

    /**
     * Action code 11 queues a CompareJump2 (type 170); any other code moves on to tryLevelEffect.
     */
    public final boolean trySecondaryJump(MethodRewriter room, Side actionSide, Side target) {
        boolean branchTaken = false;
        if (BattleAi.getActionCode(actionSide, target, this) == 11) {
            branchTaken = true;
            CompareJump2 descriptor = new CompareJump2(actionSide.kind, target.kind);
            room.actionQueue.push(170, descriptor);
            Side side = room.slots[actionSide.kind];
            if (side.isLocked) {
                room.handlePong();
            } else {
                side.setState(170, descriptor);
            }
        } else {
            tryLevelEffect(room, actionSide, target);
        }
        return branchTaken;
    }

    public final void stageTargetAbility(MethodRewriter room) {
        Side actionSide = room.slots[this.tag];
        Side target = room.slots[this.code];
        boolean descriptor = false;
        // Only the first ability found in the order 24, 32, 54, 26, 28, 64 is considered. CallChain
        // 24 with stateValue 2 goes to the follow-up without checking the rest.
        if (!target.isDisabled) {
            if (target.hasAbility(24, false)) {
                if (this.step2 == 1) {
                    descriptor = true;
                    room.sendRequestList(this.code, this.slots);
                }
            } else if (target.hasAbility(32, false)) {
                descriptor = true;
                // The offered cost is derived from the amount in index6 and the room mode.
                int effect = BattleAi.calcLevelCost(this.index6, room.mode);
                room.sendTileOffer(this.code, this.index6, effect);
            } else if (target.hasAbility(54, false)) {
                descriptor = true;
                room.sendReturnOp(this.code);
            } else if (target.hasAbility(26, false)) {
                // Abilities 26 and 28 also need an acting side that is not disabled.
                if (!actionSide.isDisabled) {
                    descriptor = true;
                    room.sendDispatchOp(this.code, this.tag);
                }
            } else if (target.hasAbility(28, false)) {
                if (!actionSide.isDisabled) {
                    descriptor = true;
                    room.sendSlotPair(this.code, this.tag);
                }
            } else if (target.hasAbility(64, false)) {
                // Here the result of sendStackOp decides whether the follow-up still runs.
                descriptor = room.sendStackOp(this.code, this.index6);
            }
        }
        if (!descriptor) {
            stageFollowUp(room);
        }
    }

    /**
     * With enabled set, ability 65 on the target, or else flag 65 on the acting side, plus an ally
     * cell sends a meld offer to that side: 2 if the other side has a target link, 1 if not. A
     * target with ability 65 but no ally cell blocks the flag-65 branch. The offer does not end
     * the method: the terrain checks below run either way, and the returned flag only reports the
     * offer.
     */
    public final boolean tryLevelEffect(MethodRewriter room, Side actionSide, Side target) {
        boolean handled = false;
        if (this.enabled) {
            if (target.hasAbility(65, false)) {
                if (BattleAi.hasAllyCell(this.slots, actionSide)) {
                    handled = true;
                    int skip = actionSide.hasTargetLink() ? 2 : 1;
                    room.sendMeldOffer(target.kind, (byte) 2, skip);
                }
            } else if (actionSide.hasFlagMatching(65, false) && BattleAi.hasAllyCell(this.slots, actionSide)) {
                handled = true;
                int pre = target.hasTargetLink() ? 2 : 1;
                room.sendMeldOffer(actionSide.kind, (byte) 2, pre);
            }
        }
        // An uncovered target with terrain type 1 whose cells are all clear for the acting side
        // sets state 4 and skips to the follow-up. Every other case goes through
        // handleCompareFallback.
        if (!BattleAi.hasCoverage(actionSide, this.slots, this.visible)) {
            Side[] slots = room.slots;
            if (BattleAi.hasTerrainType(target, 1)) {
                if (Base.allCellsClear(this.slots, actionSide)) {
                    this.state = 4;
                    stageFollowUp(room);
                } else {
                    handleCompareFallback(room, actionSide, target);
                }
            } else {
                handleCompareFallback(room, actionSide, target);
            }
        } else {
            handleCompareFallback(room, actionSide, target);
        }
        return handled;
    }

    public final void stageFollowUp(MethodRewriter room) {
        boolean queued = false;
        Side actionSide = room.slots[this.tag];
        // Under dodgeResetRule the acting side's needsRefresh is cleared for state 3 and set for
        // any other state; tryGuard requires needsRefresh on its target before it offers a guard.
        if (room.liveness.dodgeResetRule) {
            if (this.state == 3) {
                actionSide.state.needsRefresh = false;
            } else {
                actionSide.state.needsRefresh = true;
            }
        }
        // A positive amount at level 3 or 2 tries a fused jump: level 3 passes 3 and 1, level 2
        // passes 2 and 0. If the jump is not queued, or the level is another one, the extra check
        // runs.
        if (this.index6 > 0 && (this.level == 3 || this.level == 2)) {
            int mode = 1;
            int preserve = 3;
            if (this.level == 2) {
                preserve = 2;
                mode = 0;
            }
            queued = room.sendFusedJump(this.tag, this.code, this.slots, (byte) preserve, this.index6, (byte) mode);
        }
        if (!queued) {
            stageExtraCheck(room);
        }
    }

    public final boolean tryGuard(MethodRewriter room, Side actionSide, Side target) {
        boolean variableSet = false;
        // A guard path is taken only when the target needs a refresh, has no evade bonus and the
        // action is not visible; otherwise the target reaction is staged directly.
        boolean canBreak = target.state.needsRefresh && target.state.evadeBonus <= 0;
        if (canBreak && !this.visible) {
            if (!BattleAi.hasCoverage(actionSide, this.slots, this.visible)) {
                Side[] slots = room.slots;
                if (BattleAi.hasTerrainType(target, 0)) {
                    // An uncovered target with terrain type 0 gets slot commands instead of a
                    // guard: one per action normally, two for size 5 (at drawCount 0, then 1).
                    // After that the guard offer follows. Only a sent slot command makes this
                    // method return true.
                    if (target.state.drawCount <= 0 || (this.size == 5 && target.state.drawCount <= 1)) {
                        target.state.drawCount = target.state.drawCount + 1;
                        room.sendSlotCommand(this.code);
                        variableSet = true;
                    } else {
                        offerGuard(room, target);
                    }
                    return variableSet;
                }
            }
            offerGuard(room, target);
        } else {
            stageTargetReaction(room);
        }
        return variableSet;
    }

    public final void stageExtraCheck(MethodRewriter room) {
        boolean flowStopped = false;
        Side actionSide = room.slots[this.tag];
        Side target = room.slots[this.code];
        boolean alive = BattleAi.isReady(target);
        boolean liveAttack = BattleAi.needsMove(actionSide, room.slots, room.mode, false);
        // The block runs at most once per record, because active stays set. Under followUpRule,
        // with a ready target and an acting side that needs a move, states 2, 5, 6, 7 and 9 run a
        // BlockExit (type 178) and stop here; any other case goes to finish.
        if (!this.active && GameState.resources.followUpRule && alive && liveAttack) { // the opening's 极限卡, as at 377
            this.active = true;
            if (this.state == 2 || this.state == 6 || this.state == 9 || this.state == 5 || this.state == 7) {
                flowStopped = true;
                BlockExit descriptor = new BlockExit(actionSide.kind, target.kind);
                room.actionQueue.push(178, descriptor);
                descriptor.execute(room);
            }
        }
        if (!flowStopped) {
            finish(room);
        }
    }

    public final void finish(MethodRewriter room) {
        // drop this action and resume whatever is now on top of the queue
        room.actionQueue.remove(15);
        switch (room.actionQueue.topType()) {
            case 51: {
                ((StoreOp2) room.actionQueue.peekCard()).advanceIndex(room);
                break;
            }
            case 66: {
                ((SwitchChain) room.actionQueue.peekCard()).nextTarget(room);
                break;
            }
            // Marks the GotoChain's current candidate: with mode 3, values[2] becomes 2 and state
            // becomes 2 before the next candidate is tried.
            case 212: {
                GotoChain descriptor2 = (GotoChain) room.actionQueue.top();
                descriptor2.values[descriptor2.mode - 1] = 2;
                descriptor2.state = (byte) (descriptor2.mode - 1);
                descriptor2.nextCandidate(room);
                break;
            }
            // Removes the 262 entry and resumes the BranchPeephole beneath it, so the entry under
            // 262 must be one.
            case 262: {
                room.actionQueue.top();
                room.actionQueue.remove(262);
                ((BranchPeephole) room.actionQueue.top()).continueAfterResponse(room);
                break;
            }
            // A disabled acting side drops entry 4 and the turn advances; otherwise the room
            // handles turn state.
            default: {
                Side actionSide = room.slots[this.tag];
                if (actionSide.isDisabled) {
                    room.actionQueue.remove(4);
                    room.advanceTurn((BattleUnit) actionSide);
                } else {
                    room.handleTurnState();
                }
                break;
            }
        }
    }
}
