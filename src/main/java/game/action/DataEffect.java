package game.action;

import app.frame.DataPacket;

/**
 * Adds no behaviour; the byte form passes null as the payload.
 */
public final class DataEffect extends DataPacket {
   public DataEffect(byte value) {
      super(value, null);
   }

   public DataEffect(byte[] data, int offset) {
      super(data, offset);
   }
}
