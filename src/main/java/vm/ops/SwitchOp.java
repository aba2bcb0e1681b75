package vm.ops;

import app.frame.TargetPacket;
import app.game.room.MethodRewriter;
import app.game.room.Side;

/**
 * Seat kind plays card target to have seat sub discard a card of its choice (state 22 while the
 * play can still be cancelled, 21 while kind picks the card, origin holds the pick).
 */
public final class SwitchOp extends TargetPacket {

    public SwitchOp(byte kind, byte sub, int target, int origin, byte extra) {
        super(kind, sub, target, origin, extra);
    }

    public SwitchOp(byte[] data, int offset) {
        super(data, offset);
    }

    /**
     * Ends state 22. An effective play lets kind pick one of sub's cards under state 21; a
     * cancelled play, or a target without cards, goes back to the turn.
     */
    public final void emitSwitchCase(MethodRewriter room, boolean effective) {
        room.actionQueue.popToState(22);
        if (effective) {
            this.items = room.slots[sub].buildNodes(false, true, true, false);
            if (this.items != null && this.items.length > 0) {
                room.actionQueue.pushStateCard(21, this);
                Side actor = room.slots[kind];
                if (actor.isLocked) {
                    room.sendRandomAttack();
                } else {
                    actor.setState(21, this);
                }
                return;
            }
        }
        room.handleTurnState();
    }

    /** State 21 is already popped: sub discards the card picked in origin. */
    public final void resume(MethodRewriter room) {
        room.slots[sub].releaseItem(origin);
        room.bitReader.markReleased(origin);
        room.annotator.record(this);
        room.handleTurnState();
    }
}
