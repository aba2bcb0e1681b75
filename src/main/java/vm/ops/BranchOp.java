package vm.ops;

import app.frame.ThreeByteMessage;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

/**
 * Seat typeId compares a card (value) with seat subType (state 237 while typeId decides, 239 while
 * the other card is awaited, 240 while the winner takes a card of subType).
 */
public final class BranchOp extends ThreeByteMessage {

    public BranchOp(byte source, byte target) {
        super(source, target);
    }

    /**
     * State 239: the other card arrived in operand. A higher card wins and lets typeId take one
     * of subType's cards; otherwise the comparison ends.
     */
    public final void emitBranch(MethodRewriter room, StoreJump operand) {
        room.actionQueue.popToState(239);
        Side source = room.slots[typeId];
        Side target = room.slots[subType];
        source.removeFlag(value);
        room.bitReader.markReleased(value);
        target.removeFlag(operand.offset);
        room.bitReader.markReleased(operand.offset);
        // As the other 拼点 do, the seats are told the other card (203): they settle the
        // comparison on it.
        MessageThread.broadcastData(new Packet(203, room.baseOffset, operand.toBytes()));
        room.annotator.record(this);
        if (app.game.GameState.cards[value].rank > app.game.GameState.cards[operand.offset].rank
                && target.countEffects(true) > 0) {
            room.actionQueue.pushStateCard(240, this);
            if (source.isLocked) {
                room.handleRandomMeld();
            } else {
                source.setState(240, this);
            }
        } else {
            StackOp.toggle(room);
        }
    }

    /** State 240: typeId takes card from subType. */
    public final void emitBranchAt(MethodRewriter room, Packet packet, int card) {
        MessageThread.broadcastData(packet);
        room.actionQueue.popToState(240);
        Side target = room.slots[subType];
        if (target.releaseItem(card)) {
            room.slots[typeId].onIndexChanged(card);
        }
        StackOp.toggle(room);
    }

    /** State 237 declined: the action goes on without a comparison. */
    public static void applyOp(MethodRewriter room, Packet packet) {
        MessageThread.broadcastData(packet);
        room.actionQueue.popToState(237);
        StackOp.toggle(room);
    }
}
