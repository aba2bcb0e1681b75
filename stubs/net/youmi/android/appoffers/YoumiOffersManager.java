// Stand-in for the offer-wall SDK: shows no offers, awards nothing, never calls the listener.
package net.youmi.android.appoffers;

import android.content.Context;

public final class YoumiOffersManager {

	private YoumiOffersManager() {
	}

	public static void init(Context context, String appId, String appSecret,
			PointsChangeListener listener) {
	}

	public static void showOffers(Context context, int type, PointsChangeListener listener) {
	}
}
