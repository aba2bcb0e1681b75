/*
 * Adds nothing to IntListRecord2 beyond a constructor that forwards its arguments.
 */
package game.action;

import app.frame.IntListRecord2;

public final class ChoiceRoot extends IntListRecord2 {

   public ChoiceRoot(byte[] data, int pos) {
      super(data, pos);
   }
}
