/*
 * Effect type that hands one byte to FlaggedRecord2 and adds no behavior.
 */
package game.action;

import app.frame.FlaggedRecord2;

public final class SimpleEffect extends FlaggedRecord2 {
   public SimpleEffect(byte value) {
      super(value);
   }
}
