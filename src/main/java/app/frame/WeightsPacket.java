/*
 * Writes kind, mode, a count and one byte per entry of values, and readFrom reads that same layout
 * into an existing object.
 */
package app.frame;

public abstract class WeightsPacket extends Packet {

	public byte kind;
	public byte mode;

	public int[] weights;
	public int[] values;
	public boolean[] flags;

	public WeightsPacket(byte kind, byte mode) {
		super(28);
		this.kind = kind;
		this.mode = mode;
	}

	public final void readFrom(byte[] bs, int from) {
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			mode = bs[pos++];
			byte count = bs[pos++];
			// A count of zero or below allocates nothing and leaves values as it was.
			if (count > 0) {
				values = new int[count];
				for (int k = 0; k < values.length; k++) {
					values[k] = 0x000000FF & bs[pos++];
				}
			}
		}
	}

	@Override
	public final byte[] toBytes() {
		// A new array is made on every call, with three header bytes plus one per value, so {2, 8}
		// gives 5 bytes; null values write a zero count.
		if (values == null) {
			buffer = new byte[3];
		} else {
			buffer = new byte[3 + values.length];
		}
		buffer[0] = kind;
		int pos = 1;
		buffer[pos++] = mode;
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
