/*
 * Message built either from two byte fields or from raw bytes at an offset, both handled by
 * IntArrayMessage.
 */
package vm.ops;

import app.frame.IntArrayMessage;

/**
 * Two bytes.
 */
public final class ArithOp extends IntArrayMessage
{
    public ArithOp(byte kind, byte version)
    {
        super(kind, version);
    }

    public ArithOp(byte[] raw, int offset)
    {
        super(raw, offset);
    }
}
