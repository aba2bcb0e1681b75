/*
 * Adds no behaviour to IndexedRecord2; both constructors pass their arguments straight through.
 */
package game.action;

import app.frame.IndexedRecord2;

public final class ChoiceAction extends IndexedRecord2 {

   public ChoiceAction(byte slot, int card) {
      super(slot, card);
   }

   public ChoiceAction(byte[] data, int pos) {
      super(data, pos);
   }
}
