// Stand-in for the offer-wall SDK's points store, which the game uses as its coin purse: a local
// balance kept in SharedPreferences (award adds, spend subtracts down to 0, query reads).
package net.youmi.android.appoffers;

import android.content.Context;
import android.content.SharedPreferences;

public final class YoumiPointsManager {

	private static final String PREFS = "youmiPoints";
	private static final String KEY = "points";

	private YoumiPointsManager() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized int queryPoints(Context context) {
		return prefs(context).getInt(KEY, 0);
	}

	public static synchronized void awardPoints(Context context, int points) {
		SharedPreferences sp = prefs(context);
		sp.edit().putInt(KEY, sp.getInt(KEY, 0) + points).commit();
	}

	public static synchronized void spendPoints(Context context, int points) {
		SharedPreferences sp = prefs(context);
		sp.edit().putInt(KEY, Math.max(0, sp.getInt(KEY, 0) - points)).commit();
	}
}
