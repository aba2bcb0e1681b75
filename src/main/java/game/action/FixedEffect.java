/*
 * Effect type that hands one byte to ToggleRecord and adds no behavior.
 */
package game.action;

import app.frame.ToggleRecord;

public final class FixedEffect extends ToggleRecord {
   public FixedEffect(byte value) {
      super(value);
   }
}
