// Stand-in for the payment SDK's installer check: reports the secure-pay service as absent, so no
// payment starts.
package com.alipay.pay;

import android.content.Context;

public final class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context) {
	}

	public boolean detectMobile_sp() {
		return false;
	}
}
