package game.action;

import app.frame.ThreeByteRecord;

/**
 * ThreeByteRecord subtype holding a seat, a target seat and an int value.
 */
public final class DelayedSkill extends ThreeByteRecord {
    public DelayedSkill(byte seat, byte target, int value) { super(seat, target, value); }
    public DelayedSkill(byte[] data, int offset) { super(data, offset); }
}
