/*
 * Carries a kind byte and two lists of small integers. toBytes writes kind, then each list as a
 * count byte followed by one byte per element; readFrom, which the byte constructor also uses,
 * reads that order back. A null list is written as a zero count, and a zero count reads back as
 * null.
 */
package app.frame;

/**
 * A packet holding two byte-sized integer arrays.
 */
public abstract class PairPacket extends Packet {

	public byte kind;
	public int[] first;
	public int[] second;

	/**
	 * Create a packet to be written to bytes.
	 */
	public PairPacket(byte kind) {
		super(32);
		this.kind = kind;
		ttl = 1800;
	}

	/**
	 * Read in a packet from bytes.
	 */
	public PairPacket(byte[] bs, int from) {
		super(32);
		ttl = 1800;
		readFrom(bs, from);
	}

	/**
	 * Fill in fields from bytes.
	 */
	public final void readFrom(byte[] bs, int from) {
		// bs must be non-null here; each element is read unsigned, 0 to 255.
		int pos = from;
		kind = bs[pos++];
		byte count1 = bs[pos++];
		if (count1 > 0) {
			first = new int[count1];
			for (int k = 0; k < count1; k++) {
				first[k] = 0x000000FF & bs[pos++];
			}
		} else {
			first = null;
		}
		byte count2 = bs[pos++];
		if (count2 > 0) {
			second = new int[count2];
			for (int k = 0; k < count2; k++) {
				second[k] = 0x000000FF & bs[pos++];
			}
		} else {
			second = null;
		}
	}

	@Override
	public final byte[] toBytes() {
		/** 3 = 1 + 1 + 1. */
		int size = 3;
		if (first != null) {
			size += first.length;
		}
		if (second != null) {
			size += second.length;
		}
		// The cached array is reused only while the total size stays the same; first = {1, 2} and
		// second = null give 3 + 2 = 5 bytes, [kind, 2, 1, 2, 0].
		if (buffer == null || buffer.length != size) {
			buffer = new byte[size];
		}
		int pos = 0;
		buffer[pos++] = kind;
		if (first != null) {
			buffer[pos++] = (byte) first.length;
			for (int k = 0; k < first.length; k++) {
				buffer[pos++] = (byte) first[k];
			}
		} else {
			buffer[pos++] = 0;
		}
		if (second == null) {
			// This is the last byte, so pos is not advanced.
			buffer[pos] = 0;
		} else {
			buffer[pos++] = (byte) second.length;
			for (int k = 0; k < second.length; k++) {
				buffer[pos++] = (byte) second[k];
			}
		}
		return buffer;
	}
}
