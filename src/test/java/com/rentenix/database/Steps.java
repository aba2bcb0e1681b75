package com.rentenix.database;

import android.app.Dialog;


import launch.Start;

import org.robolectric.shadows.ShadowDialog;

/** What a user does before the profile and shop tests begin: starts the program, names a profile. */
final class Steps {

	private Steps() {
	}

	/**
	 * Starts the program as a new process: on a device each start is one, here the classes stay
	 * loaded between tests, so the database helper an earlier test's activity opened is let go.
	 */
	static void start() throws Exception {
		Start.releaseDatabase();
		Start.launch();
		until("TitleScreen");
	}

	/** Ends the program; the next start (the next test's too) opens its own database. */
	static void finish() throws Exception {
		Start.finish();
		Start.releaseDatabase();
	}

	/** A first start: the name prompt comes up over TitleScreen and takes the name. */
	static void startNamed(String name) throws Exception {
		start();
		dialog();
		Start.type(name);
		Start.run(2000); // the title's fade-in and intro
	}

	/** Leaves the program and starts it again. */
	static void restart() throws Exception {
		finish();
		start();
	}

	/** Waits (5 s at most) for the Android dialog that shows over the game. */
	static Dialog dialog() throws InterruptedException {
		for (int i = 0; i < 50 && !showing(); i++) Start.run(100);
		return ShadowDialog.getLatestDialog();
	}

	static boolean showing() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	/** Lets the game run until the screen named is on top (5 s at most) and has slid in. */
	static void until(String screen) throws InterruptedException {
		for (int i = 0; i < 50 && !screen.equals(Start.top()); i++) Start.run(100);
		Start.run(600);
	}
}
