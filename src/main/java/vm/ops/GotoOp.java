/*
 * Byte-plus-int message whose two constructors pass straight through to DualIndexMessage.
 */
package vm.ops;

import app.frame.DualIndexMessage;

/**
 * Byte + int32.
 */
public final class GotoOp extends DualIndexMessage
{
    public GotoOp(byte kind, int index)
    {
        super(kind, index);
    }

    public GotoOp(byte[] raw, int offset)
    {
        super(raw, offset);
    }
}
