/*
 * Adds nothing to SimpleCodeRecord; its one constructor forwards both bytes.
 */
package game.action;

import app.frame.SimpleCodeRecord;

public final class PairAction extends SimpleCodeRecord {

   public PairAction(byte slot, byte code) {
      super(slot, code);
   }
}
