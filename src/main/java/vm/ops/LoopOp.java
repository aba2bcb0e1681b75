package vm.ops;

import app.frame.LabelsPacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleAi;

/**
 * Seat kind, asked for a dodge under state 15 or 29, asks the seats in labels one by one to give
 * it one (state 102). target is the seat being asked; mode 2 means a seat gave the dodge, mode 1
 * that nobody did.
 */
public final class LoopOp extends LabelsPacket {

    /** Seat asked right now, -1 before the first one. */
    public byte target = -1;
    /** 2 once a dodge was given, 1 when the asking ran out. */
    public byte mode;

    public LoopOp(byte kind, byte first, byte count, byte[] seats) {
        super(kind, first, count, seats);
    }

    public LoopOp(byte[] data, int offset) {
        super(data, offset);
    }

    /**
     * Asks the next seat of labels, or ends the asking when none is left; with mode 1 (its 八卦阵
     * judged black or not used, ValueBranch) the seat asked is asked again, for a 闪 of its hand,
     * as the client's DodgeAction.askShowHand does.
     */
    public final void emitDispatch(MethodRewriter room) {
        if (room.actionQueue.peekState() != 102) {
            room.actionQueue.pushStateCard(102, this);
            MessageThread.broadcastData(new Packet(82, room.baseOffset, toBytes()));
        } else if (mode == 1) {
            mode = 0;
            phase--;
        }
        while (labels != null && phase + 1 < labels.length) {
            phase++;
            target = labels[phase];
            Side seat = room.slots[target];
            if (seat.isDisabled) {
                continue;
            }
            // 八卦阵 is offered once, as the client's askShowHand does (drawCount)
            if (seat.state.needsRefresh && BattleAi.hasTerrainType(seat, 0) && seat.state.drawCount <= 0) {
                seat.state.drawCount++;
                room.sendSlotCommand(target);
            } else if (seat.isLocked) {
                room.sendSkip();
            } else {
                seat.setState(102, this);
            }
            return;
        }
        mode = 1;
        emitExit(room);
    }

    /** The asked seat declined: the next one is asked. */
    public final void emitNext(MethodRewriter room, Packet packet, boolean echo) {
        if (echo) {
            MessageThread.broadcastData(packet);
        }
        emitDispatch(room);
    }

    /**
     * Ends state 102 and hands the result to the waiting action: a given dodge counts as the
     * asking seat's own, otherwise the action goes on as not dodged.
     */
    public final void emitExit(MethodRewriter room) {
        room.actionQueue.popToState(102);
        switch (room.actionQueue.peekState()) {
            case 15: {
                BranchPeephole attack = (BranchPeephole) room.actionQueue.peekCard();
                if (mode == 2) {
                    attack.handleResponse(room, (byte) 0);
                } else {
                    attack.state = 2;
                    attack.stageTargetReaction(room);
                }
                break;
            }
            case 29: {
                IterRule rule = (IterRule) room.actionQueue.peekCard();
                if (mode == 2) {
                    rule.applyIterByte(room, (byte) 0);
                } else {
                    rule.applyIterFlag(room, true);
                }
                break;
            }
            default:
                break;
        }
    }
}
