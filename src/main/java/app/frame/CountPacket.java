/*
 * Carries a kind byte and a count in a two-byte form, written by toBytes and read back by the byte
 * constructor.
 */
package app.frame;

/**
 * A packet carrying a single count.
 */
public abstract class CountPacket extends Packet {

	public byte kind;
	public int count2;

	public CountPacket(byte kind) {
		super(37);
		this.kind = kind;
		// Starts at -1 until set; the byte constructor instead reads it unsigned, 0 to 255.
		count2 = -1;
		ttl = 1800;
	}

	public CountPacket(byte[] bs, int from) {
		super(37);
		ttl = 1800;
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			count2 = 0x000000FF & bs[pos++];
		}
	}

	@Override
	public final byte[] toBytes() {
		if (buffer == null) {
			buffer = new byte[2];
		}
		buffer[0] = kind;
		buffer[1] = (byte) count2;
		return buffer;
	}
}
