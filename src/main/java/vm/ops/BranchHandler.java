/*
 * Resumes the BranchPeephole at the head of the rewriter's action queue. When flag is set, its
 * state is forced to 9 first. It then runs its trigger check with the seats named by its tag and
 * code.
 */
package vm.ops;

import app.frame.PairMessage;
import app.game.room.MethodRewriter;

public final class BranchHandler extends PairMessage {

    public BranchHandler(byte tag, byte index) {
        super(tag, index);
    }

    /**
     * 继续处理队列中的当前BranchPeephole
     * flag为真时先将其status设为9
     *
     * @param rewriter 方法重写器实例
     * @param flag     是否设置status
     */
    public static void applyWithFlag(MethodRewriter rewriter, boolean flag) {
        if (flag) {
            BranchPeephole current = (BranchPeephole) rewriter.actionQueue.current();
            current.state = 9;
        }
        // current() is read again here, so the check runs on the same queued op whether or not
        // flag was set.
        BranchPeephole op = ((BranchPeephole) rewriter.actionQueue.current());
        op.tryTriggerCheck(rewriter, rewriter.slots[op.tag], rewriter.slots[op.code]);
    }
}
