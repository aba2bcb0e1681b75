/*
 * Effect type that hands two bytes to BoolFlagPacket and adds no behavior.
 */
package game.action;

import app.frame.BoolFlagPacket;

public final class TrickEffect extends BoolFlagPacket {
   public TrickEffect(byte first, byte second) {
      super(first, second);
   }
}
