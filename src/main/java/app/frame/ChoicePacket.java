/*
 * Serializes a kind byte, a one-byte count, then one byte per choice, so choices {3, 7} become
 * [kind, 2, 3, 7].
 */
package app.frame;

/**
 * A packet holding a list of choices.
 */
public abstract class ChoicePacket extends Packet {

	public byte kind;

	public int[] choices;

	public ChoicePacket(byte kind, int[] choices) {
		super(52);
		this.kind = kind;
		this.choices = choices;
		ttl = 1800;
	}

	@Override
	public final byte[] toBytes() {
		// The array is made on the first call, and that same array is returned and overwritten by
		// later calls.
		if (buffer == null) {
			buffer = new byte[2 + choices.length];
		}
		buffer[0] = kind;
		int pos = 1;
		buffer[pos++] = (byte) choices.length;
		for (int k = 0; k < choices.length; k++) {
			buffer[pos++] = (byte) choices[k];
		}
		return buffer;
	}
}
