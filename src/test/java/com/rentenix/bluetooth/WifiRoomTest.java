package com.rentenix.bluetooth;

import static com.rentenix.bluetooth.Rooms.awaitLine;
import static com.rentenix.bluetooth.Rooms.awaitMessage;
import static launch.Start.field;
import static com.rentenix.bluetooth.Rooms.lobbyShows;
import static launch.Start.tap;
import static launch.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.battle.Player;
import app.game.GameState;
import app.net.ByteArrayPacket;
import app.net.card.CardInfo;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import launch.BitmapSurface;
import launch.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * [network] Wi-Fi rooms between two instances of the program on this machine: the host is
 * launch.Start with steps in a JVM of its own (the README's first terminal), this test is the
 * client (device 2, at 127.0.0.2) joining 127.0.0.1 on a free port (the setting wifi.port). The
 * room messages cross WifiServer/WifiClient and Session's framing, and the client's
 * ConnectorCallback (the room controller) acts on their type, seat and bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiRoomTest {

	/** Host: name, 多人模式, the Wi-Fi page, 创建房间; then a standard (0) or 3-heroes (3) room. */
	static final String ROOM = "text:Host wait:2500 240,249 wait:1000 357,80 170,178 wait:500 ";
	static final String STANDARD = "171,135 wait:1500", THREE_HEROES = "307,135 wait:1500";
	/** RoomScreen: 添加电脑 (the icon left of Wi-Fi settings) and 开始游戏 (bottom right). */
	static final String ADD_COMPUTER = " 360,251 wait:300", START = " 424,297";

	private Process host;
	private final List<String> hostOutput = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("wifi.port", String.valueOf(free.getLocalPort()));
		}
		System.setProperty("device", "2");
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("device");
		System.clearProperty("wifi.port");
		if (host != null) {
			host.destroy();
			host.waitFor(10, TimeUnit.SECONDS);
		}
		Rooms.finish();
	}

	@Test
	public void clientJoinsSeesTheLobbyAndGetsTheFirstTurn() throws Exception {
		// The host waits 15 s in its room for the join, adds a computer and starts.
		host = Rooms.startProgram(ROOM + STANDARD + " wait:15000" + ADD_COMPUTER + START + " wait:90000", hostOutput);
		Container menu = toWifiPage();
		awaitLine(hostOutput, "top=RoomScreen", 120000);
		join(menu);
		Container room = waitFor("RoomScreen", 10000);
		// The lobby (type 2: own key and the members): this user and the room's owner.
		assertTrue(lobbyShows(room, GameState.session.node.name));
		assertTrue(lobbyShows(room, "Host"));
		tap(room, "readyButton");
		waitFor("BattleScreen", 40000);
		// Seat order (type 14) and the first game messages (type 19): every seat's role (id 5), then
		// the general offers addressed to this seat (id 8) once the lord has picked.
		Player me = GameState.session;
		for (int i = 0; i < 450 && !me.selectingGeneral; i++) Start.run(100);
		assertTrue(me.selectingGeneral);
		assertEquals(8, me.eventQueue.peekState());
		assertEquals(3, GameState.players.length);
		int lords = 0;
		for (Player p : GameState.players) if (p.ownerIndex == 0) lords++;
		assertEquals(1, lords);
	}

	@Test
	public void refusedJoinsSaySo() throws Exception {
		Container menu = toWifiPage();
		// No host at the address: the connection fails and the menu takes input again.
		join(menu);
		awaitMessage("连接失败，请确认和房主在相同的无线网");
		assertFalse(locked(menu));
		// A 3-heroes room (4 seats) filled with three computers refuses a fifth member.
		String full = ROOM + THREE_HEROES + ADD_COMPUTER + ADD_COMPUTER + ADD_COMPUTER;
		host = Rooms.startProgram(full + " wait:60000", hostOutput);
		awaitLine(hostOutput, String.format("step %02d: top=RoomScreen", full.split(" ").length), 120000);
		join(menu);
		awaitMessage("房间已满，请稍后再试");
		assertFalse(locked(menu));
		assertEquals("NetworkMenuScene", Start.top());
	}

	@Test
	public void aJoinWhoseHeaderArrivesInTwoPiecesIsTakenWhole() throws Exception {
		// This instance (its user is Guest) hosts: 创建房间 on the Wi-Fi page, a standard room.
		tap(toWifiPage(), "hotspotRoomButton");
		tap(waitFor("CreateRoomScene", 3000), "createLocalRoomButton");
		Container lobby = waitFor("RoomScreen", 5000);
		// A device joins (type 1, its member record) as Session.send frames it, but the header
		// reaches the room in two TCP segments: the tag and 3 header bytes, a pause, the rest.
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		new Session(null, new ByteArrayInputStream(new byte[0]), frame, "Tom", "127.0.0.1").send(joinOf("Tom"));
		byte[] bytes = frame.toByteArray();
		try (Socket s = connect()) {
			s.setTcpNoDelay(true);
			OutputStream out = s.getOutputStream();
			out.write(bytes, 0, 7);
			out.flush();
			Start.run(500);
			out.write(bytes, 7, bytes.length - 7);
			out.flush();
			for (int i = 0; i < 50 && !lobbyShows(lobby, "Tom"); i++) Start.run(100);
			assertTrue("the lobby shows the member who joined", lobbyShows(lobby, "Tom"));
		}
	}

	@Test
	public void aMemberWhoLeavesBeforeReadyFreesTheSeatAndAFullRoomRefusesTheNextJoin() throws Exception {
		// This instance hosts a 3-heroes room: four seats.
		tap(toWifiPage(), "hotspotRoomButton");
		tap(waitFor("CreateRoomScene", 3000), "createHotspotRoomButton");
		Container lobby = waitFor("RoomScreen", 10000);
		List<ByteArrayPacket> got = new ArrayList<ByteArrayPacket>();
		// Tom joins and leaves before he is ready; his seat takes a computer, another one and Ann.
		Session tom = member("Tom", got);
		for (int i = 0; i < 50 && !lobbyShows(lobby, "Tom"); i++) Start.run(100);
		assertTrue(lobbyShows(lobby, "Tom"));
		tom.close();
		for (int i = 0; i < 50 && lobbyShows(lobby, "Tom"); i++) Start.run(100);
		assertFalse(lobbyShows(lobby, "Tom"));
		tap(lobby, "addComputerButton");
		tap(lobby, "addComputerButton");
		Session ann = member("Ann", got);
		for (int i = 0; i < 50 && !lobbyShows(lobby, "Ann"); i++) Start.run(100);
		assertTrue("the seat Tom left is free", lobbyShows(lobby, "Ann"));
		// Four seats taken, Ann's not ready yet: the next join is refused as a full room (type 3, {2}).
		got.clear();
		Session bob = member("Bob", got);
		ByteArrayPacket refusal = null;
		for (int i = 0; i < 50 && refusal == null; i++) {
			Start.run(100);
			synchronized (got) {
				for (ByteArrayPacket p : got) if (p.type == 3) refusal = p;
			}
		}
		assertTrue("a refusal reaches the device", refusal != null);
		assertEquals(2, refusal.data[0]);
		bob.close();
		ann.close();
	}

	/** A device's join: type 1 with its member record (its address is the one the room sees). */
	static ByteArrayPacket joinOf(String name) throws Exception {
		CardInfo member = new CardInfo(true);
		member.name = name;
		member.address = "127.0.0.1";
		return new ByteArrayPacket((byte) 1, member.serialize());
	}

	/** A device joined to the room this instance hosts; what the room sends it fills got. */
	static Session member(String name, List<ByteArrayPacket> got) throws Exception {
		Socket s = connect();
		Session session = new Session(new Transport() {
			public void start2() {}
			public void send(ByteArrayPacket p) {}
			public void onPackets(ByteArrayPacket[] packets) {
				synchronized (got) {
					for (ByteArrayPacket p : packets) got.add(p);
				}
			}
			public void onDisconnected(Session sender, String n, String addr) {}
			public void stop() {}
		}, s.getInputStream(), s.getOutputStream(), name, "127.0.0.1");
		new Thread(session).start();
		session.send(joinOf(name));
		return session;
	}

	/** A connection to the room this instance hosts, once its server listens. */
	static Socket connect() throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", Integer.getInteger("wifi.port"));
			} catch (ConnectException e) {
				if (i == 50) throw e;
				Start.run(100);
			}
		}
	}

	/** Whether the menu is locked, once it has had a second to unlock (the host's thread shows the notice first). */
	static boolean locked(Container menu) throws Exception {
		for (int i = 0; i < 10 && (Boolean) field(menu, "locked"); i++) Start.run(100);
		return (Boolean) field(menu, "locked");
	}

	/** The network menu's Wi-Fi page. */
	static Container toWifiPage() throws Exception {
		Container menu = Rooms.toNetworkMenu("Guest");
		tap((Widget) field(field(menu, "panel"), "optionRight"));
		return menu;
	}

	/** 加入房间, then the host's address in IpAddressDialog. */
	static void join(Container menu) throws Exception {
		tap(menu, "joinRoomButton");
		Start.type("127.0.0.1");
	}
}
