package game.action;

import app.frame.TailArrayRecord;

/**
 * TailArrayRecord subtype built from a seat and an int array.
 */
public final class TargetedSkill extends TailArrayRecord {
    public TargetedSkill(byte seat, int[] values) { super(seat, values); }
}
