package vm.ops;

import app.frame.SingleByteMessage;

/**
 * Single byte.
 */
public final class ReturnOp2 extends SingleByteMessage
{
    /**
     * The single byte is the whole payload; no extra fields.
     */
    public ReturnOp2(byte kind)
    {
        super(kind);
    }

    /** Deserialise from raw byte array. */
    public ReturnOp2(byte[] raw, int offset)
    {
        super(raw, offset);
    }
}
