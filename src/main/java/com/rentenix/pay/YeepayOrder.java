/*
 * Launches the Yeepay plugin activity for one of four price tiers and checks its result.
 * startPayment registers this order as the activity-result listener, builds request extras with a
 * request id and amount, signs a '$'-joined string with Hmac, and starts the plugin with request
 * code 3434. onActivityResult rebuilds a '$'-joined string from the returned fields. Only when its
 * HMAC matches the returned one and returnCode is "0" does it call purchase(-1), so coins follow
 * the price given at construction; the other handled results show a toast.
 */
package com.rentenix.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.ActivityResultListener;
import com.rentenix.manager.GameActivity;
import com.yeepay.android.plugin.YeepayPlugin;

import java.util.Random;

public final class YeepayOrder extends PayOrder implements
		ActivityResultListener
{

	public YeepayOrder(int price)
	{
		// Channel "3" is the value reported for this order in OrderTask.
		super(price, "3");
	}

	@Override
	public final void startPayment()
	{
		String productId = null;
		String amount = null;
		// The amount is the price in hundredths with two decimals, e.g. 300 gives "3.00"; any
		// other price leaves amount null.
		switch (price)
		{
		case 100:
			productId = "";
			amount = "1.00";
			break;
		case 300:
			productId = "";
			amount = "3.00";
			break;
		case 500:
			productId = "";
			amount = "5.00";
			break;
		case 1000:
			productId = "";
			amount = "10.00";
			break;
		}

		final GameActivity activity = GameActivity.getInstance();
		// The listener has to be set before startActivityForResult so the plugin's result reaches
		// onActivityResult.
		activity.setListener(this);
		Intent intent = new Intent(activity, YeepayPlugin.class);
		String customerNumber = "";
		intent.putExtra("customerNumber", customerNumber);
		Random r = new Random();
		String time = "" + System.currentTimeMillis();
		// The request id is the millisecond time followed by the random remainder, which can be
		// negative, e.g. the time then "-1234"; it also becomes orderId.
		String requestId = time + (r.nextInt() % 10000);
		intent.putExtra("requestId", requestId);
		orderId = requestId;
		intent.putExtra("amount", amount);
		intent.putExtra("productName", "");
		intent.putExtra("time", time);
		if (productId == null)
			productId = "";
		intent.putExtra("productDesc", productId);
		intent.putExtra("support", activity.getResources().getString(
				R.string.faceTypeName));
		// The hmac covers the customer number, request id, amount and time in this order, joined
		// with '$'.
		StringBuilder allBuffer = new StringBuilder();
		allBuffer.append(customerNumber);
		allBuffer.append(requestId).append('$');
		allBuffer.append(amount).append('$');
		allBuffer.append("").append('$');
		allBuffer.append(time);
		String hmac = Hmac.computeHmac(allBuffer.toString(), "");
		intent.putExtra("hmac", hmac);
		activity.startActivityForResult(intent, 3434);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only results for request code 3434 are handled, and a cancelled or data-less result
		// returns without a toast.
		if (requestCode == 3434 && resultCode == Activity.RESULT_OK
				&& data != null)
		{
			Bundle bundle = data.getExtras();
			if (bundle != null)
			{
				String returnCode = bundle.getString("returnCode");
				String customerNumber = bundle.getString("customerNumber");
				String requestId = bundle.getString("requestId");
				String amount = bundle.getString("amount");
				String appId = bundle.getString("appId");
				String errorMsg = bundle.getString("errorMessage");
				// A missing error message joins as empty text, while the other missing fields are
				// appended as "null".
				if (errorMsg == null)
					errorMsg = "";
				String time = bundle.getString("time");
				String receivedHmac = bundle.getString("hmac");

				StringBuilder allBuffer = new StringBuilder();
				allBuffer.append(returnCode).append('$');
				allBuffer.append(customerNumber).append('$');
				allBuffer.append(requestId).append('$');
				allBuffer.append(amount).append('$');
				allBuffer.append(appId).append('$');
				allBuffer.append(errorMsg).append('$');
				allBuffer.append(time);
				String hmac = Hmac.computeHmac(allBuffer.toString(), "");
				// The returned hmac must equal the one recomputed over the same fields; a mismatch
				// or a missing bundle falls through to the toast.
				if (receivedHmac != null && receivedHmac.equals(hmac))
				{
					if ("0".equals(returnCode))
					{
						// 支付成功
						purchase(-1);
						return;
					}
					showToast();
					return;
				}
			}
			showToast();
		}
	}
}
