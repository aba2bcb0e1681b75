package vm.ops;

import app.frame.EntriesPacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * Offer (state 57) to the attacker kind, whose attack on mode was dodged: discarding the cards in
 * entries makes the attack hit anyway.
 */
public final class CallOp extends EntriesPacket {

    public CallOp(byte kind, byte target) {
        super(kind, target);
    }

    /**
     * State 57 is already popped. With entries the attacker discards them and the attack goes on
     * to hit; without, the dodge stands and the attack moves to its follow-up.
     */
    public final void emitCall(MethodRewriter room, Packet packet) {
        MessageThread.broadcastData(packet);
        BranchPeephole attack = (BranchPeephole) room.actionQueue.peekCard();
        if (entries != null && entries.length > 0) {
            Side source = room.slots[kind];
            for (int i = 0; i < entries.length; i++) {
                source.releaseItem(entries[i]);
            }
            room.bitReader.releaseAll(entries);
            room.annotator.record(this);
            attack.state = 2;
            attack.stageTargetReaction(room);
        } else {
            attack.stageFollowUp(room);
        }
    }
}
