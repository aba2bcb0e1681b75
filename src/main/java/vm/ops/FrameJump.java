package vm.ops;

import app.frame.PayloadRecord;

/**
 * Adds no behaviour; the constructor passes straight through to PayloadRecord.
 */
public final class FrameJump extends PayloadRecord {

    /**
     * @param B 输入字节数组
     * @param i 输入字节偏移量
     */
    public FrameJump(byte[] B, int i) {
        super(B, i);
    }
}
