/*
 * Single-byte message naming one player, built directly or decoded from bytes at an offset.
 */
package game.action;

import app.frame.SingleByteMessage;

public final class AttackAction extends SingleByteMessage {
    public AttackAction(byte player) {
        super(player);
    }

    public AttackAction(byte[] data, int offset) {
        super(data, offset);
    }
}
