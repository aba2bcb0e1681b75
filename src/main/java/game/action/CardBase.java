/*
 * FlaggedRecord subtype built from a seat and a target seat.
 */
package game.action;

import app.frame.FlaggedRecord;

public final class CardBase extends FlaggedRecord {
    public CardBase(byte seat, byte target) { super(seat, target); }
}
