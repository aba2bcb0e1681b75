/*
 * A record built from a single byte index, with no behaviour.
 */
package vm.ops;

import app.frame.ShortIndexRecord;

public final class BaseRule extends ShortIndexRecord {
    public BaseRule(byte idx) {
        super(idx);
    }
}
