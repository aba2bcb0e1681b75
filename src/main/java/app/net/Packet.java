/*
 * Builds or parses a network message framed by a 2-byte id and a 1-byte type; each constructor
 * leaves offset at 3, just past that header.
 */
package app.net;

import app.util.GameUtils;

/**
 * <p>联网传输数据包</p>
 * <p>格式：</p>
 * 1、数据包ID, 2字节<br>
 * 2、数据类型, 1字节<br>
 * 3、数据内容, byte[]<br>
 */
public final class Packet {

	public int id;
	public byte type;
	// 常规二进制数据
	public byte[] data;
	// 当前读写的字节指针
	public int offset;

	/**
	 * capacity must be at least 3 to hold the header, since it counts the header bytes too.
	 */
	public Packet(int id, byte head, int capacity) {
		this.id = id;
		type = head;
		this.data = new byte[capacity];
		offset = 0;
		GameUtils.intToBytes(this.id, data, offset, 2);
		offset += 2;
		data[offset++] = head;
	}

	public Packet(int id, byte head, byte[] data) {
		this.id = id;
		type = head;
		offset = 0;
		this.data = new byte[data.length + 3];
		GameUtils.intToBytes(id, this.data, offset, 2);
		offset += 2;
		this.data[offset++] = head;
		System.arraycopy(data, 0, this.data, offset, data.length);
	}

	public Packet(byte[] data) {
		this.data = data;
		this.offset = 0;
		this.id = GameUtils.bytesToInt(this.data, offset, 2);
		offset += 2;
		this.type = this.data[offset++];
	}

}
