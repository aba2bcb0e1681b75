// Stand-in for the sharing SDK's error type: the error handed to the share listener.
package com.umeng.api.b;

public class a_2 extends Exception {

	public a_2(String message) {
		super(message);
	}
}
