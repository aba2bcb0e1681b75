/*
 * Adds no behaviour; forwards type, flag and list to TargetListPacket.
 */
package vm.ops;

import app.frame.TargetListPacket;

public final class LookupTable extends TargetListPacket {

    public LookupTable(byte type, byte flag, int[] list) {
        super(type, flag, list);
    }
}
