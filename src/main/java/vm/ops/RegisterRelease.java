/*
 * Detaches offset from the code seat's slotC or slotD, returns it to the bit reader and sends the
 * role change. It then resumes the queued BranchPeephole with stageResolve.
 */
package vm.ops;

import app.frame.OffsetRecord;
import app.game.room.MethodRewriter;
import app.game.room.Side;

public final class RegisterRelease extends OffsetRecord {

    public RegisterRelease(byte tag, byte offset) {
        super(tag, offset);
    }

    /**
     * 解除座位上与offset对应的关联，然后继续队列中的当前BranchPeephole
     */
    public final void releaseRegister(MethodRewriter rewriter) {
        // An offset of -1 skips the release and the annotator record, but the BranchPeephole still
        // resumes.
        if (offset != -1) {
            Side home = rewriter.slots[code];
            // slotC is checked first, and when it matches, slotD is left alone. The released
            // offset goes back to the discard pile.
            if (home.slotCIndex == offset) {
                home.slotC = null;
                rewriter.bitReader.markReleased(offset);
                home.slotCIndex = -1;
                rewriter.sendAssignRole(code);
            } else if (home.slotDIndex == offset) {
                home.slotD = null;
                rewriter.bitReader.markReleased(offset);
                home.slotDIndex = -1;
                rewriter.sendAssignRole(code);
            }
            rewriter.annotator.record(this);
        }
        BranchPeephole op = (BranchPeephole) rewriter.actionQueue.current();
        op.stageResolve(rewriter);
    }
}
