package vm.ops;

import app.frame.ListRecord;

/**
 * Adds no behaviour beyond ListRecord; both constructors pass straight through.
 */
public final class ReturnJump extends ListRecord {

    /**
     * @param tag 目标关系列表索引
     */
    public ReturnJump(byte tag) {
        super(tag);
    }

    /**
     * @param B 输入字节数组
     * @param i 输入字节偏移量
     */
    public ReturnJump(byte[] B, int i) {
        super(B, i);
    }
}
