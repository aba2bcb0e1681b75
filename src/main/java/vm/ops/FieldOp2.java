/*
 * Message of two bytes, an int and a byte; both constructors pass their arguments straight to
 * IndexedMessage.
 */
package vm.ops;

import app.frame.IndexedMessage;

/**
 * Two bytes + int32 + byte.
 */
public final class FieldOp2 extends IndexedMessage
{
    public FieldOp2(byte kind, byte mode, int index, byte level)
    {
        super(kind, mode, index, level);
    }

    public FieldOp2(byte[] raw, int offset)
    {
        super(raw, offset);
    }
}
