/*
 * A record built from a kind byte or read from bytes, with no behaviour.
 */
package vm.ops;

import app.frame.ArrayTableRecord;

public final class NopRule extends ArrayTableRecord {
    public NopRule(byte kind) {
        super(kind);
    }

    public NopRule(byte[] data, int off) {
        super(data, off);
    }
}
