/*
 * Serializes kind, index, level, an enabled flag and a counted list of values into bytes, and
 * readFrom fills an existing object from that same layout.
 */
package app.frame;

public abstract class SettingsPacket extends Packet {

	public byte kind;
	public int index;
	public byte level;
	public boolean enabled;
	public int[] values;

	public SettingsPacket(byte kind, int index) {
		super(136);
		this.kind = kind;
		this.index = index;
		enabled = false;
		ttl = 1800;
	}

	public final void readFrom(byte[] bs, int from) {
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			// index is unsigned, 0 to 255.
			index = 0x000000FF & bs[pos++];
			level = bs[pos++];
			// Only a byte of exactly 1 reads as true.
			enabled = bs[pos++] == 1;
			byte count = bs[pos++];
			// A count of zero or below sets values to null, which toBytes writes as a zero count.
			if (count > 0) {
				values = new int[count];
				for (int k = 0; k < count; k++) {
					values[k] = 0x000000FF & bs[pos++];
				}
			} else {
				values = null;
			}
		}
	}

	@Override
	public final byte[] toBytes() {
		/** 5 = 1 + 1 + 1 + 1 +1. */
		int size = 5;
		if (values != null) {
			size += values.length;
		}
		// The cached array is kept while its size matches; values {4, 5} need 5 + 2 = 7 bytes, so
		// a different length forces a new array.
		if (buffer == null || buffer.length != size) {
			buffer = new byte[size];
		}
		buffer[0] = kind;
		buffer[1] = (byte) index;
		buffer[2] = level;
		int pos = 3;
		buffer[pos++] = (byte) (enabled ? 1 : 0);
		if (values == null) {
			buffer[pos++] = 0;
		} else {
			buffer[pos++] = (byte) values.length;
			for (int k = 0; k < values.length; k++) {
				buffer[pos++] = (byte) values[k];
			}
		}
		return buffer;
	}
}
