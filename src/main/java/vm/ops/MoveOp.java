/*
 * Moves an item from the side at slots[code] to the side at slots[tag]. onConfirm removes entry 28
 * and, when immediate, queues this record as type 25 if the source has items to pick from; apply
 * performs the move with max and returns to turn handling.
 */
package vm.ops;

import app.frame.RangeRecord;
import app.game.room.MethodRewriter;
import app.game.room.Side;

public final class MoveOp extends RangeRecord {
    public MoveOp(byte tag, byte code, int min, int max) {
        super(tag, code, min, max);
    }

    public MoveOp(byte[] data, int offset) {
        super(data, offset);
    }

    /**
     * Moves the chosen card max from slot code (the 顺手牵羊 target) to slot tag, then advances.
     */
    public final void apply(MethodRewriter room) {
        Side source = room.slots[this.code];
        Side target = room.slots[this.tag];
        room.annotator.record(this);
        source.releaseItem(this.max);
        target.onIndexChanged(this.max);
        room.handleTurnState();
    }

    public final void onConfirm(MethodRewriter room, boolean immediate) {
        room.actionQueue.remove(28);
        Side actor = room.slots[this.tag];
        if (immediate) {
            // The node list comes from the source side; a null or empty list skips the pick and
            // returns to turn handling.
            this.entries = room.slots[this.code].buildNodes(false, true, true, false);
            if (this.entries != null && this.entries.length > 0) {
                room.actionQueue.push(25, this);
                if (actor.isLocked) {
                    room.sendRandomTarget();
                } else {
                    actor.setState(25, this);
                }
            } else {
                room.handleTurnState();
            }
        } else {
            room.handleTurnState();
        }
    }
}
