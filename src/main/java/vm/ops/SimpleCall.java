/*
 * Adds no behaviour beyond forwarding slot index and count to CountPacket2.
 */
package vm.ops;

import app.frame.CountPacket2;

public final class SimpleCall extends CountPacket2 {

    public SimpleCall(byte playerIndex, int payloadCount) {
        super(playerIndex, payloadCount);
    }
}
