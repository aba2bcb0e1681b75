/*
 * Framed two-way stream over one socket, used by the Bluetooth server, the Bluetooth client and
 * the Wi-Fi client. Each frame starts with an int tag: tag 1 carries a batch of packets and tag 2
 * carries a UTF address string. run reads frames on its own thread and hands each decoded batch to
 * the owning Transport. When reading fails, it reports the disconnect if callbacks are on and then
 * closes the streams. send and sendAddress write on the caller's thread.
 */
package com.rentenix.bluetooth;

import app.net.ByteArrayPacket;
import app.util.GameUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 发送和接收
 */
public final class Session implements Runnable {
	public String name;
	public String address;

	private DataInputStream input;
	private DataOutputStream output;

	/**
	 * Cleared by close; the reader loop checks it between frames.
	 */
	private boolean running = true;
	Transport listener;

	public Session(Transport listener, InputStream input,
			OutputStream output, String name, String address) {
		this.listener = listener;
		this.input = new DataInputStream(input);
		this.output = new DataOutputStream(output);
		this.name = name;
		this.address = address;
	}

	/**
	 * A second call finds running false and does nothing.
	 */
	public final void close() throws IOException {
		String message = "trans close, running: " + running;
		if (running) {
			running = false;
			listener = null;

			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
		}
	}

	/**
	 * Frame: int tag 1, then a 15-byte header and the payload. Header: [0] type, [1..4] bytes
	 * after index 5, [5] count 1, [6..9] payload+5, [10..13] 0 (unused id), [14] seat. Example: a
	 * 10-byte payload gives a 25-byte buffer, with 19 at [1..4] and 15 at [6..9].
	 */
	public final void send(ByteArrayPacket p) throws IOException {
		if (output == null || p == null)
			return;

		output.writeInt(1);

		// 消息头长度
		int sz = 15;
		int payloadLength = p.data == null ? 0 : p.data.length;
		byte[] buff = new byte[sz + payloadLength];

		buff[0] = p.type;
		// The reader reads this value first, together with type and count, as a 6-byte prefix,
		// then reads exactly this many bytes as one block.
		int l = buff.length - 6;

		GameUtils.intToBytes(l, buff, 1, 4);
		buff[5] = 1;

		// The 5 counts the id and seat bytes that come before the payload; the reader takes 5 away
		// to size data.
		GameUtils.intToBytes(payloadLength + 5, buff, 6, 4);
		// [10..13] stay 0
		buff[14] = p.seat;

		if (p.data != null) {
			System.arraycopy(p.data, 0, buff, sz, p.data.length);
		}

		output.write(buff);
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192. If the stream ends first, it throws
	 * EOFException. A length of 0 gives an empty array.
	 */
	private static byte[] readBytes(InputStream in, int length)
			throws IOException {
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Tag 2 frame: the string is written with writeUTF, and the reader on the other end stores it
	 * in address.
	 */
	public final void sendAddress(String address) throws IOException {
		if (output == null || address == null)
			return;

		output.writeInt(2);
		output.writeUTF(address);
	}

	@Override
	public final void run() {
		running = true;

		while (running) {
			// Stays true while a frame is being read, so an I/O or decoding error ends the loop.
			// Once the batch is decoded it is set to false, so an exception from the listener is
			// only logged and reading goes on.
			boolean finishOnError = true;
			int index;

			try {
				int msg = input.readInt();
				switch (msg) {
				case 1:
					InputStream in = input;
					byte type;
					int length;
					byte num;
					int offset;
					byte[] packet;
					ByteArrayPacket bap;

					offset = 0;
					packet = new byte[6];
					input.readFully(packet);
					type = packet[offset++];
					length = GameUtils.bytesToInt(packet, offset, 4);
					offset += 4;
					num = packet[offset++];

					// A negative length or count ends the session before anything is allocated
					// from it.
					if (length < 0)
						throw new IOException("invalid length: " + length);
					if (num < 0)
						throw new IOException("invalid count: " + num);

					packet = readBytes(in, length);

					ByteArrayPacket[] packets = new ByteArrayPacket[num];
					offset = 0;
					for (int n = 0; n < num; n++) {
						bap = new ByteArrayPacket();
						// Every packet in a batch takes the frame's type.
						bap.type = type;
						bap.length = GameUtils.bytesToInt(packet, offset, 4);
						offset += 4;
						// [10..13] unused id
						offset += 4;
						bap.seat = packet[offset++];
						// A length of 5 or less means no payload, and data stays null. Otherwise
						// the payload must fit in what is left of the block. For the 25-byte
						// frame, the block is 19 bytes, the length is 15, and 10 data bytes follow
						// the 9-byte packet header.
						if (bap.length > 5) {
							if (bap.length - 5 > packet.length - offset)
								throw new IOException("invalid length: "
										+ bap.length);
							bap.data = new byte[bap.length - 5];
							System.arraycopy(packet, offset, bap.data, 0,
									bap.data.length);
							offset += bap.data.length;
						}

						packets[n] = bap;
					}
					finishOnError = false;
					listener.onPackets(packets);
					break;
				case 2:
					// Other tag values are ignored, and nothing more is read for them.
					address = input.readUTF();
					String message = "ipAddr: " + address;
					break;
				}

			} catch (Throwable t) {
				t.printStackTrace();

				if (finishOnError == true)
					break;
			}
		}

		// The disconnect is reported only while callbacks are on, so sessions closed by
		// BluetoothConnector.stop, which turns callbacks off first, go without a report.
		if (Connector.callbacksEnabled) {
			try {
				listener.onDisconnected(this, name, address);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		try {
			close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
