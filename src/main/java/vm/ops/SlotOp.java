/*
 * Two-bytes-plus-int message; both constructors forward their arguments unchanged to AmountPacket.
 */
package vm.ops;

import app.frame.AmountPacket;

/** Two bytes + int32. */
public final class SlotOp extends AmountPacket
{
    public SlotOp(byte v1, byte v2, int val)
    {
        super(v1, v2, val);
    }

    public SlotOp(byte[] raw, int off)
    {
        super(raw, off);
    }
}
