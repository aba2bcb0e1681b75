package game.action;

import app.frame.PlayerIdRecord;

/**
 * Carries only the fields of PlayerIdRecord and has no behaviour of its own.
 */
public final class StackAction extends PlayerIdRecord {

   public StackAction(byte playerId) {
      super(playerId);
   }

   public StackAction(byte[] data, int pos) {
      super(data, pos);
   }
}
