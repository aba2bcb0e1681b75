/*
 * Effect type built from two bytes and an int amount, or from a byte array at an offset.
 */
package game.action;

import app.frame.TimedPacket;

public final class TimedEffect extends TimedPacket {
   public TimedEffect(byte first, byte second, int amount) {
      super(first, second, amount);
   }

   public TimedEffect(byte[] data, int offset) {
      super(data, offset);
   }
}
