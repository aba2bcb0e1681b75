// Stand-in for the second analytics SDK: records nothing.
package com.analytics.sdk;

import android.content.Context;

public final class AnalyticsAgent {

	private AnalyticsAgent() {
	}

	public static void setEnabled(boolean enabled) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
