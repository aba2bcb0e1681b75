/*
 * Byte-built record that can also take tag, slots and mode from a BranchPeephole.
 */
package vm.ops;

import app.frame.IntListRecord;

public final class LocalJump extends IntListRecord {

    /**
     * @param B     输入字节数组
     * @param index 输入字节偏移量
     */
    public LocalJump(byte[] B, int index) {
        super(B, index);
    }

    /**
     * 从BranchPeephole复制字段；state只取1和3
     *
     * @param op BranchPeephole实例
     */
    public final void copyFrom(BranchPeephole op) {
        tag = op.tag;
        slots = op.slots;
        // Any other state leaves mode unchanged. slots is shared by reference, not copied.
        switch (op.state) {
            case 1:
                mode = 1;
                break;
            case 3:
                mode = 3;
                break;
        }
    }
}
