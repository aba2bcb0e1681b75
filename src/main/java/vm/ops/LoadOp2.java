/*
 * Tag-and-value record built from fields or read from bytes at an offset.
 */
package vm.ops;

import app.frame.ShortRecord;

public final class LoadOp2 extends ShortRecord {
    public LoadOp2(byte tag, int value) {
        super(tag, value);
    }

    public LoadOp2(byte[] data, int offset) {
        super(data, offset);
    }
}
