/*
 * Turns one LoadDispatch request into a decision on whether to queue the acting unit's action
 * (s.blockState). Most options look up a Side in the owner's slots at op.mode; options 9 and 14
 * instead take it from the message at action-queue position 1. Each branch sets bToQueue and, for
 * some, clears bWait. A recognised option then ends in one of two outcomes: queueAction with the
 * wait flag, or byte message 64 carrying the unit's kind.
 */
package app.codegen;

import vm.ops.ArrayOp;
import vm.ops.InvokeOp2;
import vm.ops.CallChain;
import vm.ops.IterRule;
import vm.ops.MoveOp;
import vm.ops.LoopRule;
import vm.ops.FlushRule;
import vm.ops.LoadDispatch;
import vm.ops.ArrayLoopRule;
import vm.ops.StoreJump2;
import vm.ops.StoreOp;
import vm.ops.StoreOp2;
import vm.ops.SwitchOp;
import vm.ops.SwitchOp2;
import app.game.room.Side;

/**
 * Holds only a static method, so no state is kept between calls.
 */
public final class ActionDispatcher {

    /* Decides by request kind whether the action is queued and whether to
       wait for it; otherwise reports 64 for the acting unit. Unknown
       kinds are ignored. */
    public static final void dispatch(final InstructionSelector s, final LoadDispatch op) {
        // The defaults are not queued and waiting. A branch waits unless it clears bWait, which
        // options 7, 11 and 14 do, and option 9 does through its type table.
        boolean bToQueue = false;
        boolean bWait = true;

        // op.option selects the rule. Options 0 to 8 and 10 to 13 index the owner's slots with
        // op.mode.
        switch (op.option) {
            case 0: {
                final Side fetched = s.blockState.owner.slots[op.mode];
                // If the fetched side has the acting unit's kind, the countSides result decides,
                // queuing at 2 or less. Otherwise the side must be viable and some score must be
                // above 0.
                if (fetched.kind == s.blockState.kind) {
                    bToQueue = Conflicts.countSides(true, Boolean.valueOf(true), fetched) <= 2;
                } else {
                    bToQueue = s.isViable(fetched, true) && s.anyScoreAbove(0);
                }
                break;
            }
            case 1:
            case 2: {
                final Side fetched = s.blockState.owner.slots[op.mode];
                if (fetched.kind == s.blockState.kind) {
                    // Unlike option 0, a matching kind queues without any count limit here,
                    // although the link check below can still cancel it.
                    bToQueue = true;
                } else if (s.isViable(fetched, true)
                        && s.anyScoreAbove(0)) {
                    bToQueue = true;
                } else {
                    bToQueue = false;
                }
                // Only a tentative yes is re-examined, so the queued message is read only in that
                // case.
                if (bToQueue) {
                    final Side foe;
                    // Request 2 takes the source from a MoveOp at queue position 1 and
                    // request 1 from a SwitchOp. Either cast fails if the queued message has
                    // another type.
                    if (op.option == 2) {
                        final MoveOp msg = (MoveOp) s.blockState.owner.actionQueue.cardAt(1);
                        foe = s.blockState.owner.slots[msg.tag];
                    } else {
                        final SwitchOp msg = (SwitchOp) s.blockState.owner.actionQueue.messageAt(1);
                        foe = s.blockState.owner.slots[msg.kind];
                    }
                    /* a bound unit is not queued while the source can be hit */
                    if (fetched.hasTargetLink() && s.isViable(foe, true)) {
                        bToQueue = false;
                    }
                }
                break;
            }
            case 3: {
                final Side fetched = s.blockState.owner.slots[op.mode];
                // Status 45 on the fetched side rules out queuing entirely, and bToQueue stays
                // false.
                if (!fetched.hasStatus(45, false)) {
                    // This rule is tested before the kind comparison: owner index 1 acting on a
                    // side with owner index 0 and depth at most 1 is always queued.
                    if (s.blockState.ownerIndex == 1
                            && fetched.ownerIndex == 0
                            && fetched.depth <= 1) {
                        bToQueue = true;
                    } else if (fetched.kind == s.blockState.kind) {
                        // Option 3 counts matching links, while option 4 uses countSides. In both,
                        // the count must be 0 or less to queue.
                        bToQueue = Conflicts.countMatchingLinks(fetched) <= 0;
                    } else if (s.blockState.depth > 1
                            && s.isViable(fetched, true)
                            && s.anyScoreAbove(0)) {
                        // A different kind also needs the acting unit's depth above 1. Even then,
                        // a fetched side with depth above 2 and more than 2 links is refused. For
                        // example, depth 3 with 3 links gives false, and depth 2 with 5 links
                        // gives true.
                        bToQueue = !(fetched.depth > 2
                                && fetched.linkSet.size > 2);
                    }
                }
                break;
            }
            case 4: {
                final Side fetched = s.blockState.owner.slots[op.mode];
                // Same shape as option 3; only the same-kind test differs.
                if (!fetched.hasStatus(45, false)) {
                    if (s.blockState.ownerIndex == 1
                            && fetched.ownerIndex == 0
                            && fetched.depth <= 1) {
                        bToQueue = true;
                    } else if (fetched.kind == s.blockState.kind) {
                        bToQueue = Conflicts.countSides(true, Boolean.valueOf(true), fetched) <= 0;
                    } else if (s.blockState.depth > 1
                            && s.isViable(fetched, true)
                            && s.anyScoreAbove(0)) {
                        bToQueue = !(fetched.depth > 2
                                && fetched.linkSet.size > 2);
                    }
                }
                break;
            }
            case 5:
            case 6:
                // Options 5 and 6 only ask canPick. Option 7 asks the same but does not wait.
                bToQueue = s.canPick(0, s.blockState.owner.slots[op.mode], true);
                break;
            case 7:
                bToQueue = s.canPick(0, s.blockState.owner.slots[op.mode], true);
                bWait = false;
                break;
            case 8: {
                final Side fetched = s.blockState.owner.slots[op.mode];
                if (fetched.kind == s.blockState.kind) {
                    bToQueue = true;
                    // For a matching kind, a positive side count replaces the yes with the inverse
                    // of canAttack on the StoreOp2 at queue position 1. A count of 0 leaves it
                    // queued.
                    if (Conflicts.countSides(true, Boolean.valueOf(true), fetched) > 0) {
                        bToQueue = !AttackChecker.canAttack(
                            s, (StoreOp2) s.context.actionQueue.messageAt(1));
                    }
                } else {
                    bToQueue = s.isViable(fetched, true)
                            && s.anyScoreAbove(0);
                }
                break;
            }
            case 9: {
                /* find the target of the queued message; mode picks the
                   checks, wait whether to wait for the action */
                int mode;
                byte target;
                boolean wait;
                // The message type at position 1 picks which field holds the target slot, check
                // mode 1 or 2, and whether to wait. Each cast presumes the message has the class
                // paired with its type code.
                switch (s.blockState.owner.actionQueue.typeAt(1)) {
                case 22:
                    target = ((SwitchOp) s.blockState.owner.actionQueue.cardAt(1)).sub;
                    mode = 1;
                    wait = true;
                    break;
                case 28:
                    target = ((MoveOp) s.blockState.owner.actionQueue.cardAt(1)).code;
                    mode = 1;
                    wait = true;
                    break;
                case 29: {
                    final byte requested = ((IterRule) s.blockState.owner.actionQueue.cardAt(1)).value1;
                    // Types 29 and 32 drop the requested slot when that context slot has status
                    // 45. The target becomes -1, no check runs, and the action is not queued.
                    target = s.context.slots[requested].hasStatus(45, false) ? (byte) -1 : requested;
                    mode = 1;
                    wait = true;
                    break;
                }
                case 32: {
                    final byte requested = ((CallChain) s.blockState.owner.actionQueue.cardAt(1)).code;
                    target = s.context.slots[requested].hasStatus(45, false) ? (byte) -1 : requested;
                    mode = 1;
                    wait = true;
                    break;
                }
                case 35:
                    target = ((LoopRule) s.blockState.owner.actionQueue.cardAt(1)).value2;
                    mode = 2;
                    wait = true;
                    break;
                case 38:
                    target = ((ArrayLoopRule) s.blockState.owner.actionQueue.cardAt(1)).value2;
                    mode = 2;
                    wait = false;
                    break;
                case 41:
                    target = ((ArrayOp) s.blockState.owner.actionQueue.cardAt(1)).typeId;
                    mode = 1;
                    wait = true;
                    break;
                case 46:
                    target = ((InvokeOp2) s.blockState.owner.actionQueue.cardAt(1)).mode7;
                    mode = 1;
                    wait = false;
                    break;
                case 51:
                    target = ((StoreOp2) s.blockState.owner.actionQueue.cardAt(1)).right;
                    mode = 1;
                    wait = false;
                    break;
                case 138:
                    target = ((FlushRule) s.blockState.owner.actionQueue.cardAt(1)).value0;
                    mode = 2;
                    wait = true;
                    break;
                case 143:
                    target = ((StoreJump2) s.blockState.owner.actionQueue.cardAt(1)).kind;
                    mode = 1;
                    wait = false;
                    break;
                case 145:
                    target = ((StoreOp) s.blockState.owner.actionQueue.cardAt(1)).mode;
                    mode = 1;
                    wait = false;
                    break;
                case 150: {
                    final SwitchOp2 msg = (SwitchOp2) s.blockState.owner.actionQueue.messageAt(1);
                    // Type 150 picks the mode from the slot's marked flag: mode 2 if marked,
                    // otherwise mode 1.
                    mode = s.context.slots[msg.extraA].isMarked ? 2 : 1;
                    target = msg.extraA;
                    wait = false;
                    break;
                }
                default:
                    // Unknown types leave mode and target at -1, so bToQueue stays false and no
                    // waiting is asked.
                    wait = false;
                    target = -1;
                    mode = -1;
                    break;
                }

                /* even and odd rounds swap the checks */
                if (mode >= 0 && target >= 0) {
                    final Side foe = s.blockState.owner.slots[target];
                    switch (mode) {
                    case 1:
                        // Mode 1 on an even count asks isViable with a positive score, and on an
                        // odd count asks canPick. Mode 2 reverses this without the score test: for
                        // example, a count of 3 in mode 2 asks only isViable.
                        bToQueue = op.count % 2 == 0
                                ? s.isViable(foe, true) && s.anyScoreAbove(0)
                                : s.canPick(0, foe, true);
                        break;
                    case 2:
                        bToQueue = op.count % 2 == 0
                                ? s.canPick(0, foe, true)
                                : s.isViable(foe, true);
                        break;
                    default:
                        break;
                    }
                }
                // The table's wait flag applies whether or not the action is queued.
                bWait = wait;
                break;
            }
            case 10:
            case 12:
            case 13: {
                final Side fetched = s.blockState.owner.slots[op.mode];
                // && binds tighter than ||, so a matching kind queues regardless of viability.
                bToQueue = fetched.kind == s.blockState.kind
                        || s.isViable(fetched, true) && s.anyScoreAbove(0);
                break;
            }
            case 11: {
                final Side fetched = s.blockState.owner.slots[op.mode];
                bToQueue = fetched.kind == s.blockState.kind
                        || s.isViable(fetched, true) && s.anyScoreAbove(0);
                // Option 11 is option 10's rule without waiting.
                bWait = false;
                break;
            }
            case 14: {
                // The holder is the context slot named by the SwitchOp2's extraA. If marked, it
                // must be pickable; otherwise it must be viable with a positive score. This option
                // never waits.
                final SwitchOp2 msg = (SwitchOp2) s.blockState.owner.actionQueue.messageAt(1);
                final Side holder = s.context.slots[msg.extraA];
                if (holder.isMarked) {
                    bToQueue = s.canPick(0, holder, true);
                } else {
                    bToQueue = s.isViable(holder, true)
                            && s.anyScoreAbove(0);
                }
                bWait = false;
                break;
            }
            default:
                // Returning here sends neither queueAction nor message 64.
                return;
        }

        if (bToQueue) {
            s.queueAction(bWait);
        } else {
            // A refusal is reported as byte message 64 with the acting unit's kind.
            s.sendByteMessage(64, s.blockState.kind);
        }
    }

}
