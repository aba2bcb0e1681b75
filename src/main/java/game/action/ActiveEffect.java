/*
 * Effect type built either from a byte and an int amount, or from a byte array at an offset.
 */
package game.action;

import app.frame.ValuePacket2;

public final class ActiveEffect extends ValuePacket2 {
   public ActiveEffect(byte value, int amount) {
      super(value, amount);
   }

   public ActiveEffect(byte[] data, int offset) {
      super(data, offset);
   }
}
