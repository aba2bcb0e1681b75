/*
 * Record with tag/index and byte-array constructors, both forwarding their arguments unchanged to
 * IntArrayRecord.
 */
package vm.ops;

import app.frame.IntArrayRecord;

public final class CompareJump extends IntArrayRecord {

    public CompareJump(byte tag, byte index) {
        super(tag, index);
    }

    /**
     * @param d     输入字节数组
     * @param index 输入字节偏移量
     */
    public CompareJump(byte[] d, int index) {
        super(d, index);
    }
}
