package app.util;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP clients the game's web calls (update check, redeem code, gold report) use.
 */
public final class HttpClientFactory {

	/** Time allowed to connect, in milliseconds. */
	private static final int CONNECT_TIMEOUT = 10000;

	/** Time allowed between two packets of the answer, in milliseconds. */
	private static final int READ_TIMEOUT = 20000;

	private HttpClientFactory() {
	}

	/**
	 * A plain client with connect and read timeouts, so a silent server doesn't hold the
	 * calling thread for ever.
	 */
	public static HttpClient create(Context ctx) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		return new DefaultHttpClient(params);
	}
}
