/*
 * Adds no behaviour; both constructors pass their arguments unchanged to DoubleListPacket.
 */
package vm.ops;

import app.frame.DoubleListPacket;

public final class ArrayConstant extends DoubleListPacket {

    public ArrayConstant(byte type, int[] payload) {
        super(type, payload);
    }

    public ArrayConstant(byte[] payload, int start) {
        super(payload, start);
    }
}
