/*
 * Thin subclass passing actor and target ids unchanged to FlagRecord.
 */
package game.action;

import app.frame.FlagRecord;

public final class ActionTarget extends FlagRecord {
  public ActionTarget(byte actorId, byte targetId) {
    super(actorId, targetId);
  }
}
