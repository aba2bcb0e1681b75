// Stand-in for the offer-wall SDK's listener, told when the points balance changes.
package net.youmi.android.appoffers;

import android.content.Context;

public interface PointsChangeListener {

	void onPointsChange(Context context);
}
