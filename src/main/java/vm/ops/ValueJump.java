/*
 * Settles a contest between the card at offset and the opposing StoreJump's card, then applies a
 * consumed value to one side. reassign releases the opposing payload and sets flag only when this
 * card's rank is higher. It then hits the step seat, through a call rule or placeValue, or
 * consumes from the tag seat itself. emitBranch sends at most one flag-driven follow-up for the
 * side that was hit, and emitExit closes by expecting 246 and resuming turn handling.
 */
package vm.ops;

import game.card.Card;
import app.frame.QuadRecord;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.game.GameState;
import app.net.Packet;

public final class ValueJump extends QuadRecord {

    /**
     * @param tag 目标关系列表索引
     */
    public ValueJump(byte tag) {
        super(tag);
    }

    /**
     * @param D     输入字节数组
     * @param index 输入字节偏移量
     */
    public ValueJump(byte[] D, int index) {
        super(D, index);
    }

    /**
     * 对index座位计算数值
     *
     * @param rewriter 方法重写器实例
     */
    public final void placeValue(MethodRewriter rewriter) {
        // step holds the seat index here and index receives the consumed amount; a seat at depth 0
        // or below is paired with code.
        Side target = rewriter.slots[step];
        index = target.consumeCount(1, (byte) 1, false);
        if (!rewriter.tryActivateSlot(target)) {
            if (target.depth <= 0) {
                rewriter.sendActionPair(step, code);
            } else {
                emitBranch(rewriter);
            }
        }
    }

    /**
     * 比较两张卡的点数，决定由哪一方承受数值
     *
     * @param rewriter 方法重写器实例
     * @param p        对方的StoreJump
     */
    public final void reassign(MethodRewriter rewriter, StoreJump p) {
        Side me = rewriter.slots[tag];
        Side target1 = rewriter.slots[code];
        Card card1 = GameState.cards[offset];
        Card card2 = GameState.cards[p.offset];
        // The opposing payload is cleared from the datum seat, returned to the tracker and
        // broadcast before the ranks are compared.
        target1.removeFlag(p.offset);
        rewriter.bitReader.markReleased(p.offset);
        MessageThread.broadcastData(new Packet(203, rewriter.baseOffset, p.toBytes()));
        // flag is true only for a strictly higher rank, so ranks 3 against 3 give false and this
        // side takes the value.
        flag = card1.rank > card2.rank;
        if (flag) {
            // A negative step applies no value and goes straight to emitExit.
            if (step >= 0) {
                if (!rewriter.sendCallRule((byte) step, tag, 1, (byte) 1, (byte) 1, null)) {
                    placeValue(rewriter);
                }
            } else {
                emitExit(rewriter);
            }
        } else {
            // On a tie or lower rank, the tag seat consumes 1; tryActivateSlot is not consulted
            // before the depth check here.
            index = me.consumeCount(1, (byte) 1, false);
            if (me.depth <= 0) {
                rewriter.sendActionPair(tag, code);
            } else {
                emitBranch(rewriter);
            }
        }
    }

    /**
     * 按标志触发后续动作，没有触发时收尾
     */
    public final void emitBranch(MethodRewriter rewriter) {
        boolean sent = false;
        // With flag set, step is the actor and code the target; the flags checked are 32, 54, 26,
        // 28 and 64, in that order.
        if (flag) {
            Side target = rewriter.slots[code];
            Side actor = rewriter.slots[step];
            if (!actor.isDisabled) {
                if (actor.hasFlag(32, false)) {
                    int cost = BattleAi.calcLevelCost(index, rewriter.mode);
                    byte bt = (byte) step, bd = code;
                    rewriter.sendTileOffer(bt, index, cost);
                    sent = true;
                } else if (actor.hasFlag(54, false)) {
                    rewriter.sendReturnOp((byte) step);
                    sent = true;
                } else if (actor.hasFlag(26, false)) {
                    if (target.isDisabled) {
                        sent = false;
                    } else {
                        rewriter.sendDispatchOp(step, code);
                        sent = true;
                    }
                } else if (actor.hasFlag(28, false)) {
                    if (target.isDisabled) {
                        sent = false;
                    } else {
                        rewriter.sendSlotPair(step, code);
                        sent = true;
                    }
                } else if (actor.hasFlag(64, false)) {
                    sent = rewriter.sendStackOp(step, index);
                } else {
                    sent = false;
                }
            }
        } else {
            // With flag clear, only a stack op from the tag seat is tried, and a disabled tag seat
            // skips it.
            Side bt2 = rewriter.slots[tag];
            if (!bt2.isDisabled) {
                sent = rewriter.sendStackOp(tag, index);
            }
        }
        if (!sent) {
            emitExit(rewriter);
        }
    }

    /**
     * 收尾：本方存活时取消，否则结束回合
     */
    public final void emitExit(MethodRewriter rewriter) {
        // A disabled home seat additionally expects 4 and advances the turn instead of normal turn
        // handling.
        rewriter.actionQueue.expect(246);
        Side home = rewriter.slots[tag];
        if (!home.isDisabled) {
            rewriter.handleTurnState();
        } else {
            rewriter.actionQueue.expect(4);
            rewriter.advanceTurn((BattleUnit) home);
        }
    }
}
