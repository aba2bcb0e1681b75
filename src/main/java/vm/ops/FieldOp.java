package vm.ops;

import app.frame.ValuePacket;

/**
 * A card handed from one seat to another (kind gives the card value to the seat mode2). The host
 * moves the card itself; this record only carries it.
 */
public final class FieldOp extends ValuePacket {

    public FieldOp(byte kind, byte target, int card) {
        super(kind, target, card);
    }

    public FieldOp(byte[] data, int offset) {
        super(data, offset);
    }
}
