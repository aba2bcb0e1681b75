/*
 * Adds no behaviour to ValueRecord2; both constructors hand their arguments unchanged to it.
 */
package game.action;

import app.frame.ValueRecord2;

public final class ChoiceBridge extends ValueRecord2 {

   public ChoiceBridge(byte slot, int card, byte param) {
      super(slot, card, param);
   }

   public ChoiceBridge(byte[] data, int pos) {
      super(data, pos);
   }
}
