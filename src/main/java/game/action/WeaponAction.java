/*
 * Byte-flag message that is only decoded from a byte array at an offset.
 */
package game.action;

import app.frame.ByteFlagMessage;

public final class WeaponAction extends ByteFlagMessage {
    public WeaponAction(byte[] data, int offset) {
        super(data, offset);
    }
}
