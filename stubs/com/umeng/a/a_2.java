// Stand-in for the usage-analytics SDK (sessions, events, online config): records nothing and
// has no online config.
package com.umeng.a;

import android.content.Context;

public final class a_2 {

	private a_2() {
	}

	/** Session paused (GameActivity.onPause). */
	public static void a(Context context) {
	}

	/** Session resumed (GameActivity.onResume). */
	public static void b(Context context) {
	}

	/** Start-up call in GameActivity.onCreate. */
	public static void c(Context context) {
	}

	/** Second start-up call in GameActivity.onCreate. */
	public static void d(Context context) {
	}

	/** Event with no label. */
	public static void a(Context context, String event) {
	}

	/** Event with a label. */
	public static void a(Context context, String event, String label) {
	}

	/** Online configuration value for key: none here. */
	public static String b(Context context, String key) {
		return null;
	}
}
