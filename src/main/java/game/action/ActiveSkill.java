/*
 * ValueRecord subtype keyed by a seat, with its byte and int values starting at -1.
 */
package game.action;

import app.frame.ValueRecord;

public final class ActiveSkill extends ValueRecord {
    public ActiveSkill(byte seat) {
        super(seat, (byte) -1, -1);
    }

    public ActiveSkill(byte[] data, int offset) { super(data, offset); }
}
