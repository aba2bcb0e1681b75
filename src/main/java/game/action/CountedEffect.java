/*
 * Effect type that passes a byte value and an int amount straight to DualListPacket.
 */
package game.action;

import app.frame.DualListPacket;

public final class CountedEffect extends DualListPacket {
   public CountedEffect(byte value, int amount) {
      super(value, amount);
   }
}
