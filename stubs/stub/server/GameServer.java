package stub.server;

/*
 * Stands in for the game's web server, the host app.util.GameUtils.serverUrl() names (system
 * property gameserver.url): the update check (ebook/update/checkAppUpdate.action), the redeem-code
 * check (sanguokill/app/reward.action) and the gold report (sanguokill/app/getGold.action).
 * It listens on loopback only, on a free port, and answers plainly in the JSON the game parses:
 * no newer version unless a test set one, every redeem code refused (codes come encrypted and
 * this server does not read them), every gold report taken.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class GameServer {

	public static final String UPDATE = "ebook/update/checkAppUpdate.action";
	public static final String REWARD = "sanguokill/app/reward.action";
	public static final String GOLD = "sanguokill/app/getGold.action";

	/** checkUpdate reads code 0 as "a newer version, in datas[0]"; any other code as none. */
	private static final String NO_UPDATE = "{\"code\":1,\"message\":\"no newer version\",\"datas\":[]}";

	/**
	 * requestReward reads code 1 as a reward and shows message otherwise. The message is the
	 * game's language, escaped so the client's default charset doesn't matter: 验证码无效
	 * ("the code is not valid").
	 */
	private static final String REFUSED = "{\"code\":0,\"message\":\"\\u9a8c\\u8bc1\\u7801\\u65e0\\u6548\"}";

	/** reportGold reads the answer and ignores it. */
	private static final String TAKEN = "{\"code\":1,\"message\":\"OK\"}";

	private HttpServer server;

	/** datas[0] of the update check's answer when a newer version is offered, else null. */
	private volatile String newerVersion;

	private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<String, AtomicInteger>();

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/" + UPDATE, ex -> answer(ex, UPDATE, newerVersion == null ? NO_UPDATE
				: "{\"code\":0,\"message\":\"\",\"datas\":[" + newerVersion + "]}"));
		server.createContext("/" + REWARD, ex -> answer(ex, REWARD, REFUSED));
		server.createContext("/" + GOLD, ex -> answer(ex, GOLD, TAKEN));
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The base address to put in gameserver.url, ending in '/'. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * From now on the update check offers this version; forced is the game's updateLevel 1 (no
	 * way to decline). The download address is on this server, which has nothing there.
	 */
	public void setNewerVersion(int versionCode, String versionName, String description, boolean forced) {
		newerVersion = "{\"versionCode\":" + versionCode + ",\"versionName\":" + quote(versionName)
				+ ",\"description\":" + quote(description) + ",\"updateLevel\":" + (forced ? 1 : 0)
				+ ",\"downloadUrl\":" + quote(url() + "download") + "}";
	}

	/** How many requests came for an action (UPDATE, REWARD or GOLD). */
	public int calls(String action) {
		AtomicInteger n = calls.get(action);
		return n == null ? 0 : n.get();
	}

	private void answer(HttpExchange ex, String action, String json) throws IOException {
		calls.computeIfAbsent(action, a -> new AtomicInteger()).incrementAndGet();
		try (InputStream in = ex.getRequestBody()) {
			in.readAllBytes();
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A JSON string, non-ASCII escaped. */
	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}
}
