/*
 * Finishes a value check for the slot in kind. executeBranch applies limit according to maximum.
 * It then either pushes itself under 137 and deals to that seat, or passes the next queued op to
 * dispatchOpcode, which picks a continuation by minimum.
 */
package vm.ops;

import app.frame.ConfigPacket;
import app.game.room.Base;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.slots.BattleUnit;

public final class ValueBranch extends ConfigPacket {

    public ValueBranch(byte playerIndex, byte flag) {
        super(playerIndex, flag);
    }

    /** Applies the limit to the player, then either deals to the seat or resumes the queued action. */
    public final void executeBranch(MethodRewriter context) {
        BattleUnit player1 = context.slots[this.kind];
        // maximum 2 stores only while flag 31 matches, maximum 1 records limit, and any other
        // value applies nothing.
        if (this.maximum == 2 && player1.hasFlagMatching(31, false)) {
            (new StoreRule(this.kind, this.limit)).applyStore(context);
        } else if (this.maximum == 1) {
            context.bitReader.record(this.limit);
        }

        Side leader = context.slots[context.defaultSlot];
        // The link check compares the default slot's side with this player for limit under the
        // context mode.
        if (Base.canLinkWith(leader, player1, this.limit, context.mode)) {
            context.actionQueue.push(137, this);
            context.dealToSeat(this.kind);
        } else {
            dispatchOpcode(context, context.actionQueue.nextOp());

        }
    }

    /** Resumes the queued action identified by the given opcode. */
    public final void dispatchOpcode(MethodRewriter context, int origOpcode) {
        switch (origOpcode) {
        case 15: {
            BranchPeephole arg = (BranchPeephole) context.actionQueue.peekArg();
            Side[] slots = context.slots;
            byte kind = this.kind;
            // minimum 1 answers with response 0, while 2 and 3 both try the guard on the tag and
            // code slots; other values resume nothing.
            switch (this.minimum) {
            case 1:
                arg.handleResponse(context, (byte) 0);
                break;
            case 2:
            case 3:
                arg.tryGuard(context, context.slots[arg.tag], context.slots[arg.code]);
                break;
            }
            break;
        }
        case 29: {
            IterRule arg = (IterRule) context.actionQueue.peekArg();
            // Same split as case 15: 1 applies the iteration with byte 0, and 2 or 3 apply it
            // plainly.
            switch (this.minimum) {
            case 1:
                arg.applyIterByte(context, (byte) 0);
                break;
            case 2:
            case 3:
                arg.applyIter(context);
                break;
            }
            break;
        }
        case 102:
            // minimum 1 sets the loop's mode to 2 and exits; 2 or 3 set mode 1 and dispatch.
            switch (this.minimum) {
            case 1: {
                LoopOp arg = (LoopOp) context.actionQueue.peekArg();
                arg.mode = 2;
                arg.emitExit(context);
                break;
            }
            case 2:
            case 3: {
                LoopOp arg = (LoopOp) context.actionQueue.peekArg();
                arg.mode = 1;
                arg.emitDispatch(context);
                break;
            }
            }
            break;
        // Ops other than 15, 29 and 102 leave the queue untouched.
        default:
            break;
        }
    }
}
