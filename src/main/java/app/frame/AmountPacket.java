/*
 * Holds a kind byte, a mode byte and an amount, written by toBytes and read back by the byte
 * constructor as three bytes in that order.
 */
package app.frame;

/**
 * A packet carrying an amount.
 */
public abstract class AmountPacket extends Packet {

	public byte kind;
	public byte mode5;
	public int amount;

	public AmountPacket(byte kind, byte mode5, int amount) {
		super(63);
		this.kind = kind;
		this.mode5 = mode5;
		this.amount = amount;
		ttl = 1800;
	}

	/**
	 * Read in packet.
	 */
	public AmountPacket(byte[] bs, int from) {
		super(63);
		ttl = 1800;
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			mode5 = bs[pos++];
			// Read unsigned, so the amount comes back in 0 to 255.
			amount = 0x000000FF & bs[pos++];
		}
	}

	@Override
	public final byte[] toBytes() {
		if (buffer == null) {
			buffer = new byte[3];
		}
		buffer[0] = kind;
		buffer[1] = mode5;
		// Only the low byte is kept: 300 (0x12C) is written as 0x2C and reads back as 44.
		buffer[2] = (byte) amount;
		return buffer;
	}
}
