package vm.ops;

import app.frame.IntListRecord2;

/**
 * Has no methods of its own; fields come from IntListRecord2.
 */
public final class HoldRule extends IntListRecord2 {
    public HoldRule(byte kind) {
        super(kind);
    }
}
