/*
 * Resumes the operation at the head of the action queue when it is a BranchPeephole (state 15) or
 * a SwitchChain (state 66); other states do nothing. With flag set, finish runs rollback, which
 * applies index flags to the subType seat and rewrites the queued operation to use the mode seat
 * in its place. Without it, finish clears the BranchPeephole's enabled flag or sets the
 * SwitchChain flags of positions whose seat kind equals subType. It then continues with the
 * BranchPeephole's responder check or the SwitchChain's resolveSwitch.
 */
package vm.ops;

import app.frame.SlotMessage;
import app.game.room.MethodRewriter;
import app.game.room.Side;

public final class InvokeRewriter extends SlotMessage {

    public InvokeRewriter(byte tag, byte index) {
        super(tag, index);
    }

    /**
     * 在队列中的当前操作里用datum座位替换tag座位
     *
     * @param rewriter 方法重写器实例
     */
    private void rollback(MethodRewriter rewriter) {
        rewriter.applyIndexFlags(rewriter.slots[subType], new int[]{index});
        switch (rewriter.actionQueue.peekState()) {
            case 15: {
                BranchPeephole op = ((BranchPeephole) rewriter.actionQueue.current());
                op.code = mode;
                Side replacement = rewriter.slots[mode];
                // The replacement seat's attempts, drawCount and pending are reset before it
                // becomes op.code.
                replacement.state.attempts = 0;
                replacement.state.drawCount = 0;
                replacement.state.pending = false;
                break;
            }
            case 66: {
                SwitchChain chain = ((SwitchChain) rewriter.actionQueue.current());
                // Every position whose seat kind equals subType is rewritten to mode, and code is
                // then reset to primary[0].
                for (int i1 = chain.primary.length - 1; i1 >= 0; i1--) {
                    if (rewriter.slots[chain.primary[i1]].kind == subType) {
                        chain.primary[i1] = mode;
                    }
                }
                chain.code = chain.primary[0];
                break;
            }
            default:
                break;
        }
        rewriter.annotator.record(this);
    }

    /**
     * 继续队列中的当前操作；flag为真时先替换座位
     *
     * @param rewriter 方法重写器实例
     * @param flag     是否替换座位
     */
    public final void finish(MethodRewriter rewriter, boolean flag) {
        switch (rewriter.actionQueue.peekState()) {
            case 15: {
                BranchPeephole op = ((BranchPeephole) rewriter.actionQueue.current());
                if (flag) {
                    rollback(rewriter);
                } else {
                    op.enabled = false;
                }
                Side source = rewriter.slots[op.tag];
                Side target = rewriter.slots[op.code];
                // attempts is reset after the optional rollback, so after a swap it applies to the
                // replacement seat.
                target.state.attempts = 0;
                op.checkResponders(rewriter, source, target);
                break;
            }
            case 66: {
                SwitchChain chain = ((SwitchChain) rewriter.actionQueue.current());
                if (flag) {
                    rollback(rewriter);
                } else {
                    for (int i = chain.primary.length - 1; i >= 0; i--) {
                        // resolveSwitch skips flagged positions when looking for backup targets.
                        if (rewriter.slots[chain.primary[i]].kind == subType) {
                            chain.flags[i] = true;
                        }
                    }
                }
                chain.resolveSwitch(rewriter);
                break;
            }
            default:
                break;
        }
    }
}
