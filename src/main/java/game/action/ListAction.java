/*
 * Packet decoded from a byte buffer at an offset; CompositePacket does all the decoding.
 */
package game.action;

import app.frame.CompositePacket;

public final class ListAction extends CompositePacket {
    public ListAction(byte[] data, int offset) {
        super(data, offset);
    }
}
