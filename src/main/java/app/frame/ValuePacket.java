/*
 * Carries kind, mode2 and a value as three bytes, written by toBytes and read back by the byte
 * constructor.
 */
package app.frame;

/**
 * A packet representing a single value.
 */
public abstract class ValuePacket extends Packet {

	public byte kind;
	public byte mode2;
	public int value;

	public ValuePacket(byte kind, byte mode2, int value) {
		super(111);
		this.kind = kind;
		this.mode2 = mode2;
		this.value = value;
		ttl = -1;
	}

	public ValuePacket(byte[] bs, int from) {
		super(111);
		ttl = -1;
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			mode2 = bs[pos++];
			value = 0x000000FF & bs[pos++];
			// A read of 0xFF maps to -1, so a value of -1, written as (byte) -1, comes back as -1;
			// other values come back in 0 to 254.
			if (value == 0x000000FF) {
				value = -1;
			}
		}
	}

	@Override
	public final byte[] toBytes() {
		if (buffer == null) {
			buffer = new byte[3];
		}
		buffer[0] = kind;
		buffer[1] = mode2;
		buffer[2] = (byte) value;
		return buffer;
	}
}
