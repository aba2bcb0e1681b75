/*
 * Value-carrying record; both constructors forward their arguments unchanged to ValueRecord.
 */
package vm.ops;

import app.frame.ValueRecord;

public final class IncJump extends ValueRecord {

    public IncJump(byte tag, byte index, int value) {
        super(tag, index, value);
    }

    /**
     * @param data  输入字节数组
     * @param index 输入字节偏移量
     */
    public IncJump(byte[] data, int index) {
        super(data, index);
    }
}
