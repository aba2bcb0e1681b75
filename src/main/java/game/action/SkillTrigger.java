package game.action;

import app.frame.WideValueRecord;

/**
 * WideValueRecord subtype built from a seat, an int value and a target seat, or decoded from
 * bytes.
 */
public final class SkillTrigger extends WideValueRecord {
    public SkillTrigger(byte seat, int value, byte target) { super(seat, value, target); }
    public SkillTrigger(byte[] data, int offset) { super(data, offset); }
}
