/*
 * Receives the secure-pay result message for an AlipayOrder, verifies it, and on success maps the
 * tier index in arg1 back to a price and calls purchase.
 */
package com.rentenix.pay;

import android.os.Handler;
import android.os.Message;

import com.alipay.pay.ResultChecker;

final class PayResultHandler extends Handler {

	final AlipayOrder order;

	PayResultHandler(AlipayOrder order) {
		this.order = order;
	}

	@Override
	public final void handleMessage(Message msg) {

		try {

			String strRet = (String) msg.obj;
			int index = msg.arg1;
			switch (msg.what) {
			case 1: {
				try {
					// Takes the text between "memo=" and ";result="; a missing marker makes
					// substring throw, and the catch below handles it.
					int imemoStart = strRet.indexOf("memo=");
					imemoStart += "memo=".length();
					int imemoEnd = strRet.indexOf(";result=");
					String tradeStatus = strRet.substring(imemoStart, imemoEnd);
					ResultChecker resultChecker = new ResultChecker(strRet);
					int retVal = resultChecker.checkSign();
					// 1 means the signature check failed
					if (retVal != 1) {
						resultChecker = new ResultChecker(strRet);
						if (resultChecker.isPayOk()) {
							// An index outside 0 to 3 leaves price at 0, and purchase(0) then
							// keeps the order's own price.
							int price = 0;
							switch (index) {
							case 0:
								price = 100;
								break;
							case 1:
								price = 300;
								break;
							case 2:
								price = 500;
								break;
							case 3:
								price = 1000;
								break;
							}
							order.purchase(price);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Case 1 has no break and falls through here, which only leaves the switch.
			default:
				break;
			}

			super.handleMessage(msg);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
