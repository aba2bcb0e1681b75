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
        // Packet 156 is sent when enabled and 157 otherwise. The broadcast precedes annotation.
        MessageThread.broadcastData(this.enabled
                ? new Packet(156, context.baseOffset, 3)
                : new Packet(157, context.baseOffset, 3));
        context.annotator.record(this);

        if (this.enabled) {
            PutRule arg = new PutRule(flag, type);
            Side player1 = context.slots[arg.slot];
            arg.value = context.readInt();
            // Mode 1 when the read value matches the player's side, 2 otherwise.
            if (Base.matchesSide(arg.value, player1)) {
                arg.mode = 1;
            } else {
                arg.mode = 2;
            }

            MessageThread.broadcastData(new Packet(104, context.baseOffset, arg.toBytes()));
            // A non-negative slot index routes through moveTo, with the PutRule pushed under 135
            // first. A negative index applies the put at once.
            byte slotIdx = Base.findSlot(arg.slot, -1, 3, context.slots);
            if (slotIdx >= 0) {
                context.actionQueue.pushStateCard(135, arg);
                context.moveTo(slotIdx, arg.slot, arg.value, (byte) 3, (byte) -1);
            } else {
                arg.applyPut(context);
            }

        } else {
            // The disabled path requires the queued argument to be a BranchPeephole.
            BranchPeephole arg = (BranchPeephole) context.actionQueue.peekCard();
            arg.tryAlternateBranch(context, context.slots[arg.slot], context.slots[arg.target]);

        }
    }
}
