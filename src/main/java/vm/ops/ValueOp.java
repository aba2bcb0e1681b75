package vm.ops;

import app.frame.ModePacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * Seat kind, damaged by seat group, may make a judgement (state 113; active once accepted): limit
 * is the judgement card and mode 1 a success. On success group either discards the two cards in
 * values (state 114) or takes one point of damage.
 */
public final class ValueOp extends ModePacket {

    public ValueOp(byte kind, byte target) {
        super(kind, (byte) 0);
        this.group = target;
    }

    /** A successful judgement asks the damage source for its answer; a failed one resumes. */
    public final void emitLoad(MethodRewriter room) {
        if (this.mode != 1) {
            dispatchNext(room);
            return;
        }
        Side source = room.slots[group];
        if (source.linkSet.size < 2) {
            emitLoadTagged(room, new Packet(124, room.baseOffset, 3));
        } else if (source.isLocked) {
            room.sendPass();
        } else {
            source.setState(115, this);
        }
    }

    /** Continues after the judgement card was changed. */
    public final void emitStore(MethodRewriter room) {
        emitLoad(room);
    }

    /** Continues after an interruption while the judgement was resolved. */
    public final void emitCompare(MethodRewriter room) {
        emitLoad(room);
    }

    /**
     * The damage source keeps its cards and takes one point of damage instead; then its skills
     * after damage, as the client's TurnHandler.askPlay asks them.
     */
    public final void emitLoadTagged(MethodRewriter room, Packet packet) {
        MessageThread.broadcastData(packet);
        Side victim = room.slots[group];
        int dealt = victim.consumeCount(room.mode == 2 ? 100 : 1, (byte) 1, false);
        room.annotator.record(this);
        if (!room.tryActivateSlot(victim)) {
            if (victim.depth <= 0) {
                room.sendActionPair(group, kind);
            } else if (!CondJumpOp.tryFastPath(room, victim, kind, dealt)) { // its skills after damage
                dispatchNext(room);
            }
        }
    }

    /** Drops state 114 and resumes the action that dealt the damage. */
    public static void dispatchNext(MethodRewriter room) {
        room.actionQueue.popToState(114);
        StackOp.toggle(room);
    }

    /** State 113 is already popped (judgement declined): the damage action resumes. */
    public static void dispatchValue(MethodRewriter room, int state) {
        StackOp.toggle(room);
    }

    /** Same as dispatchValue, for a declined judgement answered by the seat. */
    public static void resumeFromState(MethodRewriter room, int state) {
        StackOp.toggle(room);
    }

    /** Resumes after an interruption once the answer was given. */
    public static void finishCompare(MethodRewriter room) {
        dispatchNext(room);
    }
}
