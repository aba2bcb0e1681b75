// Stand-in for the payment SDK's Base64 helper: plain Base64 (standard alphabet, padded, no line
// breaks); DesEncryptor sends its output as a request parameter.
package com.alipay.pay;

public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
