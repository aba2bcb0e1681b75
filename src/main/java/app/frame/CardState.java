/*
 * Parses and writes a five-byte record: two type bytes, a slot, an unsigned count and an extra
 * byte. Slot and count start at -1, meaning unset.
 */
package app.frame;

public abstract class CardState extends Packet {
	public byte typeA;
	public byte typeB;
	public byte slot;
	public int level;
	public int count;
	public byte extra;

	public CardState(byte typeA, byte typeB) {
		super(45);
		this.typeA = typeA;
		this.typeB = typeB;
		slot = -1;
		count = -1;
		ttl = -1;
	}

	// Layout: typeA, typeB, slot, count (unsigned), extra
	public final void readFrom(byte[] data, int offset) {
		if (data != null) {
			int i = offset;
			int i1 = i + 1;
			typeA = data[i];
			int i2 = i1 + 1;
			typeB = data[i1];
			int i3 = i2 + 1;
			slot = data[i2];
			// Masking with 0xFF keeps only the low byte, so a stored -1 reads back as 255.
			count = (0xFFFFFF00 | data[i3++]) & 0xFF;
			extra = data[i3++];
		}
	}

	@Override
	public final byte[] toBytes() {
		if (buffer == null)
			buffer = new byte[5];
		byte[] buf = buffer;
		buf[0] = typeA;
		buf[1] = typeB;
		buf[2] = slot;
		buf[3] = (byte) count;
		buf[4] = extra;
		return buf;
	}
}
