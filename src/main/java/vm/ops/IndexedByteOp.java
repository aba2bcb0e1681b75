/*
 * Record whose only constructor forwards moduleType to IndexedByteMessage.
 */
package vm.ops;

import app.frame.IndexedByteMessage;

public final class IndexedByteOp extends IndexedByteMessage {

    public IndexedByteOp(byte moduleType) {
        super(moduleType);
    }
}
