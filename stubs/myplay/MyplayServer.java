/*
 * Stand-in for the myplay platform server (a game platform's server, not here): a small HTTP
 * server on this machine whose data lies in one plain file, data.json beside this one. It answers
 * MyplayService's calls (POST /api/<call>, form fields in, JSON out) from the request and that
 * data, keeping what a call changes (guest accounts, orders) in memory, and records every request
 * it gets in received, PostInfo's posts among them. It serves no pages or icons.
 */
package myplay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyplayServer {
	public JSONObject data;
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final File dataFile;
	private final HttpServer server;

	public MyplayServer(int port, File dataFile) throws IOException, JSONException {
		this.dataFile = dataFile;
		load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Reads the data file afresh and forgets what was received. */
	public synchronized void load() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		received.clear();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> p = parse(query == null ? body : body.isEmpty() ? query : query + "&" + body);
		received.add(exchange.getRequestMethod() + " " + path + " " + p);
		String reply = "{}";
		int status = 200;
		if (path.startsWith("/api/")) {
			try {
				synchronized (this) {
					reply = answer(path.substring(5), p);
				}
			} catch (JSONException | RuntimeException e) {
				reply = "{\"RETURN_CODE\":\"-900\",\"RETURN_MSG\":\"" + e.getMessage() + "\"}";
			}
		} else if (!path.equals("/post")) {
			status = 404;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static String result(String code, String msg) throws JSONException {
		return new JSONObject().put("RETURN_CODE", code).put("RETURN_MSG", msg).toString();
	}

	private String answer(String call, Map<String, String> p) throws JSONException {
		if (!data.getString("gameId").equals(p.get("gameId")) || !data.getString("privateKey").equals(p.get("privateKey"))) {
			return result("-201", "-201.private key錯誤");
		}
		JSONObject products = data.getJSONObject("products");
		switch (call) {
		case "init":
			JSONObject init = new JSONObject(result("-100", "初始化成功"));
			if (compareVersions(String.valueOf(p.get("version")), data.getString("version")) < 0) {
				init.put("UPDATE_URL", data.getString("updateUrl")).put("UPDATE_REASON", data.getString("updateReason"))
						.put("ENFORCE_UPDATE", data.getString("enforceUpdate"));
			}
			return init.toString();
		case "gid":
			return gid(p.get("pgid"), p.get("password"), p.get("deviceId"));
		case "login":
			return result("-100", "登入記錄完成");
		case "buttonbar":
			return new JSONObject(data.getJSONObject("buttonbar").toString()).put("RETURN_CODE", "-100").toString();
		case "products":
			return pick(products, data.getJSONObject("servers").optJSONArray(p.get("serverId")));
		case "payments":
			JSONObject product = products.optJSONObject(p.get("productId"));
			return pick(data.getJSONObject("payments"), product == null ? null : product.getJSONArray("payments"));
		case "gamecards":
			return data.getJSONArray("gamecards").toString();
		case "order":
			return order(p);
		default:
			return result("-404", "unknown call " + call);
		}
	}

	/** The entries of table named by ids, as a JSON array; none for no ids. */
	private static String pick(JSONObject table, JSONArray ids) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			list.put(table.getJSONObject(ids.getString(i)));
		}
		return list.toString();
	}

	/** A member logs in with pgid and password; a device without a pgid gets its guest account, made once. */
	private String gid(String pgid, String password, String deviceId) throws JSONException {
		JSONObject accounts = data.getJSONObject("accounts");
		JSONObject reply = new JSONObject(result("-100", "取得gid成功"));
		if (pgid == null || pgid.isEmpty()) {
			JSONObject devices = data.getJSONObject("devices");
			pgid = devices.optString(deviceId);
			if (pgid.isEmpty()) {
				pgid = "G" + (10000 + accounts.length());
				String pwd = UUID.randomUUID().toString().substring(0, 8);
				accounts.put(pgid, new JSONObject().put("password", pwd).put("bundling", false));
				devices.put(deviceId, pgid);
				reply.put("pwd", pwd);
			}
		} else if (!accounts.has(pgid) || !accounts.getJSONObject(pgid).getString("password").equals(password)) {
			return result("-202", "-202.帳號或密碼錯誤");
		}
		return reply.put("pgid", pgid).put("isBundling", accounts.getJSONObject(pgid).getBoolean("bundling"))
				.put("token", UUID.randomUUID().toString()).toString();
	}

	private String order(Map<String, String> p) throws JSONException {
		String productId = p.get("productId"), paymentId = p.get("paymentId");
		JSONArray onServer = data.getJSONObject("servers").optJSONArray(p.get("serverId"));
		JSONObject product = data.getJSONObject("products").optJSONObject(productId);
		if (product == null || onServer == null || !onServer.toString().contains("\"" + productId + "\"")) {
			return result("-301", "-301.此伺服器無此商品");
		}
		if (!product.getBoolean("ALLOWED")) {
			return result("-302", product.getString("UNALLOWED_MSG"));
		}
		JSONObject payment = data.getJSONObject("payments").optJSONObject(paymentId);
		if (!product.getJSONArray("payments").toString().contains("\"" + paymentId + "\"") || !payment.getBoolean("STATUS")) {
			return result("-303", "-303.此付費方式無法使用");
		}
		if (paymentId.equals("GPCC") && !productId.equals(new JSONObject(p.get("receipt")).optString("productId"))) {
			return result("-304", "-304.Google收據不符");
		}
		return result("-100", productId + " 儲值成功");
	}

	/** Compares dotted versions number by number: "1.9" is older than "1.10". */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
