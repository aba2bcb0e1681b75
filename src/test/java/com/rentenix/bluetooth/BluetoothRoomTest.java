package com.rentenix.bluetooth;

import static launch.Start.field;
import static com.rentenix.bluetooth.Rooms.lobbyShows;
import static launch.Start.tap;
import static launch.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import app.game.GameState;
import app.net.ByteArrayPacket;
import app.net.card.CardInfo;
import app.net.card.CardList;
import app.ui.MessageDialog;

import com.rentenix.manager.Container;
import com.rentenix.manager.WidgetContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import launch.BitmapSurface;
import launch.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * [network] Bluetooth rooms: Robolectric's Bluetooth shadows stand in for the adapter and the
 * RFCOMM link, and the test plays the other device at the other end of the link (with the
 * project's own Session framing): the host's device while the program searches, finds and joins,
 * a joining device while the program hosts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothRoomTest {

	@After
	public void tearDown() throws Exception {
		Rooms.finish();
	}

	@Test
	public void roomIsFoundAndJoinedWithBluetoothOff() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		// 搜索房间 on the menu's Bluetooth page: the adapter is turned on (no state broadcast comes
		// here) and discovery starts.
		tap(Rooms.toNetworkMenu("Guest"), "searchRoomButton");
		Container search = waitFor("BluetoothRoomScreen", 3000);
		for (int i = 0; i < 50 && !adapter.isDiscovering(); i++) Start.run(100);
		assertTrue(adapter.isDiscovering());

		// The host's device is found and listed.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("HostPhone");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Start.run(1000);
		WidgetContainer list = (WidgetContainer) field(search, "deviceList");
		assertEquals(1, list.getChildCount());

		// Tapping it connects; the host's end of the link answers the join (type 1) with the mode
		// (27) and the room list (2: the joiner's key, the members).
		tap(list.getChild(0));
		BluetoothSocket link = device.createRfcommSocketToServiceRecord(
				UUID.fromString("1ca6c9eb-31bf-453b-ade3-831a2e2e338b"));
		BlockingQueue<ByteArrayPacket> received = new LinkedBlockingQueue<ByteArrayPacket>();
		Session host = otherEnd(link, received, "Host", "00:11:22:33:44:55");
		ByteArrayPacket join = next(received);
		assertEquals(1, join.type);
		CardInfo guest = new CardInfo(true);
		guest.load(join.data, 0);
		assertEquals(GameState.session.node.name, guest.name);

		CardInfo owner = new CardInfo(true);
		owner.name = "Host";
		owner.key = 1;
		owner.enabled = true;
		owner.visible = true;
		guest.key = 2;
		CardList members = new CardList();
		members.add(owner);
		members.add(guest);
		byte[] listed = members.serialize();
		byte[] room = new byte[listed.length + 1];
		room[0] = 2;
		System.arraycopy(listed, 0, room, 1, listed.length);
		send(host, 27, new byte[] { 0 });
		send(host, 2, room);

		Container lobby = waitFor("RoomScreen", 5000);
		assertEquals(2, GameState.session.node.key);
		assertTrue(lobbyShows(lobby, guest.name));
		assertTrue(lobbyShows(lobby, "Host"));
	}

	@Test
	public void roomIsCreatedAndADeviceJoins() throws Exception {
		// 创建房间 on the menu's Bluetooth page, then the Bluetooth room: the program asks the system
		// to make the device discoverable and waits for the answer; the launcher allows it.
		tap(Rooms.toNetworkMenu("Host"), "bluetoothButton");
		tap(waitFor("CreateRoomScene", 3000), "createLocalRoomButton");
		for (int i = 0; i < 50 && Start.answerStarted() == 0; i++) Start.run(100);
		Container lobby = waitFor("RoomScreen", 5000);
		BluetoothServer server = (BluetoothServer) ((BluetoothConnector) GameState.mainMenu).connection;
		for (int i = 0; i < 50 && server.serverSocket == null; i++) Start.run(100);
		assertTrue("discoverable", server.enabled);

		// Another device connects and joins (type 1, its member record); the host answers with the
		// room (2: the joiner's key, the members).
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(device).setName("GuestPhone");
		BluetoothSocket link = shadowOf(server.serverSocket).deviceConnected(device);
		BlockingQueue<ByteArrayPacket> received = new LinkedBlockingQueue<ByteArrayPacket>();
		Session guest = otherEnd(link, received, "GuestPhone", "00:11:22:33:44:66");
		CardInfo member = new CardInfo(true);
		member.name = "Guest";
		member.address = device.getAddress();
		guest.send(new ByteArrayPacket((byte) 1, member.serialize()));
		while (next(received).type != 2) {
			// the mode (27) comes first
		}
		for (int i = 0; i < 20 && !lobbyShows(lobby, "Guest"); i++) Start.run(100);
		assertTrue(lobbyShows(lobby, "Host"));
		assertTrue(lobbyShows(lobby, "Guest"));

		// The lobby's back key, then 确定: the title, the room's server and host's thread stopped.
		Start.back();
		Start.run(600);
		tap(MessageDialog.getInstance(), "yesButton");
		waitFor("TitleScreen", 3000);
		assertTrue(GameState.mainMenu == null && !server.running);
		for (int i = 0; i < 20 && GameState.gameTimer.frameSink.isAlive(); i++) Start.run(100);
		assertTrue("the host's thread stops", !GameState.gameTimer.frameSink.isAlive());
	}

	/**
	 * The other device's end of an RFCOMM link: one Session reads what the program sends into
	 * received (it ends when the pipe's writer thread does), the one returned writes to the program.
	 */
	static Session otherEnd(BluetoothSocket link, BlockingQueue<ByteArrayPacket> received, String name,
			String address) {
		Session reader = new Session(new Transport() {
			public void start2() {}
			public void send(ByteArrayPacket p) {}
			public void onPackets(ByteArrayPacket[] packets) {
				for (ByteArrayPacket p : packets) received.add(p);
			}
			public void onDisconnected(Session sender, String name, String addr) {}
			public void stop() {}
		}, shadowOf(link).getOutputStreamSink(), new ByteArrayOutputStream(), name, address);
		new Thread(reader).start();
		return new Session(null, new ByteArrayInputStream(new byte[0]), shadowOf(link).getInputStreamFeeder(),
				name, address);
	}

	/** The next packet the program sent over the link (5 s at most), the game running meanwhile. */
	static ByteArrayPacket next(BlockingQueue<ByteArrayPacket> received) throws Exception {
		ByteArrayPacket p = null;
		for (int i = 0; i < 50 && (p = received.poll(100, TimeUnit.MILLISECONDS)) == null; i++) Start.run(10);
		assertNotNull(p);
		return p;
	}

	static void send(Session s, int type, byte[] data) throws Exception {
		ByteArrayPacket p = new ByteArrayPacket((byte) type, data);
		p.seat = 2;
		s.send(p);
	}
}
