/*
 * Applies a batch of index changes, then resumes whichever action the queue names next. execute
 * broadcasts the packet, emits 169, pairs payload0 values with the slot numbers in payload1,
 * records itself with the annotator, and then calls the continuation that matches nextOp.
 */
package vm.ops;

import app.frame.TableRecord;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.net.Packet;

/**
 * Applies a list of values to slots and resumes the queued action.
 */
public final class SwitchDispatch extends TableRecord {

    public SwitchDispatch(byte originalOp, byte flag, int[] payload) {
        super(originalOp, flag, payload);
    }

    /** Applies the payload data to the indexed slots before dispatching. */
    public final void execute(MethodRewriter context, Packet payloadPkt) {
        MessageThread.broadcastData(payloadPkt);
        context.actionQueue.emit(169);
        // The arrays are read in step, so payload1 needs at least as many entries as payload0.
        // Example: payload0 {12, 30} with payload1 {0, 2} gives slot 0 index 12 and slot 2 index
        // 30.
        for (int i = 0; i < payload0.length; i++) {
            context.slots[payload1[i]].onIndexChanged(payload0[i]);
        }
        context.annotator.record(this);
        // There is no default: any op outside this list is left with only the 169 emitted, and
        // nothing is resumed.
        switch (context.actionQueue.nextOp()) {
            case 15:
                ((BranchPeephole) context.actionQueue.peekCard()).stageFollowUp(context);
                break;
            case 29:
                ((IterRule) context.actionQueue.peekArg()).nextIter(context);
                break;
            case 32:
                ((CallChain) context.actionQueue.peekCard()).nextTarget(context);
                break;
            case 42: {
                IncrementOp op = (IncrementOp) context.actionQueue.peekArg();
                // mode is set to 1 before the follow-up is queued, whatever value it held before.
                op.mode = 1;
                op.queueFollowUp(context);
                break;
            }
            case 46:
                ((InvokeOp2) context.actionQueue.peekArg()).fallThrough(context);
                break;
            case 86:
                ((CondJumpOp) context.actionQueue.peekArg()).emitFallback(context);
                break;
            case 114:
                context.actionQueue.peekArg();
                ValueOp.dispatchNext(context);
                break;
            case 145:
                ((StoreOp) context.actionQueue.peekArg()).emitJump(context);
                break;
            case 151:
                ((FusedJump) context.actionQueue.peekArg()).dispatchNext(context);
                break;
            case 177:
                ((ReturnRule) context.actionQueue.peekArg()).emitReturn(context);
                break;
            case 180:
                ((CallOp2) context.actionQueue.peekArg()).fallThrough(context);
                break;
            case 235:
                ((CallRule) context.actionQueue.peekArg()).emitCall(context);
                break;
            case 246:
                ((ValueJump) context.actionQueue.peekArg()).emitExit(context);
                break;
        }
    }
}
