package vm.ops;

import app.frame.CountPacket;

/** Single byte with no additional fields. */
public final class ConstOp extends CountPacket
{
    /**
     * The one byte is the whole payload; nothing is read from raw bytes.
     */
    public ConstOp(byte kind)
    {
        super(kind);
    }
}
