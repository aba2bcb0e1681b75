/*
 * Thin subclass giving SingleFlagMessage a type-id constructor and a raw-buffer constructor.
 */
package game.action;

import app.frame.SingleFlagMessage;

public final class TargetedAction extends SingleFlagMessage {
  public TargetedAction(byte typeId) {
    super(typeId);
  }

  public TargetedAction(byte[] raw, int offset) {
    super(raw, offset);
  }
}
