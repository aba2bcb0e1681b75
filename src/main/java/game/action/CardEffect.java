/*
 * ListRecord subtype built either from a seat or decoded from bytes.
 */
package game.action;

import app.frame.ListRecord;

public final class CardEffect extends ListRecord {
    public CardEffect(byte seat) { super(seat); }
    public CardEffect(byte[] data, int offset) { super(data, offset); }
}
