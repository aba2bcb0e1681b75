package com.rentenix.bluetooth;

import static launch.Start.field;
import static launch.Start.tap;
import static launch.Start.waitFor;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import app.game.GameState;
import app.net.card.CardInfo;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import launch.Start;

/** What the room tests do as a user, and the other instance of the program for Wi-Fi rooms. */
final class Rooms {

	/**
	 * Starts this instance as a new process would (the classes stay loaded between tests, so the
	 * database helper an earlier test opened is let go), names the user in the first-run prompt
	 * and opens the network menu.
	 */
	static Container toNetworkMenu(String name) throws Exception {
		Start.releaseDatabase();
		GameState.running = false; // an earlier test's match may be left running
		// and finds this test's Bluetooth adapter (the connectors keep the one found first in a static)
		BluetoothConnector.adapter = BluetoothAdapter.getDefaultAdapter();
		Start.launch();
		Container title = waitFor("TitleScreen", 5000);
		Start.type(name);
		Start.run(2500);
		tap(title, "profileButton");
		return waitFor("NetworkMenuScene", 3000);
	}

	/** Ends this instance; the next start (the next test's too) opens a database of its own. */
	static void finish() throws Exception {
		if (GameState.mainMenu != null) {
			Connector.hideErrors();
			GameState.mainMenu.stop();
		}
		Start.finish();
		Start.releaseDatabase();
	}

	/** Whether a seat of the lobby (RoomScreen) shows the member named so. */
	static boolean lobbyShows(Container room, String name) throws Exception {
		if (name.equals(seat(field(room, "localSeat")).name)) return true;
		for (Object view : (Object[]) field(room, "seats")) {
			CardInfo c = seat(view);
			if (c != null && name.equals(c.name)) return true;
		}
		return false;
	}

	static CardInfo seat(Object seatView) throws Exception {
		return (CardInfo) field(seatView, "seat");
	}

	/**
	 * Another instance of the program: launch.Start with the steps, in a JVM of its own on this class
	 * path (the game keeps its state in statics), run from target/wifi-host. Its output lines fill
	 * the list.
	 */
	static Process startProgram(String steps, List<String> lines) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String k : System.getProperties().stringPropertyNames()) {
			if (k.startsWith("robolectric.") || k.equals("wifi.port")) cmd.add("-D" + k + "=" + System.getProperty(k));
		}
		cmd.add("-Dsteps=" + steps);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("org.junit.runner.JUnitCore");
		cmd.add("launch.Start");
		File dir = new File("target/wifi-host");
		dir.mkdirs();
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		Thread reader = new Thread(() -> {
			try {
				for (String l; (l = in.readLine()) != null;) {
					synchronized (lines) {
						lines.add(l);
					}
				}
			} catch (Exception e) {
				// the program is gone
			}
		});
		reader.setDaemon(true);
		reader.start();
		return p;
	}

	/** Lets this instance run until the other one printed a line with the text. */
	static void awaitLine(List<String> lines, String text, long ms) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			synchronized (lines) {
				for (String l : lines) if (l.contains(text)) return;
			}
			Start.run(100);
		}
		throw new AssertionError("the other instance never printed " + text + ": " + lines);
	}

	static void awaitMessage(String text) throws Exception {
		for (int i = 0; i < 100 && !text.equals(message()); i++) Start.run(100);
		assertEquals(text, message());
	}

	/** The notice GameView shows (showMessage). */
	static String message() throws Exception {
		Object toast = field(GameView.getInstance(), "toast");
		String[] lines = toast == null ? null : (String[]) field(toast, "lines");
		return lines == null ? null : String.join("", lines);
	}
}
