/*
 * Emits 264 and resumes the queued action named by nextOp; executeSwitchFrom does the same after
 * broadcasting a given packet.
 */
package vm.ops;

import app.frame.IndexPacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.net.Packet;

/**
 * Resumes the queued action after a switch step.
 */
public final class SwitchJump extends IndexPacket {

    public SwitchJump(byte kind, byte mode, byte zeroList) {
        super(kind, mode, zeroList);
    }

    /**
     * Resumes the queued action; for a branch action the subgroup selects how it continues.
     */
    public final void executeSwitch(MethodRewriter context) {
        context.actionQueue.emit(264);
        // Only ops 15, 29, 32 and 46 are handled; any other op does nothing after the emit.
        switch (context.actionQueue.nextOp()) {
        case 15: {
            BranchPeephole arg = (BranchPeephole) context.actionQueue.peekArg();
            // subgroup 2 resumes after a response, and 1 retries the relative jump with the tag
            // and code slots. Any other value leaves the branch action as it is.
            if (subgroup == 2) {
                arg.continueAfterResponse(context);
            } else if (subgroup == 1) {
                arg.tryRelJump(context, context.slots[arg.tag], context.slots[arg.code]);
            }
            break;
        }
        case 29: {
            IterRule arg = (IterRule) context.actionQueue.peekArg();
            arg.nextIter(context);
            break;
        }
        case 32: {
            CallChain arg = (CallChain) context.actionQueue.peekArg();
            arg.nextTarget(context);
            break;
        }
        case 46: {
            InvokeOp2 arg = (InvokeOp2) context.actionQueue.peekArg();
            arg.recordTarget(context);
            break;
        }
        }
    }

    /**
     * The broadcast happens before the 264 emit and the dispatch.
     */
    public final void executeSwitchFrom(MethodRewriter context, Packet payloadPkt) {
        MessageThread.broadcastData(payloadPkt);
        executeSwitch(context);
    }
}
