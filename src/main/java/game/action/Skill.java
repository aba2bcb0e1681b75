package game.action;

import app.frame.IntArrayRecord;

/**
 * IntArrayRecord subtype whose second value starts at -1 when built from a seat.
 */
public final class Skill extends IntArrayRecord {
    public Skill(byte seat) {
        super(seat, (byte) -1);
    }

    public Skill(byte[] data, int offset) { super(data, offset); }
}
