/*
 * Records the op, then routes control to the action at the top of the rewriter's queue, chosen by
 * the opcode passed in. When ready, the slot is first released from side typeB and reported as
 * changed to side typeA, before the recording. Opcodes not listed only record.
 */
package vm.ops;

import app.frame.TurnState;
import app.game.room.MethodRewriter;

public final class DispatchOp extends TurnState {
   public DispatchOp(byte typeA, byte typeB) {
      super(typeA, typeB);
   }

   public final void invokeByOpcode(MethodRewriter rewriter, int opcode, boolean ready) {
      this.ready = ready;
      if (this.ready) {
         rewriter.slots[this.typeB].releaseItem(this.slot);
         rewriter.slots[this.typeA].onIndexChanged(this.slot);
      }

      rewriter.annotator.record(this);
      // Each case casts the queue top to its own type, so a top of another type throws
      // ClassCastException. Cases 15, 29 and 32 read it through peekCard and the rest through
      // peek.
      switch(opcode) {
      case 15:
         ((BranchPeephole)rewriter.actionQueue.peekCard()).stageFollowUp(rewriter);
         return;
      case 29:
         ((IterRule)rewriter.actionQueue.peekCard()).nextIter(rewriter);
         return;
      case 32:
         ((CallChain)rewriter.actionQueue.peekCard()).nextTarget(rewriter);
         return;
      case 46:
         ((InvokeOp2)rewriter.actionQueue.peek()).fallThrough(rewriter);
         return;
      case 86:
         ((CondJumpOp)rewriter.actionQueue.peek()).emitFallback(rewriter);
         return;
      case 114:
         // The peeked value is discarded; ValueOp.dispatchNext works from the rewriter alone.
         rewriter.actionQueue.peek();
         ValueOp.dispatchNext(rewriter);
         return;
      case 145:
         ((StoreOp)rewriter.actionQueue.peek()).emitJump(rewriter);
         return;
      case 151:
         ((FusedJump)rewriter.actionQueue.peek()).dispatchNext(rewriter);
         return;
      case 180:
         ((CallOp2)rewriter.actionQueue.peek()).fallThrough(rewriter);
         return;
      case 235:
         ((CallRule)rewriter.actionQueue.peek()).emitCall(rewriter);
         return;
      case 246:
         ((ValueJump)rewriter.actionQueue.peek()).emitExit(rewriter);
      default:
      }
   }
}
