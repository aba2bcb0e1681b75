/*
 * Adds nothing to ShortIndexRecord; its constructor forwards the data and position.
 */
package game.action;

import app.frame.ShortIndexRecord;

public final class PlainAction extends ShortIndexRecord {

   public PlainAction(byte[] data, int pos) {
      super(data, pos);
   }
}
