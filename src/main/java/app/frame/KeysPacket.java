package app.frame;

/**
 * A packet holding keys with one data byte per key.
 */
public abstract class KeysPacket extends Packet {

	public byte kind;

	public byte mode4;

	/** The first key, or -1 when there are none. */
	public byte first;

	public byte status;

	public byte step;

	/** The number of keys. */
	public byte size;

	public byte[] keys;

	/** The data byte for each key. */
	public byte[] data;

	public int[] extras2;

	/**
	 * Create a new keys packet.
	 */
	public KeysPacket(byte kind, byte mode4, byte[] keys) {
		super(69);
		this.kind = kind;
		this.mode4 = mode4;
		// A null or empty key array gives first -1 and null data; size is cut to a byte, so 256
		// keys store 0.
		int size = keys != null ? keys.length : 0;
		if (size > 0) {
			first = keys[0];
			data = new byte[size];
		} else {
			first = -1;
			data = null;
		}
		status = -1;
		step = 1;
		this.size = (byte) size;
		this.keys = keys;
	}

	@Override
	public final byte[] toBytes() {
		int len = keys != null ? keys.length : 0;
		if (extras2 == null) {
			// There are 8 fixed bytes plus two per key plus the extras, so 3 keys and 2 extras
			// give 16 bytes.
			buffer = new byte[8 + (len << 1)];
		} else {
			buffer = new byte[8 + (len << 1) + extras2.length];
		}
		buffer[0] = kind;
		buffer[1] = mode4;
		buffer[2] = first;
		buffer[3] = status;
		buffer[4] = step;
		buffer[5] = size;
		int pos = 6;
		buffer[pos++] = (byte) len;
		for (int k = 0; k < len; k++) {
			buffer[pos++] = keys[k];
		}
		// All keys come first, then all data bytes in the same order, not interleaved.
		for (int k = 0; k < len; k++) {
			buffer[pos++] = data[k];
		}
		if (extras2 == null) {
			buffer[pos++] = 0;
		} else {
			buffer[pos++] = (byte) extras2.length;
			for (int k = 0; k < extras2.length; k++) {
				buffer[pos++] = (byte) extras2[k];
			}
		}
		return buffer;
	}
}
