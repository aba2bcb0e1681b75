package app.frame;

/**
 * Base class of packets that serialize their fields to bytes.
 */
public abstract class Packet {

	protected byte[] buffer;

	/** The kind of data represented. */
	public final int opcode;

	/** Time-to-live. */
	public int ttl;

	public Packet(int opcode) {
		this.opcode = opcode;
		// -1 is the default time-to-live, and most subclasses set their own.
		ttl = -1;
	}

	public abstract byte[] toBytes();

	/**
	 * Equality looks only at the opcode, so any two packets of one class compare equal.
	 */
	@Override
	public final boolean equals(Object o) {
		return o instanceof Packet && opcode == ((Packet) o).opcode;
	}

	@Override
	public int hashCode() {
		return opcode;
	}
}
