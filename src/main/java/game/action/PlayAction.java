/*
 * Int-array message for one player; built directly, its second field is -1, otherwise it is
 * decoded from bytes at an offset.
 */
package game.action;

import app.frame.IntArrayMessage;

public final class PlayAction extends IntArrayMessage {
    public PlayAction(byte player) {
        super(player, (byte) -1);
    }

    public PlayAction(byte[] data, int offset) {
        super(data, offset);
    }
}
