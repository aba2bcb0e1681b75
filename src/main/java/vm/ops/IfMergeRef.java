package vm.ops;

import app.frame.IndexMessage;
import app.slots.room.BattleDispatch;
import app.game.room.MethodRewriter;
import app.game.room.Side;

public final class IfMergeRef extends IndexMessage {

    /**
     * @param tag 目标关系列表索引
     */
    public IfMergeRef(byte tag) {
        super(tag);
    }

    /**
     * @param line  输入字节数组
     * @param index 输入字节偏移量
     */
    public IfMergeRef(byte[] line, int index) {
        super(line, index);
    }

    /**
     * 可合并时入队并发送座位，否则直接收尾
     *
     * @param rewriter 方法重写器实例
     */
    public final void attemptMerge(MethodRewriter rewriter) {
        Side home = rewriter.slots[index];
        Side other = rewriter.slots[rewriter.pendingSeat];
        // The flag is added before canMerge, so the merge check sees it.
        if (BattleDispatch.hasMatchingSeat(tag, home)) {
            home.addFlag(tag);
        }
        if (BattleDispatch.canMerge(other, home, tag, rewriter.mode)) {
            // The op is queued under 133 before the seat is sent.
            rewriter.actionQueue.pushStateCard(133, this);
            rewriter.sendSeat(index);
        } else {
            fallbackMerge(rewriter);
        }
    }

    /**
     * 结束回合，或登记tag后发送返回
     *
     * @param rewriter 方法重写器实例
     */
    public final void fallbackMerge(MethodRewriter rewriter) {
        Side home = rewriter.slots[index];
        // The matching-seat check is repeated here. When it fails, tag goes back to the slot
        // tracker before the return is sent.
        if (BattleDispatch.hasMatchingSeat(tag, home)) {
            rewriter.finishTurn();
        } else {
            rewriter.bitReader.markReleased(tag);
            rewriter.actionQueue.popToState(134);
            rewriter.sendReturn(true);
        }
    }
}
