/*
 * Effect type that hands one byte to ListPacket and adds no behavior.
 */
package game.action;

import app.frame.ListPacket;

public final class LoopEffect extends ListPacket {
   public LoopEffect(byte value) {
      super(value);
   }
}
