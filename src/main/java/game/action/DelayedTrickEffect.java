/*
 * Effect type that hands two bytes straight to ToggleFlagPacket and adds no behavior.
 */
package game.action;

import app.frame.ToggleFlagPacket;

public final class DelayedTrickEffect extends ToggleFlagPacket {
   public DelayedTrickEffect(byte first, byte second) {
      super(first, second);
   }
}
