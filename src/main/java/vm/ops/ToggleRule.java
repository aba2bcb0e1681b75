/*
 * Finishes queued entry 266 for the slot in kind. The host reads the ids itself, applies them to
 * that slot, flips its marked state and builds a type-271 packet, while a peer rebroadcasts the
 * packet it received. Either way, the entry is popped and the slot's turn advances.
 */
package vm.ops;

import app.frame.IdListPacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleUnit;

public final class ToggleRule extends IdListPacket {
    public ToggleRule(byte flipped, int skillId) {
        super(flipped, skillId);
    }

    /** When {@code host} is set, the packet is built locally instead of using {@code payload}. */
    public void applyToggle(MethodRewriter room, Packet payload, boolean host) {
        Side target = room.slots[kind];
        Packet data = payload;
        if (host) {
            ids = room.readInts(id);
            target.applyIndices(ids);
            target.state.marked = !target.state.marked;
            // The packet is built after ids is set, so toBytes carries the ids just read.
            data = new Packet(271, room.baseOffset, toBytes());
        }
        MessageThread.broadcastData(data);
        room.actionQueue.pop(266);
        room.advanceTurn((BattleUnit) target);
    }
}
