/*
 * Holds a header, a ttl flag and a list of labels, each paired with an extra byte. toBytes writes
 * kind, mode3, phase, level, state, the ttl flag, a count, then the label and extra pairs
 * interleaved, and the byte constructor reads that same order. Two labels give 7 + 2*2 = 11 bytes.
 */
package app.frame;

/**
 * A packet holding labels with one extra byte per label.
 */
public abstract class LabelsPacket extends Packet {

	public byte kind;

	public byte mode3;

	public byte phase;

	public byte level;

	public byte state;

	public byte[] labels;

	/** The extra values for each label. */
	public byte[] extras;

	public byte version;

	/**
	 * Create a new labels packet.
	 */
	public LabelsPacket(byte kind, byte mode3, byte state, byte[] labels) {
		super(53);
		this.kind = kind;
		this.mode3 = mode3;
		phase = -1;
		level = 1;
		this.state = state;
		this.labels = labels;
		// labels must be non-null here; extras starts all zero, with one slot per label.
		this.extras = new byte[this.labels.length];
		ttl = -1;
		version = 1;
	}

	/**
	 * Create a labels packet from byte data.
	 */
	public LabelsPacket(byte[] bs, int from) {
		super(53);
		phase = -1;
		ttl = -1;
		version = 1;
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			mode3 = bs[pos++];
			phase = bs[pos++];
			level = bs[pos++];
			state = bs[pos++];
			// Only a flag survives the round trip: a byte of -1 keeps ttl at -1, and any other
			// byte sets it to 1800.
			ttl = bs[pos++] == -1 ? -1 : 1800;
			int size = bs[pos++] & 0xFF;
			// A newly built object has no labels yet, so both arrays are sized from the count just
			// read.
			if (labels == null) {
				labels = new byte[size];
				extras = new byte[size];
			}
			for (int k = 0; k < size; k++) {
				labels[k] = bs[pos++];
				extras[k] = bs[pos++];
			}
		}
	}

	@Override
	public final byte[] toBytes() {
		if (buffer == null) {
			buffer = new byte[7 + (labels.length << 1)];
		}
		buffer[0] = kind;
		buffer[1] = mode3;
		buffer[2] = phase;
		buffer[3] = level;
		buffer[4] = state;
		// ttl is written as a flag, -1 or 1, not as its value.
		buffer[5] = ttl == -1 ? (byte) -1 : (byte) 1;
		buffer[6] = (byte) labels.length;
		for (int k = 0, pos = 7; k < labels.length; k++) {
			buffer[pos++] = labels[k];
			buffer[pos++] = extras[k];
		}
		return buffer;
	}
}
