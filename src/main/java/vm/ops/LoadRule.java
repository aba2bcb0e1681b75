/*
 * A record built from an opcode byte, a card id and a rule id, or read from bytes.
 */
package vm.ops;

import app.frame.ValueRecord2;

public final class LoadRule extends ValueRecord2 {
    public LoadRule(byte opcode, int cardId, byte ruleId) {
        super(opcode, cardId, ruleId);
    }

    public LoadRule(byte[] data, int off) {
        super(data, off);
    }
}
