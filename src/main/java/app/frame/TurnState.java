/*
 * Parses and writes a four-byte record: two type bytes, an unsigned slot and a ready flag; the
 * constructor starts slot at -1 and ttl at 1800.
 */
package app.frame;

public abstract class TurnState extends Packet {
	public byte typeA;
	public byte typeB;
	public int slot;
	public boolean ready;

	public TurnState(byte typeA, byte typeB) {
		super(54);
		this.typeA = typeA;
		this.typeB = typeB;
		slot = -1;
		ready = false;
		ttl = 1800;
	}

	// Layout: typeA, typeB, slot (unsigned), ready flag
	public final void readFrom(byte[] data, int offset) {
		if (data != null) {
			int i = offset;
			int i1 = i + 1;
			typeA = data[i];
			int i2 = i1 + 1;
			typeB = data[i1];
			slot = (0xFFFFFF00 | data[i2++]) & 0xFF;
			// Only a byte equal to 1 sets ready; 0 or any other value clears it.
			ready = data[i2++] == 1;
		}
	}

	@Override
	public final byte[] toBytes() {
		if (buffer == null)
			buffer = new byte[4];
		byte[] buf = buffer;
		buf[0] = typeA;
		buf[1] = typeB;
		buf[2] = (byte) slot;
		buf[3] = (byte) (ready ? 1 : 0);
		return buf;
	}
}
