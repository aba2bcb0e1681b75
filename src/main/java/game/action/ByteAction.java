/*
 * Packet type that is built from two bytes or decoded from a byte buffer at an offset; all state
 * and behaviour live in PositionPacket.
 */
package game.action;

import app.frame.PositionPacket;

public final class ByteAction extends PositionPacket {
    public ByteAction(byte typeA, byte typeB) {
        super(typeA, typeB);
    }

    public ByteAction(byte[] data, int offset) {
        super(data, offset);
    }
}
