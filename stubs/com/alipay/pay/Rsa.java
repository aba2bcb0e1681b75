// Stand-in for the payment SDK's order signer: signs nothing.
package com.alipay.pay;

public final class Rsa {

	private Rsa() {
	}

	public static String sign(String content, String privateKey) {
		return "";
	}
}
