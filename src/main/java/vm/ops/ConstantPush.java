/*
 * Adds no behaviour; builds from a value and register, or from bytes at an offset.
 */
package vm.ops;

import app.frame.ValuePacket2;

public final class ConstantPush extends ValuePacket2 {

    public ConstantPush(byte value, int register) {
        super(value, register);
    }

    public ConstantPush(byte[] payload, int start) {
        super(payload, start);
    }
}
