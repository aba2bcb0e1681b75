package game.action;

import app.frame.TripleRecord;

/**
 * Carries only the fields of TripleRecord and has no behaviour of its own.
 */
public final class StackAction extends TripleRecord {

   public StackAction(byte playerId) {
      super(playerId);
   }

   public StackAction(byte[] data, int pos) {
      super(data, pos);
   }
}
