/*
 * Packs kind, left, right, size, state and a ttl flag into six bytes, and the byte constructor
 * reads them back in that order.
 */
package app.frame;

public abstract class SizePacket extends Packet {

	public byte kind;
	public int size;
	/**
	 * left and right default to -1.
	 */
	public byte state, left = -1, right = -1;

	public SizePacket(byte kind, int size) {
		super(16);
		this.kind = kind;
		this.size = size;
		state = 0;
		ttl = -1;
	}

	public SizePacket(byte[] bs, int from) {
		super(16);
		ttl = -1;
		state = 0;
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			left = bs[pos++];
			right = bs[pos++];
			// size is read unsigned, 0 to 255.
			size = 0x000000FF & bs[pos++];
			state = bs[pos++];
			// Only a flag is kept: -1 stays -1 and any other byte sets ttl to 1800, while toBytes
			// writes -1 or 1.
			ttl = bs[pos++] == -1 ? -1 : 1800;
		}
	}

	@Override
	public final byte[] toBytes() {
		if (buffer == null) {
			buffer = new byte[6];
		}
		buffer[0] = kind;
		buffer[1] = left;
		buffer[2] = right;
		buffer[3] = (byte) size;
		buffer[4] = state;
		buffer[5] = ttl == -1 ? (byte) -1 : (byte) 1;
		return buffer;
	}
}
