/*
 * Wraps DualIndexMessage; the type-id constructor passes -1 as its second index.
 */
package game.action;

import app.frame.DualIndexMessage;

public final class TimedAction extends DualIndexMessage {
  public TimedAction(byte typeId) {
    super(typeId, -1);
  }

  public TimedAction(byte[] raw, int offset) {
    super(raw, offset);
  }
}
