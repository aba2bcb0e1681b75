package game.action;

import app.frame.ShortRecord;

/**
 * ShortRecord subtype built from a seat and an int, or decoded from bytes.
 */
public final class SkillAction2 extends ShortRecord {
    public SkillAction2(byte seat, int value) { super(seat, value); }
    public SkillAction2(byte[] data, int offset) { super(data, offset); }
}
