/*
 * Walks the seats in primary with step as a 1-based cursor, starting a BranchPeephole for each
 * live seat. resolveSwitch first looks for any unflagged target that has backup targets against
 * the tag seat. On the first hit it sends a tile swap and stops without starting a peephole;
 * otherwise it may send a meld offer and then handles the current code seat. nextTarget moves to
 * the next position or, after the last one, expects 66 and hands control to turn handling.
 */
package vm.ops;

import app.frame.ArrayRecord;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.Base;
import app.game.room.MethodRewriter;
import app.game.room.Side;

/**
 * 依次处理目标座位的链式记录节点
 */
public final class SwitchChain extends ArrayRecord {

    public SwitchChain(byte tag, int[] rows, byte code, byte cursor, boolean dealt, byte overflow, byte overflow2) {
        super(tag, rows, null, code, cursor, dealt, overflow, overflow2);
    }

    /**
     * @param B     输入字节数组
     * @param index 输入字节偏移量
     */
    public SwitchChain(byte[] B, int index) {
        super(B, index);
    }

    /**
     * 目标已倒下时转到下一个，否则为其创建BranchPeephole
     */
    private void handleChain(MethodRewriter rewriter) {
        // A disabled seat recurses into nextTarget, so each disabled seat in a run adds one call
        // level.
        if (rewriter.slots[code].isDisabled) {
            nextTarget(rewriter);
        } else {
            BranchPeephole op = new BranchPeephole(tag, code, slots, mode, count, enabled);
            // version is handed to the new BranchPeephole as its state.
            op.state = version;
            op.start(rewriter, null, false, false);
        }
    }

    /**
     * 先寻找可对本方触发连锁的目标；没有时按标志65发出交换提议，再处理当前目标
     *
     * @param rewriter 方法重写器实例
     */
    public final void resolveSwitch(MethodRewriter rewriter) {
        Side me = rewriter.slots[tag];
        boolean sent = false;
        for (int i = 0; i < primary.length; i++) {
            if (!flags[i]) {
                Side target = rewriter.slots[primary[i]];
                BattleUnit[] effects = Base.getBackupTargets(target, me, rewriter.slots, -1);
                if (effects != null && effects.length > 0) {
                    rewriter.sendTileSwap(target, me);
                    sent = true;
                    break;
                }
            }
        }
        if (!sent) {
            me = rewriter.slots[tag];
            // Meld offers are considered only when hasAllyCell holds. With flag 65 on me, the
            // offer comes from me, with mode 2 if any target is ready or done and 1 otherwise.
            if (BattleAi.hasAllyCell(slots, me)) {
                if (me.hasFlag(65, false)) {
                    int mode = 1;
                    for (int i = 0; i < primary.length; i++) {
                        Side target = rewriter.slots[primary[i]];
                        if (target.isReadyOrDone()) {
                            mode = 2;
                            break;
                        }
                    }
                    rewriter.sendMeldOffer(me.kind, (byte) 2, mode);
                } else {
                    // Without flag 65 on me, the first target holding flag 65 makes the offer,
                    // with mode 2 when me is ready or done and 1 otherwise. If no target holds it,
                    // mode stays 0 and nothing is sent.
                    Side self = null;
                    int mode = 0;
                    for (int i = 0; i < primary.length; i++) {
                        self = rewriter.slots[primary[i]];
                        if (self.hasFlag(65, false)) {
                            if (me.isReadyOrDone()) {
                                mode = 2;
                            } else {
                                mode = 1;
                            }
                            break;
                        }
                    }
                    if (mode > 0) {
                        rewriter.sendMeldOffer(self.kind, (byte) 2, mode);
                    }
                }
            }
            // handleChain runs whether or not a meld offer was sent.
            handleChain(rewriter);
        }
    }

    /**
     * 转到下一个目标；全部处理完后结束回合
     *
     * @param rewriter 方法重写器实例
     */
    public final void nextTarget(MethodRewriter rewriter) {
        if (step < size) {
            step++;
            code = primary[step - 1];
            handleChain(rewriter);
        } else {
            rewriter.actionQueue.expect(66);
            Side home = rewriter.slots[tag];
            if (home.isDisabled) {
                rewriter.actionQueue.expect(4);
                rewriter.advanceTurn((BattleUnit) home);
            } else {
                rewriter.handleTurnState();
            }
        }
    }
}
