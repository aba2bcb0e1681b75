/*
 * Packet holding a source id and an int value, or decoded from bytes at an offset, through
 * AmountPacket2.
 */
package game.action;

import app.frame.AmountPacket2;

public final class QueueAction extends AmountPacket2 {
    public QueueAction(byte sourceId, int value) {
        super(sourceId, value);
    }

    public QueueAction(byte[] data, int offset) {
        super(data, offset);
    }
}
