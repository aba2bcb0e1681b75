package app.frame;

import game.card.CardInfo;

/**
 * A packet with target and origin indices.
 */
public abstract class TargetPacket extends Packet {

	public byte kind;
	public byte sub;
	public int target;
	public int origin;
	public byte extra;

	public byte flags;

	public CardInfo[] items;

	/**
	 * Write out packet.
	 * 
	 * @param target
	 *            Index being targeted.
	 * @param origin
	 *            Index targeting from.
	 * @param extra
	 *            Extra information
	 */
	public TargetPacket(byte kind, byte sub, int target, int origin, byte extra) {
		super(9);
		this.kind = kind;
		this.sub = sub;
		this.target = target;
		this.origin = origin;
		// New packets start with flags 1, while read packets take flags from the bytes.
		flags = 1;
		this.extra = extra;
		ttl = -1;
	}

	/**
	 * Read in packet.
	 */
	public TargetPacket(byte[] bs, int from) {
		super(9);
		ttl = -1;
		extra = 0;
		readFrom(bs, from);
	}

	/**
	 * Fill in fields from bytes.
	 */
	public final void readFrom(byte[] bs, int from) {
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			sub = bs[pos++];
			target = 0x000000FF & bs[pos++];
			// 0xFF on the wire stands for -1, so only indices 0 to 254 and -1 survive a round
			// trip.
			if (target == 0x000000FF) {
				target = -1;
			}
			origin = 0x000000FF & bs[pos++];
			if (origin == 0x000000FF) {
				origin = -1;
			}
			extra = bs[pos++];
			flags = bs[pos++];
		}
	}

	@Override
	public final byte[] toBytes() {
		// There are six fixed bytes (kind, sub, target, origin, extra, flags); the buffer is made
		// once and rewritten.
		if (buffer == null) {
			buffer = new byte[6];
		}
		int pos = 0;
		buffer[pos++] = kind;
		buffer[pos++] = sub;
		buffer[pos++] = (byte) target;
		buffer[pos++] = (byte) origin;
		buffer[pos++] = extra;
		buffer[pos++] = flags;
		return buffer;
	}
}
