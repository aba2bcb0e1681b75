/*
 * Packet of type 76 holding tag, primary, secondary, table and count as plain fields; it
 * serializes to null.
 */
package vm.ops;

import app.frame.Packet;

public final class JumpState extends Packet {

    public byte tag;
    public byte[] primary;
    public byte[] secondary;
    public byte[][] table;
    public byte count;

    public JumpState() {
        super(76);
        count = 0;
    }

    /**
     * 不产生序列化数据
     */
    @Override
    public final byte[] toBytes() {
        return null;
    }

    /**
     * 清空字段
     */
    public final void clear() {
        // tag becomes -1 and the arrays are dropped, but count keeps its value.
        tag = -1;
        primary = null;
        secondary = null;
        table = null;
    }
}
