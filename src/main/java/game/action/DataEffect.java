/*
 * Effect type built from one byte, with null as the second argument, or from a byte array at an
 * offset.
 */
package game.action;

import app.frame.DoubleListPacket;

public final class DataEffect extends DoubleListPacket {
   public DataEffect(byte value) {
      super(value, null);
   }

   public DataEffect(byte[] data, int offset) {
      super(data, offset);
   }
}
