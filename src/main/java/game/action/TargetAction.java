/*
 * Short-value message pairing a player with a value, built from fields or decoded from bytes at an
 * offset.
 */
package game.action;

import app.frame.ShortValueMessage;

public final class TargetAction extends ShortValueMessage {
    public TargetAction(byte player, int value) {
        super(player, value);
    }

    public TargetAction(byte[] data, int offset) {
        super(data, offset);
    }
}
