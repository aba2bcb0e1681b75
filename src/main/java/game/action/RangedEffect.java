/*
 * Effect type that hands one byte to FlagPacket and adds no behavior.
 */
package game.action;

import app.frame.FlagPacket;

public final class RangedEffect extends FlagPacket {
   public RangedEffect(byte value) {
      super(value);
   }
}
