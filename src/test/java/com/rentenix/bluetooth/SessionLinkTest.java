package com.rentenix.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.net.ByteArrayPacket;
import app.net.Packet;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A game message crosses the Wi-Fi link's framing (Session) over a loopback socket. */
public class SessionLinkTest {

	@Test
	public void gameMessageArrivesWithTypeSeatAndBytes() throws Exception {
		final BlockingQueue<ByteArrayPacket> received = new ArrayBlockingQueue<ByteArrayPacket>(4);
		Transport sink = new Transport() {
			public void start2() {}
			public void send(ByteArrayPacket p) {}
			public void onPackets(ByteArrayPacket[] packets) {
				for (ByteArrayPacket p : packets) received.add(p);
			}
			public void onDisconnected(Session sender, String name, String addr) {}
			public void stop() {}
		};
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
				Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket accepted = server.accept()) {
			Session rx = new Session(sink, accepted.getInputStream(), accepted.getOutputStream(), "peer", "127.0.0.1");
			new Thread(rx).start();
			Session tx = new Session(sink, client.getInputStream(), client.getOutputStream(), "host", "127.0.0.1");

			Packet message = new Packet(272, (byte) 7, new byte[] { 1, 2, (byte) 0xFF });
			ByteArrayPacket p = new ByteArrayPacket((byte) 19, message.data);
			p.seat = 2;
			tx.send(p);

			ByteArrayPacket r = received.poll(10, TimeUnit.SECONDS);
			assertEquals(19, r.type);
			assertEquals(2, r.seat);
			assertArrayEquals(message.data, r.data);
			Packet back = new Packet(r.data);
			assertEquals(272, back.id);
			assertEquals(7, back.type);
		}
	}
}
