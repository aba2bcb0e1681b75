/*
 * Broadcasts packet 159 or 160 depending on flag. It then either stores a link from the tag seat
 * to the code seat, or lets the queued BranchPeephole try its secondary jump.
 */
package vm.ops;

import app.frame.FlagRecord;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * 在两个座位之间建立关联的记录节点
 */
public final class RelJump extends FlagRecord {

    public RelJump(byte tag, byte index) {
        super(tag, index);
    }

    /**
     * 广播数据包；flag为真时建立关联（目标有排队时先入队等待），
     * 否则交给当前队列中的BranchPeephole处理
     *
     * @param rewriter 方法重写器实例
     */
    public final void generate(MethodRewriter rewriter) {
        MessageThread.broadcastData(flag ? new Packet(159, rewriter.baseOffset, 3)
                                   : new Packet(160, rewriter.baseOffset, 3));
        Side source = rewriter.slots[tag];
        Side target = rewriter.slots[code];
        if (flag) {
            StoreSlotOp push = new StoreSlotOp(source.kind, target.kind);
            // An unlocked target with a non-empty linkSet gets the store queued under 62 and
            // parked on the seat. A locked target, or one with an empty linkSet, stores
            // immediately.
            if (target.linkSet.size > 0) {
                if (target.isLocked) {
                    push.executeStore(rewriter);
                } else {
                    rewriter.actionQueue.push(62, push);
                    target.setState(62, push);
                }
            } else {
                push.executeStore(rewriter);
            }
        } else {
            ((BranchPeephole) rewriter.actionQueue.peekCard()).trySecondaryJump(rewriter, source, target);
        }
    }
}
