package game.action;

import app.frame.ValuePacket;

/** Action built on ValuePacket with no behaviour of its own. */
public final class TrickAction extends ValuePacket {

    /**
     * Both constructors pass their arguments straight to ValuePacket.
     */
    public TrickAction(byte kind, byte level, int value) {
        super(kind, level, value);
    }

    public TrickAction(byte[] indices, int useless) {
        super(indices, useless);
    }
}
