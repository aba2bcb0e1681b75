/*
 * Decides whether the typeId seat can link with the rewriter's default seat on index. attemptMerge
 * first calls onIndexChanged on the seat when the cell is occupied. It then either queues this
 * record under 133 and deals to the seat, or falls back to fallbackMerge.
 */
package vm.ops;

import app.frame.IndexMessage;
import app.game.room.Base;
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
        Side home = rewriter.slots[typeId];
        Side other = rewriter.slots[rewriter.defaultSlot];
        if (Base.isCellOccupied(index, home)) {
            home.onIndexChanged(index);
        }
        if (Base.canLinkWith(other, home, index, rewriter.mode)) {
            rewriter.actionQueue.push(133, this);
            rewriter.dealToSeat(typeId);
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
        Side home = rewriter.slots[typeId];
        // An occupied cell requests input. Otherwise index is marked released and the action ends
        // after expecting 134.
        if (Base.isCellOccupied(index, home)) {
            rewriter.requestInput();
        } else {
            rewriter.bitReader.markReleased(index);
            rewriter.actionQueue.expect(134);
            rewriter.endAction(true);
        }
    }
}
