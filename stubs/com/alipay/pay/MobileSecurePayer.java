// Stand-in for the payment SDK's pay call: sends nothing and answers that no payment started.
package com.alipay.pay;

import android.app.Activity;
import android.os.Handler;

public final class MobileSecurePayer {

	public MobileSecurePayer() {
	}

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity, int index) {
		return false;
	}
}
