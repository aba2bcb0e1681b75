package game.action;

import app.frame.TagRecord;

/**
 * TagRecord subtype built from a single seat.
 */
public final class LightningSkill extends TagRecord {
    public LightningSkill(byte seat) { super(seat); }
}
