package vm.ops;

import app.frame.PositionPacket;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;

public final class StoreSlotOp extends PositionPacket {
   public StoreSlotOp(byte kind, byte group) {
      super(kind, group);
   }

   public final void executeStore(MethodRewriter rewriter) {
      Side source = rewriter.slots[this.kind];
      Side target = rewriter.slots[this.group];
      // A row of -1 or 255 means no row is held, so a new column is read and applied instead of
      // releasing a row.
      if (this.row != -1 && this.row != 255) {
         target.removeFlag(this.row);
         rewriter.bitReader.markReleased(this.row);
      } else {
         this.column = rewriter.readInt();
         source.onIndexChanged(this.column);
      }

      // The outcome goes to every seat before the top action runs; the queue is only peeked here,
      // never popped.
      MessageThread.broadcastData(new Packet(98, rewriter.baseOffset, this.toBytes()));
      ((BranchPeephole)rewriter.actionQueue.peekCard()).trySecondaryJump(rewriter, source, target);
   }
}
