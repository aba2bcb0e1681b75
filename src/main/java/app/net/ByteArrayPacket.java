package app.net;

/**
 * <p>房间消息：类型 + 座位 + 数据</p>
 * Room message carried by MessageThread and the Bluetooth/Wi-Fi Session. type: 1 join, 2 room
 * list, 3 refused, 4 new member, 8 leave, 10 ready, 13 start, 14 seat order, 17 reject, 19 game
 * message (data = an app.net.Packet's bytes), 21 option box, 22 member update, 24 fixed role,
 * 26 deck counts, 27 mode. seat: the destination seat when the host sends, the sender's seat
 * when a player sends to the host, -1 for everyone (also the value of a packet nobody addressed).
 */
public final class ByteArrayPacket {

	public byte type;
	public byte seat = -1;
	// 消息内容，可以为 null
	public byte[] data;
	/**
	 * Length of this entry in a received Session frame (data length + 5); set by Session.
	 */
	public int length;

	public ByteArrayPacket() {
	}

	public ByteArrayPacket(byte type, byte[] data) {
		this.type = type;
		this.data = data;
	}
}
