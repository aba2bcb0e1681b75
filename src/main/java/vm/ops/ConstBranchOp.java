/*
 * Plain record of tag, value and code, built from those fields or read from bytes at an offset.
 */
package vm.ops;

import app.frame.WideValueRecord;

public final class ConstBranchOp extends WideValueRecord {
    public ConstBranchOp(byte tag, int value, byte code) {
        super(tag, value, code);
    }

    public ConstBranchOp(byte[] data, int offset) {
        super(data, offset);
    }
}
