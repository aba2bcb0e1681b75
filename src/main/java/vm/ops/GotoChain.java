/*
 * Walks the ids list with mode as a 1-based cursor, applying a value to each live seat in turn.
 * nextCandidate advances the cursor and hands the seat to prepareEmit. prepareEmit runs emitPush
 * now for a locked seat or parks this record on the seat under state 213. emitPush broadcasts the
 * seat, consumes 100 in mode 2 or 1 otherwise, and returns to nextCandidate when the seat neither
 * activates nor sits at depth 0 or below. Once ids is exhausted, turn handling resumes from the
 * typeId seat.
 */
package vm.ops;

import app.frame.IdListMessage;
import app.slots.BattleUnit;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * 依次处理目标座位的链式记录节点
 */
public final class GotoChain extends IdListMessage {

    public GotoChain(byte tag, byte[] optionalIndex) {
        super(tag, optionalIndex);
    }

    public GotoChain(byte[] line, int subject) {
        super(line, subject);
    }

    /**
     * 目标可行动时立即处理，否则挂到目标上等待
     *
     * @param rewriter 方法重写器实例
     */
    public final void prepareEmit(MethodRewriter rewriter) {
        Side target = rewriter.slots[firstId];
        if (target.isLocked) {
            emitPush(rewriter);
        } else {
            target.setState(213, this);
        }
    }

    /**
     * 广播当前目标并对其计算数值
     *
     * @param rewriter 方法重写器实例
     */
    public final void emitPush(MethodRewriter rewriter) {
        // mode is 1-based: values at the current position is marked 1, and state keeps the
        // 0-based position.
        values[mode - 1] = 1;
        state = (byte) (mode - 1);
        Packet p = new Packet(210, rewriter.baseOffset, 4);
        p.data[p.offset++] = firstId;
        MessageThread.broadcastData(p);
        Side target = rewriter.slots[firstId];
        total = (rewriter.mode == 2) ? 100 : 1;
        // consumeCount's result overwrites the requested total.
        total = target.consumeCount(total, (byte) 4, true);
        if (!rewriter.tryActivateSlot(target)) {
            if (target.depth <= 0) {
                // A seat at depth 0 or below is paired with itself.
                rewriter.sendActionPair(firstId, firstId);
            } else {
                nextCandidate(rewriter);
            }
        }
    }

    /**
     * 转到下一个存活的目标；没有时结束回合
     *
     * @param rewriter 方法重写器实例
     */
    public final void nextCandidate(MethodRewriter rewriter) {
        while (mode < length) {
            mode++;
            firstId = ids[mode - 1];
            Side next = rewriter.slots[firstId];
            // pending is cleared on every seat the cursor steps onto, disabled ones included.
            next.state.pending = false;
            if (!next.isDisabled) {
                prepareEmit(rewriter);
                return;
            }
        }
        // After the last id, the queue is expected at 212. A disabled typeId seat advances the
        // turn instead of normal turn handling.
        rewriter.actionQueue.expect(212);
        Side home = rewriter.slots[typeId];
        if (home.isDisabled) {
            rewriter.actionQueue.expect(4);
            rewriter.advanceTurn((BattleUnit) home);
        } else {
            rewriter.handleTurnState();
        }
    }
}
