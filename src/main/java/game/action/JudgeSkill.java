package game.action;

import app.frame.PairRecord;

/**
 * PairRecord subtype created from a seat and a value, or decoded from bytes.
 */
public final class JudgeSkill extends PairRecord {
    public JudgeSkill(byte seat, int value) { super(seat, value); }
    public JudgeSkill(byte[] data, int offset) { super(data, offset); }
}
