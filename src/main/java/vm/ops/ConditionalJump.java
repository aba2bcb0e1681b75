/*
 * Handles a yes/no decision: it broadcasts 156 or 157 and records itself with the annotator before
 * taking either path.
 */
package vm.ops;

import app.frame.BoolFlagPacket;
import app.game.room.Base;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * When enabled, reads a value and starts a put action for the player;
 * otherwise resumes the queued branch action.
 */
public final class ConditionalJump extends BoolFlagPacket {

    public ConditionalJump(byte playerIndex, byte flag) {
        super(playerIndex, flag);
    }

    public final void executeConditional(MethodRewriter context) {
        MessageThread.broadcastData(this.enabled
                ? new Packet(156, context.baseOffset, 3)
                : new Packet(157, context.baseOffset, 3));
        context.annotator.record(this);

        if (this.enabled) {
            PutRule arg = new PutRule(kind, code);
            Side player1 = context.slots[arg.value0];
            arg.value2 = context.readInt();
            // value3 becomes 1 when canRetreatCell accepts the read value for the slot in value0,
            // otherwise 2.
            if (Base.canRetreatCell(arg.value2, player1)) {
                arg.value3 = 1;
            } else {
                arg.value3 = 2;
            }

            MessageThread.broadcastData(new Packet(104, context.baseOffset, arg.toBytes()));
            // Rank 3 is the same rank IndexedStore uses for put rules. A non-negative index names
            // a slot to ask, so the rule is pushed under 135 and a move prompt is broadcast; a
            // negative one applies the put at once.
            byte slotIdx = Base.findTargetIndex(arg.value0, -1, 3, context.slots);
            if (slotIdx >= 0) {
                context.actionQueue.push(135, arg);
                context.broadcastMove(slotIdx, arg.value0, arg.value2, (byte) 3, (byte) -1);
            } else {
                arg.applyPut(context);
            }

        } else {
            // The declined path queues nothing new and hands the queued branch action its own tag
            // and code slots.
            BranchPeephole arg = (BranchPeephole) context.actionQueue.peekArg();
            arg.tryAlternateBranch(context, context.slots[arg.tag], context.slots[arg.code]);

        }
    }
}
