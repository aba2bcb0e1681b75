/*
 * A PairPacket read from a byte array at an offset, adding nothing.
 */
package game.action;

import app.frame.PairPacket;

public final class DiscardAction extends PairPacket {
	public DiscardAction(byte[] data, int offset) {
		super(data, offset);
	}
}
