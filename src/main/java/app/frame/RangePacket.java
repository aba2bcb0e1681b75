/*
 * Holds a header of kind, mode6, start, stop, step and span, a ttl flag, and keys each paired with
 * a value byte. toBytes writes those six bytes, the flag, a key count, then the key and value
 * pairs interleaved, and the byte constructor reads the same order; three keys give 8 + 3*2 = 14
 * bytes.
 */
package app.frame;

/**
 * A packet holding keys with one value byte per key.
 */
public abstract class RangePacket extends Packet {

	public byte kind;

	public byte mode6;

	public byte start;

	public byte stop;

	public byte step;

	public byte span;

	public byte[] keys;

	/** The value byte for each key. */
	public byte[] values3;

	public byte version;

	/**
	 * Create a new range packet.
	 */
	public RangePacket(byte kind, byte start, byte span, byte[] keys) {
		super(30);
		this.kind = kind;
		// mode6 and stop default to -1, and step to 1, until set.
		mode6 = -1;
		this.start = start;
		stop = -1;
		step = 1;
		this.span = span;
		this.keys = keys;
		// keys must be non-null; values3 starts all zero, with one slot per key.
		values3 = new byte[this.keys.length];
		ttl = -1;
		version = 1;
	}

	public RangePacket(byte[] bs, int from) {
		super(30);
		stop = -1;
		ttl = -1;
		version = 1;
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			mode6 = (byte) (0x000000FF & bs[pos++]);
			if (mode6 == 0xFF) {
				mode6 = -1;
			}
			start = bs[pos++];
			stop = bs[pos++];
			step = bs[pos++];
			span = bs[pos++];
			// A ttl byte of -1 keeps ttl at -1; any other byte sets it to 1800.
			ttl = bs[pos++] == -1 ? -1 : 1800;
			int count = bs[pos++] & 0xFF;
			// A newly built object has no keys yet, so both arrays are sized from the count just
			// read.
			if (keys == null) {
				keys = new byte[count];
				values3 = new byte[count];
			}
			for (int k = 0; k < count; k++) {
				keys[k] = bs[pos++];
				values3[k] = bs[pos++];
			}
		}
	}

	@Override
	public final byte[] toBytes() {
		if (buffer == null) {
			// The array is made on the first call, then the same array is returned and
			// overwritten.
			buffer = new byte[8 + (keys.length << 1)];
		}
		buffer[0] = kind;
		buffer[1] = mode6;
		buffer[2] = start;
		buffer[3] = stop;
		buffer[4] = step;
		buffer[5] = span;
		int pos = 6;
		// ttl is written as a flag, -1 or 1.
		buffer[pos++] = ttl == -1 ? (byte) -1 : (byte) 1;
		buffer[pos++] = (byte) keys.length;
		for (int k = 0; k < keys.length; k++) {
			buffer[pos++] = keys[k];
			buffer[pos++] = values3[k];
		}
		return buffer;
	}
}
