/*
 * Flagged record whose only constructor forwards tag and index to FlaggedRecord.
 */
package vm.ops;

import app.frame.FlaggedRecord;

public final class StoreJump extends FlaggedRecord {

    public StoreJump(byte tag, byte index) {
        super(tag, index);
    }
}
