/*
 * Packs kind, mode, width, offset, span, align, scale and fill into a fixed eight-byte form, one
 * byte each, and the byte constructor reads them back in the same order.
 */
package app.frame;

public abstract class LayoutPacket extends Packet {

	public byte kind;

	public byte mode;

	public int total;

	public int width;

	public int offset;

	public int span;

	public byte align;

	public byte scale;

	public byte fill;

	public LayoutPacket(byte kind, byte mode, int width, byte fill) {
		super(87);
		this.kind = kind;
		this.mode = mode;
		this.width = width;
		// offset and span default to -1 until set.
		this.offset = -1;
		this.span = -1;
		this.scale = 1;
		this.fill = fill;
	}

	public LayoutPacket(byte[] bs, int from) {
		super(87);
		offset = -1;
		span = -1;
		if (bs != null) {
			int pos = from;
			kind = bs[pos++];
			mode = bs[pos++];
			// width and span are read unsigned (0 to 255), while offset is read signed, so an
			// offset of -1 written as 0xFF comes back as -1.
			width = 0x000000FF & bs[pos++];
			offset = bs[pos++];
			span = 0x000000FF & bs[pos++];
			align = bs[pos++];
			scale = bs[pos++];
			fill = bs[pos++];
		}
	}

	@Override
	public final byte[] toBytes() {
		if (buffer == null) {
			buffer = new byte[8];
		}
		buffer[0] = kind;
		buffer[1] = mode;
		buffer[2] = (byte) width;
		buffer[3] = (byte) offset;
		buffer[4] = (byte) span;
		buffer[5] = align;
		buffer[6] = scale;
		buffer[7] = fill;
		return buffer;
	}
}
