/*
 * Count packet that is only decoded from a byte array at an offset.
 */
package game.action;

import app.frame.CountPacket;

public final class ItemAction extends CountPacket {
    public ItemAction(byte[] data, int offset) {
        super(data, offset);
    }
}
