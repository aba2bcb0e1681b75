/*
 * Tag-and-value record built from fields or read from bytes at an offset.
 */
package vm.ops;

import app.frame.PairRecord;

public final class StoreOp3 extends PairRecord {
    public StoreOp3(byte tag, int value) {
        super(tag, value);
    }

    public StoreOp3(byte[] data, int offset) {
        super(data, offset);
    }
}
