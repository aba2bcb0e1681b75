/*
 * Applies a computed value to a series of seats listed in payload, with padding as the 1-based
 * cursor and mode as the count. tryFuse offers the rewriter a call rule and falls back to operand.
 * operand derives count from flagA, the rewriter mode and the seat's shield type, consumes it, and
 * either sends an action pair or goes to dispatchNext. dispatchNext sends at most one flag-driven
 * request and otherwise calls advance. advance picks the next live, marked seat or, once the list
 * is exhausted, writes trailer into the queued operation beneath and resumes it.
 */
package vm.ops;

import app.frame.ConfigMessage;
import app.slots.BattleAi;
import app.game.room.MethodRewriter;
import app.game.room.Side;

/**
 * 依次处理多个目标座位的记录节点
 */
public final class FusedJump extends ConfigMessage {

    public FusedJump(byte tag, byte mode, int[] slots, byte overflow, byte[] seats) {
        super(tag, mode, slots, overflow, seats);
    }

    /**
     * 先尝试由重写器直接处理，不成功时计算数值
     *
     * @param rewriter 方法重写器实例
     */
    public final void tryFuse(MethodRewriter rewriter) {
        // A true return from sendCallRule means the rewriter handles this step, so operand is
        // skipped.
        if (!rewriter.sendCallRule(subType, typeId, flagA, flagB, trailer, values)) {
            operand(rewriter);
        }
    }

    /**
     * 按模式和目标效果计算数值并作用到当前目标
     *
     * @param rewriter 方法重写器实例
     */
    public final void operand(MethodRewriter rewriter) {
        Side base = rewriter.slots[subType];
        // Clearing isMarked means advance will pass over a later duplicate of this seat in
        // payload.
        base.isMarked = false;
        // Example in mode 2: flagA 50 with shieldType 2 and flagB 2 gives 150, while shieldType 3
        // would cap a flagA of 150 to 100. In other modes shieldType 2 adds 1 and shieldType 3
        // forces 1.
        if (rewriter.mode == 2) {
            int n = flagA;
            if (base.slotE != null) {
                switch (base.slotE.shieldType) {
                    case 2:
                        if (flagB == 2) {
                            n += 100;
                        }
                        break;
                    case 3:
                        if (n > 100) {
                            n = 100;
                        }
                        break;
                }
            }
            count = n;
        } else {
            int n = flagA;
            if (base.slotE != null) {
                switch (base.slotE.shieldType) {
                    case 2:
                        if (flagB == 2) {
                            n += 1;
                        }
                        break;
                    case 3:
                        n = 1;
                        break;
                }
            }
            count = n;
        }
        // consumeCount's return, not the computed n, becomes the count that dispatchNext later
        // sends.
        count = base.consumeCount(count, flagB, false);
        if (!rewriter.tryActivateSlot(base)) {
            if (base.depth <= 0) {
                // With flagC 3 the seat is paired with itself, otherwise with the typeId seat.
                byte swap = (flagC == 3) ? subType : typeId;
                rewriter.sendActionPair(subType, swap);
            } else {
                dispatchNext(rewriter);
            }
        }
    }

    /**
     * 转到下一个仍存活且被标记的目标；全部处理完后恢复队列中的当前操作
     *
     * @param rewriter 方法重写器实例
     */
    public final void advance(MethodRewriter rewriter) {
        // Example: mode 3, padding 1 gives padding 2 and subType = payload[1]. A disabled or
        // unmarked seat is passed over, and tryFuse runs for the first eligible one.
        while (padding < mode) {
            padding++;
            subType = payload[padding - 1];
            Side next = rewriter.slots[subType];
            if (!next.isDisabled && next.isMarked) {
                tryFuse(rewriter);
                return;
            }
        }
        // After the last target, the queue is expected at 151 and the operation beneath is resumed
        // by its code. All but CallOp2 receive carry. Other codes leave the queue untouched.
        rewriter.actionQueue.expect(151);
        switch (rewriter.actionQueue.peekState()) {
            case 15:
            case 17:
            case 18: {
                // Codes 15, 17 and 18 take the BranchPeephole from current(); the other cases read
                // peekCard().
                BranchPeephole op = (BranchPeephole) rewriter.actionQueue.current();
                op.state = trailer;
                op.stageExtraCheck(rewriter);
                break;
            }
            case 42: {
                IncrementOp op = (IncrementOp) rewriter.actionQueue.peekCard();
                op.level = trailer;
                op.finish(rewriter);
                break;
            }
            case 145: {
                StoreOp op = (StoreOp) rewriter.actionQueue.peekCard();
                op.scale = trailer;
                op.emitJump(rewriter);
                break;
            }
            case 180:
            case 181:
            case 182:
                ((CallOp2) rewriter.actionQueue.peekCard()).fallThrough(rewriter);
                break;
            case 235: {
                CallRule op = (CallRule) rewriter.actionQueue.peekCard();
                op.value6 = trailer;
                op.emitCall(rewriter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 按目标持有的标志触发后续动作，没有触发时转到下一个目标
     *
     * @param rewriter 方法重写器实例
     */
    public final void dispatchNext(MethodRewriter rewriter) {
        Side base = rewriter.slots[subType];
        boolean sent = false;
        if (!base.isDisabled) {
            if (base.hasFlag(24, false)) {
                // Flag 24 sends only when values is non-null and non-empty; otherwise sent stays
                // false and advance runs.
                if (values != null && values.length > 0) {
                    rewriter.sendRequestList(base.kind, values);
                    sent = true;
                }
            } else if (base.hasFlag(32, false)) {
                int cost = BattleAi.calcLevelCost(count, rewriter.mode);
                rewriter.sendTileOffer(base.kind, count, cost);
                sent = true;
            } else if (base.hasFlag(54, false)) {
                rewriter.sendReturnOp(base.kind);
                sent = true;
            } else if (base.hasFlag(26, false)) {
                // For flags 26 and 28, flagC 3 or a disabled typeId seat blocks the send.
                if (flagC == 3 || rewriter.slots[typeId].isDisabled) {
                    sent = false;
                } else {
                    rewriter.sendDispatchOp(base.kind, typeId);
                    sent = true;
                }
            } else if (base.hasFlag(28, false)) {
                if (flagC == 3 || rewriter.slots[typeId].isDisabled) {
                    sent = false;
                } else {
                    rewriter.sendSlotPair(base.kind, typeId);
                    sent = true;
                }
            } else if (base.hasFlag(64, false)) {
                sent = rewriter.sendStackOp(base.kind, count);
            } else {
                sent = false;
            }
        }
        // Every unsent case, including a disabled seat, falls through to advance.
        if (!sent) {
            advance(rewriter);
        }
    }
}
