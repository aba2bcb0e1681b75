package app.frame;

public abstract class EntriesPacket extends Packet {

	public byte kind;
	public byte mode;

	public int[] entries;

	public EntriesPacket(byte kind, byte mode) {
		super(23);
		this.kind = kind;
		this.mode = mode;
		entries = null;
		ttl = 1800;
	}

	public final void readFrom(byte[] bs, int from) {
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			mode = bs[pos++];
			// A count of zero yields an empty array rather than null, and the count is read as
			// unsigned.
			int count = 0x000000FF & bs[pos++];
			entries = new int[count];
			for (int k = 0; k < count; k++) {
				entries[k] = 0x000000FF & bs[pos++];
			}
		}
	}

	@Override
	public final byte[] toBytes() {
		// The buffer is sized from the entries held now, 3 header bytes plus one per entry, and
		// is reallocated whenever that size changes.
		if (buffer == null || buffer.length != 3 + entries.length) {
			buffer = new byte[3 + entries.length];
		}
		buffer[0] = kind;
		buffer[1] = mode;
		int pos = 2;
		buffer[pos++] = (byte) entries.length;
		for (int k = 0; k < entries.length; k++) {
			buffer[pos++] = (byte) entries[k];
		}
		return buffer;
	}
}
