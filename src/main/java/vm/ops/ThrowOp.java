package vm.ops;

import app.frame.ByteFlagMessage;

/**
 * Single byte with no additional payload.
 */
public final class ThrowOp extends ByteFlagMessage
{
    /**
     * The one byte is the entire payload; nothing else is read.
     */
    public ThrowOp(byte kind)
    {
        super(kind);
    }
}
