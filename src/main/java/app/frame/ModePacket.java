/*
 * Serializes kind, mode, limit, group, an active flag and a counted list of values; readFrom fills
 * an existing object from the same layout that toBytes writes.
 */
package app.frame;

public abstract class ModePacket extends Packet {

	public byte kind;

	public byte mode;

	public int limit;

	public byte group;

	public int[] values;

	public boolean active;
	public int slot;

	public ModePacket(byte kind, byte mode) {
		super(56);
		this.kind = kind;
		this.mode = mode;
		group = 0;
		active = false;
		ttl = 1800;
	}

	public final void readFrom(byte[] bs, int from) {
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			mode = bs[pos++];
			// limit is unsigned, 0 to 255.
			limit = 0x000000FF & bs[pos++];
			group = bs[pos++];
			// Only a byte of exactly 1 reads as true.
			active = bs[pos++] == 1;
			byte count = bs[pos++];
			// A count of zero or below leaves values null, which toBytes writes back as a zero
			// count.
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
		if (values == null) {
			// A new array is made on every call, with six header bytes plus one per value; values
			// {4, 9} give 8 bytes.
			buffer = new byte[6];
		} else {
			buffer = new byte[6 + values.length];
		}
		buffer[0] = kind;
		buffer[1] = mode;
		buffer[2] = (byte) limit;
		buffer[3] = group;
		int pos = 4;
		buffer[pos++] = (byte) (active ? 1 : 0);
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
