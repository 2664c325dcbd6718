package com.obbenex.warcraft;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.ui.WebViewDialog;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import myplay.MyplayServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/*
 * The host around the game for tests and the example: the myplay server stand-in on the host that
 * config.properties names, a fresh SDK and bridge, MainActivity created under Robolectric, and the
 * web pages' part (calling a shown page's JavaScript interface).
 */
public class Host {
	static MyplayServer server;

	public static MyplayServer server() throws Exception {
		if (server == null) {
			server = new MyplayServer(URI.create(config().getProperty("host")).getPort(), new File("stubs/myplay/data.json"));
		}
		return server;
	}

	public static Properties config() throws Exception {
		Properties config = new Properties();
		config.load(new FileInputStream("src/main/assets/config.properties"));
		return config;
	}

	/** A device that has been up for a while, a fresh SDK and server data, and the game's activity. */
	public static MainActivity launch() throws Exception {
		server().load();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		Field sdk = MyplaySdk.class.getDeclaredField("sdk");
		sdk.setAccessible(true);
		sdk.set(null, null);
		AndroidClass.m_sdk = null;
		AndroidClass.m_sdkInitSucceed = false;
		AndroidClass.m_List.clear();
		AndroidClass.m_listActivity.clear();
		LoginInfo.setPgid("");
		LoginInfo.setPassword("");
		LoginInfo.setBundling(false);
		UnityPlayer.messages.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Init as the game calls it, with payment results going to payments when it is given. */
	public static void init(Handler payments) throws Exception {
		if (payments != null) {
			AndroidClass.paymentHandler = payments;
		}
		AndroidClass.Init();
		waitUntil(() -> AndroidClass.m_sdkInitSucceed);
	}

	public static void init() throws Exception {
		init(null);
	}

	/** Init, Login, and the member center page's login as member 10001, up to Unity's createUser. */
	public static void loggedIn() throws Exception {
		init();
		AndroidClass.Login();
		pageCalls("loginResultNew", "10001", "secret", "1");
		waitUntil(() -> !UnityPlayer.messages.isEmpty());
	}

	public static long received(String start) {
		return server.received.stream().filter(r -> r.startsWith(start)).count();
	}

	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 500) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows a list dialog shows. */
	public static String items(ShadowAlertDialog list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows.toString();
	}

	public static WebView shownPage() {
		return ((WebViewDialog) ShadowDialog.getLatestDialog()).getWebView();
	}

	public static String pageUrl() {
		return shadowOf(shownPage()).getLastLoadedUrl();
	}

	public static String alert() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	public static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
	}

	/** What a shown page's script does: calls a method of the page's "AndroidFunction" object. */
	public static void pageCalls(String method, Object... args) throws Exception {
		Object js = shadowOf(shownPage()).getJavascriptInterface("AndroidFunction");
		for (Method m : js.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(js, args);
			}
		}
	}
}
