/*
 * Starts TalkingData analytics on the instance returned by DYSupportActivity.getInstance(), tagged
 * with the channel name that native code supplies, and forwards that instance's resume and pause
 * to it.
 */
package com.game.dy.support.analysis;

import android.app.Activity;
import android.content.Context;

import com.game.dy.support.DYSupportActivity;
import com.game.dy.support.DYUtils;
import com.tendcloud.tenddata.TalkingDataGA;

public class DYAnalysisHandle {
	public static final void init() {
		TalkingDataGA.sPlatformType = 1;

		TalkingDataGA.init(DYSupportActivity.getInstance(),
				"YOUR_TALKINGDATA_APP_ID",
				DYUtils.nativeGetChannelName());
	}

	public static final void onResume() {

		Context activity = DYSupportActivity.getInstance();

		if (activity == null) {
			return;
		}

		// A null or non-DYSupportActivity instance makes this a no-op, so the cast below only ever
		// sees a DYSupportActivity.
		if (!(activity instanceof DYSupportActivity)) {
			return;
		}

		TalkingDataGA.onResume((Activity) activity);
	}

	public static final void onPause() {
		Context activity = DYSupportActivity.getInstance();

		if (activity == null) {
			return;
		}

		if (!(activity instanceof DYSupportActivity)) {
			return;
		}

		TalkingDataGA.onPause((Activity) activity);

	}
}
