/*
 * Effect type built only from a byte array at an offset, through TargetListPacket.
 */
package game.action;

import app.frame.TargetListPacket;

public final class PassiveEffect extends TargetListPacket {
   public PassiveEffect(byte[] data, int offset) {
      super(data, offset);
   }
}
