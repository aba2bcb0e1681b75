// Stand-in for the payment SDK's result checker: every result fails the signature check and is
// unpaid.
package com.alipay.pay;

public final class ResultChecker {

	/** checkSign() value for a result whose signature does not verify. */
	public static final int RESULT_CHECK_SIGN_FAILED = 1;

	public ResultChecker(String content) {
	}

	public int checkSign() {
		return RESULT_CHECK_SIGN_FAILED;
	}

	public boolean isPayOk() {
		return false;
	}
}
