package game.action;

import app.frame.PayloadRecord;

/**
 * PayloadRecord subtype built from a seat and a value, or decoded from bytes.
 */
public final class SkillEffect extends PayloadRecord {
    public SkillEffect(byte seat, int value) { super(seat, value); }
    public SkillEffect(byte[] data, int offset) { super(data, offset); }
}
