/*
 * Indexed message carrying source, target, value and mode, built from those fields or decoded from
 * bytes at an offset.
 */
package game.action;

import app.frame.IndexedMessage;

public final class ArmorAction extends IndexedMessage {
    public ArmorAction(byte source, byte target, int value, byte mode) {
        super(source, target, value, mode);
    }

    public ArmorAction(byte[] data, int offset) {
        super(data, offset);
    }
}
