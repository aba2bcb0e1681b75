/*
 * Adds no behaviour; builds from flag, amount and type, or from bytes at an offset.
 */
package vm.ops;

import app.frame.LevelPacket;

public final class LoopCounter extends LevelPacket {

    public LoopCounter(byte playerFlag, int amount, byte type) {
        super(playerFlag, amount, type);
    }

    public LoopCounter(byte[] payload, int start) {
        super(payload, start);
    }
}
