/*
 * Walks the target seats held in primary one position at a time, applying a value to each and
 * letting the target's flags pick a follow-up request. nextTarget advances step (1-based) past
 * disabled seats and offers a load-dispatch to the rewriter. dispatch then either runs emitPush at
 * once for a locked seat or parks this record on the seat under state 33. emitPush broadcasts the
 * seat and offers a call rule, falling back to applyValue. applyValue and handleSecondary drop
 * back into nextTarget when nothing is sent, and finishChain closes the chain once every position
 * is consumed.
 */
package vm.ops;

import app.frame.IndexedRecord;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.game.GameState;
import app.net.Packet;

/**
 * 依次处理目标座位的链式记录节点
 */
public final class CallChain extends IndexedRecord {

    public CallChain(byte tag, int index, byte[] ids) {
        super(tag, index, ids);
    }

    /**
     * @param line    输入字节数组
     * @param subject 输入字节偏移量
     */
    public CallChain(byte[] line, int subject) {
        super(line, subject);
    }

    /**
     * 按目标持有的标志触发后续动作
     *
     * @param rewriter 方法重写器实例
     * @return 是否已触发
     */
    private boolean tryPushed(MethodRewriter rewriter, Side target) {
        // Only the first flag held, in the order 24, 32, 54, 26, 28, 64, is considered. A match
        // that cannot send returns false without trying later flags: flag 24 with version other
        // than 1, or a disabled source for 26 or 28.
        if (target.hasFlag(24, false)) {
            if (version == 1) {
                rewriter.sendRequestList(target.kind, new int[]{offset});
                return true;
            }
        } else if (target.hasFlag(32, false)) {
            // On the applyValue path, weight is the amount just consumed from the target, so the
            // offer is priced from that amount.
            int cost = BattleAi.calcLevelCost(weight, rewriter.mode);
            rewriter.sendTileOffer(target.kind, weight, cost);
            return true;
        } else if (target.hasFlag(54, false)) {
            rewriter.sendReturnOp(target.kind);
            return true;
        } else if (target.hasFlag(26, false)) {
            BattleUnit select = pickSource(rewriter);
            if (!select.isDisabled) {
                rewriter.sendDispatchOp(target.kind, select.kind);
                return true;
            }
        } else if (target.hasFlag(28, false)) {
            BattleUnit select = pickSource(rewriter);
            if (!select.isDisabled) {
                rewriter.sendSlotPair(target.kind, select.kind);
                return true;
            }
        } else if (target.hasFlag(64, false)) {
            return rewriter.sendStackOp(target.kind, weight);
        }
        return false;
    }

    /**
     * 取带标志68的单位，没有时取本方座位
     */
    private BattleUnit pickSource(MethodRewriter rewriter) {
        // Flag 68 is searched in GameState.players, not the rewriter's seats. With no match,
        // this side's own seat is the source.
        BattleUnit bu = BattleAi.findUnitWithFlag(68, GameState.players);
        return (bu == null) ? rewriter.slots[tag] : bu;
    }

    /**
     * 目标可行动时立即处理，否则挂到目标上等待
     *
     * @param rewriter 方法重写器实例
     */
    public final void dispatch(MethodRewriter rewriter) {
        // code is the seat selected by nextTarget. An unlocked seat stores this record under state
        // 33 instead of being processed here.
        Side target = rewriter.slots[code];
        if (target.isLocked) {
            emitPush(rewriter);
        } else {
            target.setState(33, this);
        }
    }

    /**
     * 目标已倒下或未触发任何动作时转到下一个目标
     *
     * @param target   目标座位
     * @param rewriter 方法重写器实例
     */
    public final void handleSecondary(Side target, MethodRewriter rewriter) {
        if (target.isDisabled) {
            nextTarget(rewriter);
        } else if (tryPushed(rewriter, target)) {
            // 已触发
        } else {
            nextTarget(rewriter);
        }
    }

    /**
     * 广播当前目标，先尝试由重写器直接处理
     *
     * @param rewriter 方法重写器实例
     */
    public final void emitPush(MethodRewriter rewriter) {
        // step is 1-based, so step - 1 is the current position in primary; secondary marks that
        // position with 1 and pending records it.
        secondary[step - 1] = 1;
        pending = (byte) (step - 1);
        Packet p = new Packet(55, rewriter.baseOffset, 4);
        // The single byte written after the header is the current target seat code.
        p.data[p.offset++] = code;
        MessageThread.broadcastData(p);
        BattleUnit source = pickSource(rewriter);
        // A false return means the rewriter did not take the call rule, so the value is applied
        // locally.
        if (!rewriter.sendCallRule(code, source.kind, 1, (byte) 1, version, new int[]{offset})) {
            applyValue(rewriter);
        }
    }

    /**
     * 按模式计算数值并作用到当前目标
     *
     * @param rewriter 方法重写器实例
     */
    public final void applyValue(MethodRewriter rewriter) {
        Side target = rewriter.slots[code];
        // Mode 2 consumes in units of 100, other modes in units of 1, and consumeCount's return
        // replaces weight.
        if (rewriter.mode == 2) {
            weight = target.consumeCount(100, (byte) 1, false);
        } else {
            weight = target.consumeCount(1, (byte) 1, false);
        }
        // If the slot does not activate, a target at depth 0 or below gets an action pair with the
        // source. A deeper target tries its flag follow-ups and moves on when none sends.
        if (!rewriter.tryActivateSlot(target)) {
            if (target.depth <= 0) {
                BattleUnit source = pickSource(rewriter);
                rewriter.sendActionPair(code, source.kind);
            } else if (!tryPushed(rewriter, target)) {
                nextTarget(rewriter);
            }
        }
    }

    /**
     * 转到下一个存活的目标；全部处理完后结束链条
     *
     * @param rewriter 方法重写器实例
     */
    public final void nextTarget(MethodRewriter rewriter) {
        // Example: size 3, step 1 gives step 2 and code = primary[1]. If that seat is disabled,
        // the loop tries primary[2]; when step reaches size without a live seat, the chain
        // finishes.
        while (step < size) {
            step++;
            code = primary[step - 1];
            Side target = rewriter.slots[code];
            if (target.isDisabled) {
                continue;
            }
            // When the rewriter does not take the load-dispatch, the seat's pending state is
            // cleared and dispatch runs now. Either way the loop stops at the first live seat.
            if (!rewriter.sendLoadDispatch(tag, code, (byte) 4, new int[]{offset})) {
                target.state.pending = false;
                dispatch(rewriter);
            }
            return;
        }
        finishChain(rewriter);
    }

    /**
     * 结束链条
     *
     * @param rewriter 方法重写器实例
     */
    public final void finishChain(MethodRewriter rewriter) {
        rewriter.actionQueue.expect(32);
        Side home = rewriter.slots[tag];
        BattleUnit bu = BattleAi.findUnitWithFlag(61, rewriter.slots);
        // Only when version is 1 and a flag-61 unit other than home exists does that unit get
        // onIndexChanged for offset and the bit reader cancel its release.
        if ((version == 1) && (bu != null) && (bu.kind != home.kind)) {
            bu.onIndexChanged(offset);
            rewriter.bitReader.cancelRelease(offset);
        }
        // A disabled home seat also expects 4 and advances the turn from home cast to BattleUnit;
        // otherwise normal turn-state handling continues.
        if (home.isDisabled) {
            rewriter.actionQueue.expect(4);
            rewriter.advanceTurn((BattleUnit) home);
        } else {
            rewriter.handleTurnState();
        }
    }
}
