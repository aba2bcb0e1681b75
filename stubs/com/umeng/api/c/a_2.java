// Stand-in for the sharing SDK's share entry: nothing is sent, the listener hears "not sent".
package com.umeng.api.c;

import android.content.Context;

import java.util.HashMap;

public final class a_2 {

	private a_2() {
	}

	/** Shares the map's content; here it always reports an error to the listener. */
	public static void a(Context context, HashMap content, d_2 listener) {
		if (listener != null) {
			listener.a(new com.umeng.api.b.a_2("not sent: no sharing service"));
		}
	}
}
