/*
 * A record built from a byte and an index, or read from bytes.
 */
package vm.ops;

import app.frame.IndexedRecord2;

public final class ArrayRule extends IndexedRecord2 {
    public ArrayRule(byte who, int idx) {
        super(who, idx);
    }

    public ArrayRule(byte[] data, int off) {
        super(data, off);
    }
}
