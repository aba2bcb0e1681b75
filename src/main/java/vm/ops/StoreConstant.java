/*
 * Adds no behaviour; builds from value, field and count, or from bytes at an offset.
 */
package vm.ops;

import app.frame.TimedPacket;

public final class StoreConstant extends TimedPacket {

    public StoreConstant(byte value, byte field, int count) {
        super(value, field, count);
    }

    public StoreConstant(byte[] payload, int start) {
        super(payload, start);
    }
}
