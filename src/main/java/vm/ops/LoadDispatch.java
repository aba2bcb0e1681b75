/*
 * Visits each slot listed in payload in turn, announcing each one with packet 64. A locked slot is
 * announced at once. An unlocked one is put into state 136 with this object, and the walk stops
 * until continueDispatch is called again, which broadcasts the packet it is given and moves on.
 * setup fills payload, first, step and length for the walk. When the list is exhausted,
 * dispatchByOpcode emits 136 and resumes the queued action, choosing its branch by whether count
 * is even.
 */
package vm.ops;

import app.frame.ChoicePacket2;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * Walks a list of slots, waiting for each player that is not already waiting,
 * then resumes the queued action.
 */
public final class LoadDispatch extends ChoicePacket2 {

    public LoadDispatch(byte type, byte flag, byte option, int[] list, byte[] payload) {
        super(type, flag, option, list, payload);
    }

    public final void executeLoad(MethodRewriter context) {
        Side player1 = context.slots[first];
        if (player1.isLocked) {
            // The packet carries the slot index as its single data byte, written at offset, which
            // then advances.
            Packet dataPayloadPkt = new Packet(64, context.baseOffset, 4);
            dataPayloadPkt.data[dataPayloadPkt.offset++] = first;
            continueDispatch(context, dataPayloadPkt);
        }
        else {
            player1.setState(136, this);
        }
    }

    public final void continueDispatch(MethodRewriter context, Packet payloadPkt) {
        while (true) {
            MessageThread.broadcastData(payloadPkt);
            // step counts the entries already taken, so the loop ends once it reaches length.
            // Example with payload {4, 7}: slot 4 is handled first with step 1, then step becomes
            // 2 and first becomes 7. If slot 7 is locked, its packet is broadcast on the next pass
            // and step 2 ends the walk. Otherwise slot 7 is set waiting, and the next call
            // broadcasts and finishes.
            if (step >= length) {
                break;
            }
            this.step += 1;
            first = payload[this.step - 1];
            Side player1 = context.slots[first];
            if (player1.isLocked) {
                payloadPkt = new Packet(64, context.baseOffset, 4);
                payloadPkt.data[payloadPkt.offset++] = first;
            } else {
                player1.setState(136, this);
                // Returning here leaves step past the waiting slot, so a later call resumes with
                // the following entry.
                return;
            }
        }
        dispatchByOpcode(context);
    }

    /**
     * Initializes the iteration over the given slot list.
     */
    public final void setup(byte[] payload, byte type, int[] list) {
        // kind and mode both take type, and option is 9 after every setup.
        this.kind = type;
        this.mode = type;
        this.option = 9;
        this.targets = list;
        this.payload = payload;
        this.first = payload[0];
        this.step = 1;

        // The byte cast wraps lists longer than 127 entries: 200 becomes -56, which ends the walk
        // after the first entry, and 300 becomes 44.
        this.length = (byte) payload.length;
    }

    /** Resumes the queued action; an even count takes the first branch. */
    public final void dispatchByOpcode(MethodRewriter context) {
        // Every case branches on count parity. For example, count 4 takes the first path and 3 the
        // second. A negative odd count gives remainder -1, so it also takes the second.
        context.actionQueue.emit(136);

        switch (context.actionQueue.nextOp()) {
        case 22:
            if (count % 2 == 0)
                ((SwitchOp) context.actionQueue.peekArg()).emitSwitchCase(context, true);
            else
                ((SwitchOp) context.actionQueue.peekArg()).emitSwitchCase(context, false);
            break;
        case 28:
            if (count % 2 == 0)
                ((MoveOp) context.actionQueue.peekCard()).onConfirm(context, true);
            else
                ((MoveOp) context.actionQueue.peekCard()).onConfirm(context, false);
            break;
        case 29: {
            IterRule arg = (IterRule) context.actionQueue.peekArg();
            Side player1 = context.slots[arg.value1];
            // The iterating player's pending flag and drawCount are reset on both paths.
            player1.state.pending = false;
            player1.state.drawCount = 0;

            if (count % 2 == 0)
                arg.applyIter(context);
            else {
                // The odd path marks the rule's current entry with 3 and stores this walk's step
                // minus one, not the rule's own.
                arg.payload2[arg.value3-1] = 3;
                arg.value2 = (byte)(step-1);
                arg.nextIter(context);
            }
            break;
        }
        case 32: {
            CallChain arg = (CallChain) context.actionQueue.peekArg();
            if (count % 2 == 0)
                arg.dispatch(context);
            else {
                // Same marking as case 29: the chain's own step indexes secondary, and this walk's
                // step feeds pending.
                arg.secondary[arg.step-1] = 3;
                arg.pending = (byte)(step-1);
                arg.nextTarget(context);
            }
            break;
        }
        case 35:
            if (count % 2 == 0) {
                LoopRule arg = (LoopRule) context.actionQueue.peekArg();
                Side player1 = context.slots[arg.value2];
                // The even path raises depth only while it is below scriptOffset, by 100 in
                // context mode 2 and by 1 otherwise; both paths then advance the loop.
                if (player1.depth < player1.scriptOffset) {
                    if (context.mode == 2)
                        player1.advance(100);
                    else
                        player1.advance(1);
                }
                arg.advanceLoop(context);
            }
            else
                ((LoopRule) context.actionQueue.peekArg()).advanceLoop(context);
            break;
        case 38:
            if (count % 2 == 0)
                ((ArrayLoopRule) context.actionQueue.peekArg()).applyArrayLoop(context);
            else
                ((ArrayLoopRule) context.actionQueue.peekArg()).nextArrayLoop(context);
            break;
        case 41: {
            ArrayOp arg = (ArrayOp) context.actionQueue.peekArg();
            if (count % 2 == 0)
                arg.toggle(context);
            else {
                // Odd counts here and in cases 42, 143 and 145 set the grading field to 3 before
                // continuing the action.
                arg.padding = 3;
                arg.advanceIndex(context);
            }
            break;
        }
        case 42: {
            IncrementOp arg = (IncrementOp) context.actionQueue.peekArg();
            if (count % 2 == 0)
                arg.begin(context);
            else {
                arg.step = 3;
                arg.advanceStage(context);
            }
            break;
        }
        case 46:
            if (count % 2 == 0)
                ((InvokeOp2) context.actionQueue.peekArg()).toggle(context);
            else
                ((InvokeOp2) context.actionQueue.peekArg()).fallThrough(context);
            break;
        case 51:
            if (count % 2 == 0)
                ((StoreOp2) context.actionQueue.peekArg()).toggle(context);
            else
                ((StoreOp2) context.actionQueue.peekArg()).advanceIndex(context);
            break;
        case 138:
            if (count % 2 == 0)
                ((FlushRule) context.actionQueue.peekArg()).applyFlush(context, true);
            else
                ((FlushRule) context.actionQueue.peekArg()).applyFlush(context, false);
            break;
        case 143: {
            StoreJump2 arg = (StoreJump2) context.actionQueue.peekArg();
            if (count % 2 == 0)
                arg.executeStore(context);
            else {
                arg.bonus = 3;
                arg.emitStore(context);
            }
            break;
        }
        case 145: {
            StoreOp arg = (StoreOp) context.actionQueue.peekArg();
            if (count % 2 == 0)
                arg.emitCheck(context);
            else {
                arg.align = 3;
                arg.emitJump(context);
            }
            break;
        }
        case 150: {
            SwitchOp2 arg = (SwitchOp2) context.actionQueue.peekArg();
            if (count % 2 == 0)
                arg.toggle(context);
            else
                arg.advanceIndex(context);
            break;
        }
        // Ops not listed are left with only the 136 emitted.
        default:
            break;
        }
    }
}
