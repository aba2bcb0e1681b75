/*
 * Walks the sides listed in header one at a time, using version as the cursor. A locked side
 * triggers broadcast 243 and an immediate step to the next side, while an unlocked side gets state
 * 230 and the walk pauses there. After the last side, the queue is popped down to state 230 and
 * the InvokeOp found there emits its merge.
 */
package vm.ops;

import app.frame.BlobPacket;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.game.room.MessageThread;
import app.net.Packet;

public final class LoadLocalOp extends BlobPacket {
   public LoadLocalOp(byte[] data) {
      super(data);
   }

   public final void executeNext(MethodRewriter rewriter) {
      // version counts the sides already reached, so header[version - 1] is the current one; with
      // length 3, the fourth call ends the walk.
      if (this.version < this.length) {
         ++this.version;
         this.kind = this.header[this.version - 1];
         Side side = rewriter.slots[this.kind];
         this.executeOn(side, rewriter);
      } else {
         rewriter.actionQueue.popToState(230);
         InvokeOp invoke = (InvokeOp)rewriter.actionQueue.peek();
         Side source = rewriter.slots[invoke.kind];
         Side target = rewriter.slots[invoke.mode4];
         invoke.emitMerge(rewriter, source, target);
         // The source side is cleared only after the merge has been emitted: it stays turned over.
         source.resetFlags();
      }
   }

   public final void executeOn(Side side, MethodRewriter rewriter) {
      if (side.isLocked) {
         this.emitAndRun(rewriter);
      } else {
         side.setState(230, null);
      }
   }

   public final void emitAndRun(MethodRewriter rewriter) {
      MessageThread.broadcastData(new Packet(243, rewriter.baseOffset, 3));
      this.executeNext(rewriter);
   }
}
