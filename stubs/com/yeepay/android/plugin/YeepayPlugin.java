// Stand-in for the card-payment SDK's screen: closes at once with RESULT_CANCELED (unpaid).
package com.yeepay.android.plugin;

import android.app.Activity;
import android.os.Bundle;

public class YeepayPlugin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
