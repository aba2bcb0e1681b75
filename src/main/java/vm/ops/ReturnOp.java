package vm.ops;

import app.frame.PairPacket;

/**
 * The top cards of the draw pile shown to seat kind (state 140): first holds the cards that go
 * back on top, second those that go to the bottom.
 */
public final class ReturnOp extends PairPacket {

    public ReturnOp(byte kind) {
        super(kind);
    }

    public ReturnOp(byte[] data, int offset) {
        super(data, offset);
    }
}
