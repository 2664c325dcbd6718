/*
 * A lazily made singleton talks to the server. init must run first: it sets the host, game id and
 * private key. API calls post the form fields to host/api/<call> and return the body as a string;
 * callers parse it as JSON, and the list calls turn a JSON array into Product, Payment or GameCard
 * objects. Page methods only build URLs. They carry the same game, device and pgid fields but
 * never the private key. The pgid is read from LoginInfo at each call, so a login changes later
 * requests without any reset.
 */
package com.solnonia.myplaysdk.service;

import android.content.pm.PackageManager;

import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.Payment;
import com.solnonia.myplaysdk.business.Product;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The myplay platform server, reached over HTTP at the host that assets/config.properties names.
 * Calls post form fields to host/api/<call> and read JSON; pages are host/<page>?<fields>, with
 * the game, device and account ids that each page needs.
 */
public class MyplayService {
	private static MyplayService service;
	/**
	 * Empty until init, so URLs built earlier start with "/" and have no host.
	 */
	private String host = "";
	private String gameId;
	private String privateKey;

	public static MyplayService getInstance() {
		if (service == null) {
			service = new MyplayService();
		}
		return service;
	}

	private MyplayService() {}

	public String getHost() {
		return host;
	}

	public JSONObject init(String privateKey, Properties config) throws IOException, JSONException {
		this.privateKey = privateKey;
		host = config.getProperty("host");
		gameId = config.getProperty("gameId");
		String version = "";
		try {
			// If the package lookup fails, the version sent stays "".
			version = Device.context.getPackageManager().getPackageInfo(Device.context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return new JSONObject(request("init", "version", version));
	}

	public JSONObject getGamePgid() throws IOException, JSONException {
		// Sends the password that the login page's callback stored; a wrong one gets back the
		// error that the gidError test expects.
		return new JSONObject(request("gid", "password", LoginInfo.getPassword()));
	}

	public JSONObject uploadLoginInfo(String type, String serverId, String roleId) throws IOException, JSONException {
		return new JSONObject(request("login", "type", type, "serverId", serverId, "roleId", roleId));
	}

	public JSONObject getButtonbar() throws IOException, JSONException {
		return new JSONObject(request("buttonbar"));
	}

	/** Orders a product with a payment; receipt is the Google purchase, or "" for others. */
	public JSONObject order(String paymentId, String productId, String serverId, String roleId, String receipt)
			throws IOException, JSONException {
		// Google payments pass the purchase data as receipt; MATCH passes "".
		return new JSONObject(request("order", "paymentId", paymentId, "productId", productId,
				"serverId", serverId, "roleId", roleId, "receipt", receipt));
	}

	public String getProductListString(String serverId, String roleId) throws IOException {
		return request("products", "serverId", serverId, "roleId", roleId);
	}

	public String getPaymentListString(String productId) throws IOException {
		return request("payments", "productId", productId);
	}

	public String getGamecardListString() throws IOException {
		return request("gamecards");
	}

	public List<Product> getProductList(String serverId, String roleId) throws IOException, JSONException {
		return parse(getProductListString(serverId, roleId), Product::new);
	}

	public List<Payment> getPaymentList(String productId) throws IOException, JSONException {
		return parse(getPaymentListString(productId), Payment::new);
	}

	public List<GameCard> getGamecardList() throws IOException, JSONException {
		return parse(getGamecardListString(), GameCard::new);
	}

	/**
	 * Each array element must be a JSON object, or getJSONObject throws JSONException; an empty
	 * array gives an empty list.
	 */
	private <T> List<T> parse(String json, Function<JSONObject, T> item) throws JSONException {
		JSONArray ja = new JSONArray(json);
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < ja.length(); i++) {
			list.add(item.apply(ja.getJSONObject(i)));
		}
		return list;
	}

	public String getUrlToMemberCenter() {
		return page("member/center");
	}

	public String getUrlToMemberBundling() {
		return page("member/bundling");
	}

	public String getUrlToGuestBundlingPage() {
		return page("guest/bundling");
	}

	public String getUrlToGuestSwitchingPage() {
		return page("guest/switching");
	}

	public String getUrlToHelpPage(String serverId, String roleId) {
		return page("help", "serverId", serverId, "roleId", roleId);
	}

	public String getUrlToCommunityPage(String serverId, String roleId, String invitationCode) {
		return page("community", "serverId", serverId, "roleId", roleId, "invitationCode", invitationCode);
	}

	public String getUrlToAppPromote(String serverId, String roleId) {
		return page("promote", "serverId", serverId, "roleId", roleId);
	}

	public String getUrlToAccountSwitchPage(String serverId, String roleId) {
		return page("member/switch", "serverId", serverId, "roleId", roleId);
	}

	public String getUrlToIpsPage(String productId, String paymentId, String serverId, String roleId) {
		return page("pay/ips", "productId", productId, "paymentId", paymentId, "serverId", serverId, "roleId", roleId);
	}

	public String getUrlToGameCardPage(String gamecardId, String serverId, String roleId) {
		return page("pay/gamecard", "gamecardId", gamecardId, "serverId", serverId, "roleId", roleId);
	}

	public String getUrlToButtonMapping(String buttonId, String serverId, String roleId) {
		return page("button", "buttonId", buttonId, "serverId", serverId, "roleId", roleId);
	}

	private String page(String path, String... fields) {
		// E.g. page("help", "serverId", "1", "roleId", "123") gives host +
		// "/help?gameId=..&deviceId=..&pgid=..&serverId=1&roleId=123", so the given pairs always
		// end the URL, in the order passed.
		return host + "/" + path + "?" + form(fields);
	}

	/** The game, device and account ids go with every call and page, then the given pairs. */
	private String form(String... fields) {
		// getDeviceId may create and store the id on the first request. Keys are appended as they
		// are, and only values are encoded.
		StringBuilder sb = new StringBuilder("gameId=" + encode(gameId) + "&deviceId=" + encode(Device.getDeviceId())
				+ "&pgid=" + encode(LoginInfo.getPgid()));
		// fields must come in key-value pairs; an odd count makes fields[i + 1] run past the end
		// of the array.
		for (int i = 0; i < fields.length; i += 2) {
			sb.append('&').append(fields[i]).append('=').append(encode(fields[i + 1]));
		}
		return sb.toString();
	}

	private static String encode(String value) {
		// null becomes an empty value, e.g. privateKey or pgid before they are set.
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private String request(String call, String... fields) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(host + "/api/" + call).openConnection();
		// A stalled connect or read fails after 10 seconds with an IOException, which payment
		// callers turn into their timeout message.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		// The private key goes only in API bodies, appended after the other fields.
		out.write((form(fields) + "&privateKey=" + encode(privateKey)).getBytes(StandardCharsets.UTF_8));
		out.close();
		// HttpURLConnection throws an IOException here for an error status, so callers never see
		// an error body.
		InputStream in = conn.getInputStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return body;
	}
}
