/*
 * Completes a slot choice for a pending action. executeIndexed broadcasts the given packet, and
 * when state is 3 it first takes the chosen index out of the acting player's holdings and records
 * this choice. rank then picks which action type to fetch from the queue, and with state 3 the
 * index is copied into it and graded by a Base check into 1 or 2. Base.findTargetIndex decides
 * whether another slot must still be asked: if so, a move prompt is broadcast to it; otherwise the
 * action runs its next step directly.
 */
package vm.ops;

import app.frame.SlotPacket;
import app.game.room.Base;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * Applies the chosen index to the queued action selected by rank, then either moves it
 * to the next slot or runs it.
 */
public final class IndexedStore extends SlotPacket {

    public IndexedStore(byte playerIndex, byte index0, byte rank, byte index1) {
        super(playerIndex, index0, rank, index1);
    }

    public final void executeIndexed(MethodRewriter context, Packet payloadPkt) {
        MessageThread.broadcastData(payloadPkt);

        // state 3 means an index was actually chosen. Any other state skips both this bookkeeping
        // and the field updates below, so the queued action keeps its earlier values.
        if (state == 3) {
            Side player1 = context.slots[kind];
            // Flag 41 is checked first, and flag 27 is only tried when 41 does not match. With
            // neither, the index stays with the player, though the choice is still recorded.
            if (player1.hasFlagMatching(41, false)) {
                player1.releaseItem(this.index);
                player1.onIndexChanged(this.position);
            } else if (player1.hasFlagMatching(27, false)) {
                player1.removeFlag(this.index);
                context.bitReader.record(this.position);
            }
            context.annotator.record(this);
        }

        // A non-negative slotIdx names a further slot to prompt with this rank; a negative one
        // means the action can proceed now.
        byte slotIdx = Base.findTargetIndex(group, kind, rank, context.slots);
        Side player2 = context.slots[group];

        // Each rank expects one action type at the queue head; the cast throws if a different type
        // is there.
        switch (rank) {
        case 0: {
            ArrayOp arg = (ArrayOp) context.actionQueue.peekArg();
            if (this.state == 3) {
                arg.index4 = this.index;
                if (Base.isNotOfType(arg.index4, player2)) {
                    arg.padding = 1;
                } else {
                    arg.padding = 2;
                }
            }
            // Here the action stays where peekArg found it and only the move prompt is sent, with
            // rank 0 and the acting kind.
            if (slotIdx >= 0) {
                context.broadcastMove(slotIdx, group, arg.index4, (byte) 0, kind);
            } else {
                arg.advanceIndex(context);
            }
            break;
        }
        case 1: {
            IncrementOp arg = (IncrementOp) context.actionQueue.peekArg();
            if (this.state == 3) {
                arg.offset = this.index;
                if (Base.isGradedCell(arg.offset, player2)) {
                    arg.step = 1;
                } else {
                    arg.step = 2;
                }
            }
            if (slotIdx >= 0) {
                context.broadcastMove(slotIdx, group, arg.offset, (byte) 1, kind);
            } else {
                arg.advanceStage(context);
            }
            break;
        }
        // Example: with state 3 and index 5, limit becomes 5, and minimum becomes 1 if
        // isNotDefensive(5, player2) holds, else 2. With a slot to ask, the action is pushed under
        // 137 before the prompt; otherwise executeBranch runs it.
        case 2: {
            ValueBranch arg = (ValueBranch) context.actionQueue.topCard();
            if (this.state == 3) {
                arg.limit = this.index;
                if (Base.isNotDefensive(arg.limit, player2)) {
                    arg.minimum = 1;
                } else {
                    arg.minimum = 2;
                }
            }
            if (slotIdx >= 0) {
                context.actionQueue.push(137, arg);
                context.broadcastMove(slotIdx, group, arg.limit, (byte) 2, kind);
            } else {
                arg.executeBranch(context);
            }
            break;
        }
        case 3: {
            PutRule arg = (PutRule) context.actionQueue.topCard();
            if (this.state == 3) {
                arg.value2 = this.index;
                if (Base.canRetreatCell(arg.value2, player2)) {
                    arg.value3 = 1;
                } else {
                    arg.value3 = 2;
                }
            }
            if (slotIdx >= 0) {
                // Ranks 3, 4 and 5 use pushStateCard (with 135, 134 and 114), while ranks 2 and 7
                // use push (with 137 and 180).
                context.actionQueue.pushStateCard(135, arg);
                context.broadcastMove(slotIdx, group, arg.value2, (byte) 3, kind);
            } else {
                arg.applyPut(context);
            }
            break;
        }
        // Rank 4 copies the index without grading it, so no 1 or 2 verdict is set.
        case 4: {
            IfMergeRef arg = (IfMergeRef) context.actionQueue.topCard();
            if (this.state == 3) {
                arg.index = this.index;
            }
            if (slotIdx >= 0) {
                context.actionQueue.pushStateCard(134, arg);
                context.broadcastMove(slotIdx, group, arg.index, (byte) 4, kind);
            } else {
                arg.attemptMerge(context);
            }
            break;
        }
        case 5: {
            ValueOp arg = (ValueOp) context.actionQueue.topCard();
            if (this.state == 3) {
                arg.limit = this.index;
                if (Base.isNotOfType(arg.limit, player2)) {
                    arg.mode = 1;
                } else {
                    arg.mode = 2;
                }
            }
            if (slotIdx >= 0) {
                context.actionQueue.pushStateCard(114, arg);
                context.broadcastMove(slotIdx, group, arg.limit, (byte) 5, kind);
            } else {
                arg.emitLoad(context);
            }
            break;
        }
        case 6: {
            StoreJump2 arg = (StoreJump2) context.actionQueue.peekArg();
            if (this.state == 3) {
                arg.total = this.index;
                if (Base.isNotMoving(arg.total, player2)) {
                    arg.bonus = 1;
                } else {
                    arg.bonus = 2;
                }
            }
            if (slotIdx >= 0) {
                context.broadcastMove(slotIdx, group, arg.total, (byte) 6, kind);
            } else {
                arg.emitStore(context);
            }
            break;
        }
        case 7: {
            CallOp2 arg = (CallOp2) context.actionQueue.topCard();
            if (this.state == 3) {
                arg.count = this.index;
                if (Base.isFlyerCell(arg.count, player2)) {
                    arg.status = 1;
                } else {
                    arg.status = 2;
                }
            }
            if (slotIdx >= 0) {
                context.actionQueue.push(180, arg);
                context.broadcastMove(slotIdx, group, arg.count, (byte) 7, kind);
            } else {
                arg.toggle(context);
            }
            break;
        }
        // Ranks outside 0 to 7 do nothing after the broadcast and the state 3 bookkeeping.
        default:
            break;
        }
    }
}
