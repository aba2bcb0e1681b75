/*
 * Answers a yes/no branch prompt. A set flag broadcasts packet 164 and gives the queued branch
 * action level 2. A clear flag broadcasts 165 and gives it level 1. In both cases the action then
 * tries its level effect on the slots named by tag and code.
 */
package vm.ops;

import app.frame.FlagRecord;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * Sets the branch variant from the flag and resumes the queued branch action.
 */
public final class CompareJump2 extends FlagRecord {

    public CompareJump2(byte flag, byte type) {
        super(flag, type);
    }

    public final void executeCompare(MethodRewriter context) {
        MessageThread.broadcastData(this.flag
                ? new Packet(164, context.baseOffset, 3)
                : new Packet(165, context.baseOffset, 3));

        Side player1 = context.slots[tag], player2 = context.slots[code];
        BranchPeephole arg = (BranchPeephole) context.actionQueue.peekArg();
        if (this.flag) {
            arg.level = 2;
        } else {
            arg.level = 1;
        }
        arg.tryLevelEffect(context, player1, player2);
    }
}
