/*
 * When enabled, this records the op, reads ints into values, applies them to the side at level,
 * flips its marked flag and broadcasts the op as packet 218. When not enabled, it broadcasts the
 * given fallback packet instead. Either way, control then passes to the action on top of the
 * queue, chosen by that action's state, using DispatchOp's table plus states 42 and 177.
 */
package vm.ops;

import app.frame.SettingsPacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

public final class ReturnOp3 extends SettingsPacket {
   public ReturnOp3(byte level, int index) {
      super(level, index);
   }

   public final void dispatchOrEmit(MethodRewriter rewriter, Packet fallback, boolean enabled) {
      this.enabled = enabled;
      Packet packet;
      if (this.enabled) {
         rewriter.annotator.record(this);
         Side side = rewriter.slots[this.level];
         this.values = rewriter.readInts(this.index);
         side.applyIndices(this.values);
         // marked is flipped rather than set, so applying the op twice restores the original
         // value.
         side.state.marked = !side.state.marked;
         packet = new Packet(218, rewriter.baseOffset, this.toBytes());
      } else {
         packet = fallback;
      }

      // The broadcast comes before the dispatch, so every seat has the packet before the next
      // action runs.
      MessageThread.broadcastData(packet);
      switch(rewriter.actionQueue.peekState()) {
      case 15:
         ((BranchPeephole)rewriter.actionQueue.peekCard()).stageFollowUp(rewriter);
         return;
      case 29:
         ((IterRule)rewriter.actionQueue.peekCard()).nextIter(rewriter);
         return;
      case 32:
         ((CallChain)rewriter.actionQueue.peekCard()).nextTarget(rewriter);
         return;
      case 42:
         IncrementOp increment = (IncrementOp)rewriter.actionQueue.peek();
         // The step is set to 1 before the follow-up is queued, so the queued work sees the new
         // step.
         increment.step = 1;
         increment.queueFollowUp(rewriter);
         return;
      case 46:
         ((InvokeOp2)rewriter.actionQueue.peek()).fallThrough(rewriter);
         return;
      case 86:
         ((CondJumpOp)rewriter.actionQueue.peek()).emitFallback(rewriter);
         return;
      case 114:
         rewriter.actionQueue.peek();
         ValueOp.dispatchNext(rewriter);
         return;
      case 145:
         ((StoreOp)rewriter.actionQueue.peek()).emitJump(rewriter);
         return;
      case 151:
         ((FusedJump)rewriter.actionQueue.peek()).dispatchNext(rewriter);
         return;
      case 177:
         ((ReturnRule)rewriter.actionQueue.peek()).emitReturn(rewriter);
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
