/*
 * Effect type that passes two bytes and a null third argument to TableRecord.
 */
package game.action;

import app.frame.TableRecord;

public final class PairEffect extends TableRecord {
   public PairEffect(byte first, byte second) {
      super(first, second, null);
   }
}
