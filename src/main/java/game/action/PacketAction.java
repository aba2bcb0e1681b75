/*
 * Packet built either from a category, an end and a level, or decoded from a byte buffer at an
 * offset, all through LevelPacket.
 */
package game.action;

import app.frame.LevelPacket;

public final class PacketAction extends LevelPacket {
    public PacketAction(byte category, int end, byte level) {
        super(category, end, level);
    }

    public PacketAction(byte[] data, int offset) {
        super(data, offset);
    }
}
