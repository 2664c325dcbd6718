/*
 * Tests the bridge's jobs one at a time. Before each test MainActivity is launched and the host is
 * read. Each test drives AndroidClass's static calls, then checks what the server received, the
 * dialogs, popups and started activities that Robolectric's shadows record, and the messages sent
 * to Unity. The helpers here fill player data, start payments, and run calls that would end the
 * JVM.
 */
package com.obbenex.warcraft;

import static com.obbenex.warcraft.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.solnonia.myplaysdk.business.LoginInfo;
import com.android.vending.billing.InAppBilling;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/* The bridge's jobs as Unity calls them, with MainActivity created as in the example. */
@RunWith(RobolectricTestRunner.class)
public class AndroidClassTest {
	MainActivity main;
	String host;

	/**
	 * Every test starts from a freshly launched MainActivity, which sets
	 * AndroidClass.m_mainActivity.
	 */
	@Before
	public void launchGame() throws Exception {
		main = launch();
		host = config().getProperty("host");
	}

	/** Runs an exiting call with System.exit refused, so the test JVM goes on; true if it tried to exit. */
	static boolean exits(Runnable call) {
		// The manager allows every permission but turns System.exit into a SecurityException. Any
		// SecurityException thrown by the call counts as an exit attempt.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission perm) {}
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			call.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			// Removed in finally, so later tests can still exit normally.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void initStartsTheSdkAndRecordsSuccess() throws Exception {
		init();
		Intent installed = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.alipay.android.app"));
		// The package-added receiver must be registered for the com.alipay.android.app package
		// after init.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(installed).isEmpty());
		assertEquals(1, received("POST /api/init"));
		assertTrue(logged("Chartboost", "onCreate") && logged("UMGameAgent", "init"));
	}

	@Test
	public void initErrorCodeShowsTheServersMessage() throws Exception {
		// The server now expects another key, so init's error code and message come back; the
		// alert shows that message and m_sdkInitSucceed stays false.
		server().data.put("privateKey", "ANOTHER_KEY");
		AndroidClass.Init();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("-201.private key錯誤", alert());
		assertFalse(AndroidClass.m_sdkInitSucceed);
	}

	@Test
	public void loginReinitsBeforeSuccessThenOpensMemberCenterAndSendsCreateUser() throws Exception {
		AndroidClass.Init();
		AndroidClass.Login();
		// Login before init has succeeded causes a second init request and shows no dialog.
		waitUntil(() -> AndroidClass.m_sdkInitSucceed && received("POST /api/init") == 2);
		assertNull(ShadowDialog.getLatestDialog());
		AndroidClass.Login();
		assertTrue(pageUrl().startsWith(host + "/member/center?"));
		pageCalls("loginResultNew", "10001", "secret", "1");
		waitUntil(() -> !UnityPlayer.messages.isEmpty());
		// Unity messages carry the "Main Camera.OnPlatformMessage: " prefix, which is stripped to
		// get the JSON.
		JSONObject user = new JSONObject(UnityPlayer.messages.get(0).replace("Main Camera.OnPlatformMessage: ", ""));
		assertEquals("createUser", user.getString("event"));
		assertEquals("10001", user.getJSONObject("dataJson").getString("gid"));
		assertEquals(LoginInfo.getLoginToken(), user.getJSONObject("dataJson").getString("token"));
	}

	@Test
	public void gidErrorShowsAnAlert() throws Exception {
		init();
		AndroidClass.Login();
		// A wrong password makes the gid call fail: the alert shows the server's message and no
		// createUser reaches Unity.
		pageCalls("loginResultNew", "10001", "wrong", "1");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("-202.帳號或密碼錯誤", alert());
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void forcedUpdateShowsOnLoginAndBlocksIt() throws Exception {
		// A newer server version with enforceUpdate "Y" makes login show the update alert instead
		// of calling gid.
		server().data.put("version", "2.0").put("enforceUpdate", "Y");
		init();
		AndroidClass.Login();
		pageCalls("loginResultNew", "10001", "secret", "1");
		// Runs the work posted to the main looper, so the alert exists before it is read.
		shadowOf(main.getMainLooper()).idle();
		assertEquals("新版本已推出，請更新", alert());
		// The hidden negative button means the update alert offers no way to carry on.
		assertEquals(android.view.View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals(0, received("POST /api/gid"));
	}

	@Test
	public void playerDataIsKeptAndSubmitUploadsLoginAndShowsAssistiveTouch() throws Exception {
		init();
		AndroidClass.Clear();
		AndroidClass.Push("7");
		AndroidClass.Push("Jaina");
		// LoginData takes the username from index 1 of the list, and ClearPlayerData resets
		// m_userId to null.
		AndroidClass.LoginData();
		assertEquals("Jaina", AndroidClass.m_username);
		AndroidClass.ClearPlayerData();
		assertNull(AndroidClass.m_userId);
		for (String data : new String[] {"123", "Arthas", "10", "1", "Server 1"}) {
			AndroidClass.PushPlayerData(data);
		}
		AndroidClass.SubmitPlayerData();
		assertEquals("Server 1", AndroidClass.m_serverName);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		// The login upload sends type 3, with entry 3 of the player data as serverId and entry 0
		// as roleId.
		assertEquals(1, server.received.stream().filter(r -> r.startsWith("POST /api/login")
				&& r.contains("type=3") && r.contains("serverId=1") && r.contains("roleId=123")).count());
	}

	@Test
	public void helpPageNeedsBundlingAndInviteOpensTheCommunityPage() throws Exception {
		init();
		// Before login, the help page sends the player to the bundling page instead.
		AndroidClass.CustomService();
		assertTrue(pageUrl().startsWith(host + "/member/bundling?"));
		loggedIn();
		AndroidClass.Clear();
		AndroidClass.Push("123");
		AndroidClass.Push("Arthas");
		AndroidClass.Push("10");
		AndroidClass.Push("1");
		AndroidClass.Push("Server 1");
		AndroidClass.SubmitPlayerData();
		AndroidClass.showHelpPage();
		// endsWith relies on page() putting the given pairs last, in the order passed.
		assertTrue(pageUrl().startsWith(host + "/help?") && pageUrl().endsWith("&serverId=1&roleId=123"));
		AndroidClass.InviteFriends("ABC");
		assertTrue(pageUrl().startsWith(host + "/community?") && pageUrl().endsWith("&invitationCode=ABC"));
	}

	@Test
	public void makeOrderBuildsTheOrderJson() throws Exception {
		// The list is not cleared first, so these tests depend on it being empty on entry.
		AndroidClass.Push("123");
		AndroidClass.Push("Arthas");
		AndroidClass.LoginData();
		AndroidClass.Clear();
		AndroidClass.Push("60");
		// The JSON's CL.UID comes from the earlier LoginData (123); DATA holds the amount 60 and
		// the payer name Arthas.
		JSONObject order = new JSONObject(AndroidClass.MakeOrder());
		assertEquals(123, order.getJSONObject("CL").getInt("UID"));
		assertEquals(60, order.getJSONObject("DATA").getInt("amount"));
		assertEquals("Arthas", order.getJSONObject("DATA").getString("payername"));
	}

	static void submitPlayer() {
		AndroidClass.Clear();
		for (String data : new String[] {"123", "Arthas", "10", "1", "Server 1"}) {
			AndroidClass.Push(data);
		}
		AndroidClass.SubmitPlayerData();
	}

	/**
	 * Index 0 is the amount and index 1 the goods id that Pay reads.
	 */
	static void pay(String goodsId) {
		AndroidClass.Clear();
		AndroidClass.Push("60");
		AndroidClass.Push(goodsId);
		AndroidClass.Pay();
	}

	@Test
	public void payPicksFromTheProductsPaymentsAndOrdersMatch() throws Exception {
		loggedIn();
		submitPlayer();
		pay("P60");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The server's payment order puts MATCH at index 1.
		assertEquals("[信用卡, MATCH, Google Play, ATM 轉帳]", items(list));
		list.clickOnItem(1);
		waitUntil(() -> received("POST /api/order") == 1);
		assertTrue(server.received.stream().anyMatch(r -> r.contains("paymentId=MATCH") && r.contains("productId=P60")));
	}

	@Test
	public void pinCardPaysThroughTheGameCardList() throws Exception {
		loggedIn();
		submitPlayer();
		// The PINCARD goods id lists game cards instead of payments; card 0 opens the game card
		// page with gamecardId MYCARD.
		pay("PINCARD");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[MyCard, GASH]", items(list));
		list.clickOnItem(0);
		assertTrue(pageUrl().startsWith(host + "/pay/gamecard?") && pageUrl().contains("gamecardId=MYCARD"));
	}

	@Test
	public void payWithoutBundlingOrWithAShortListOpensNoPayment() throws Exception {
		init();
		// Without login, Pay opens the bundling page; with only the amount in the list, it shows
		// no dialog and logs a failure.
		pay("P60");
		assertTrue(pageUrl().startsWith(host + "/member/bundling?"));
		// Resetting keeps a dialog from the first half from satisfying the null check below.
		ShadowDialog.reset();
		AndroidClass.Clear();
		AndroidClass.Push("60");
		AndroidClass.Pay();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(ShadowLog.getLogsForTag("Failure calling remote service").isEmpty());
	}

	@Test
	public void installReceiverRetriesPaymentOnlyForItsPackage() throws Exception {
		init();
		AndroidClass.Push("60");
		AndroidClass.Push("P60");
		Application app = RuntimeEnvironment.getApplication();
		// A package other than com.alipay.android.app is ignored. The right package retries the
		// payment from the pushed list, and without login that opens the bundling page.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
		shadowOf(main.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.alipay.android.app")));
		shadowOf(main.getMainLooper()).idle();
		assertTrue(pageUrl().startsWith(host + "/member/bundling?"));
	}

	@Test
	public void postSendsExactlyThreeEntriesWithMemoryAndImei() throws Exception {
		AndroidClass.Clear();
		AndroidClass.Push(host + "/post");
		AndroidClass.Push("true");
		AndroidClass.PostInfo();
		// With the flag "false" the pairs go as a GET query, so the server sees GET /post with the
		// info, memory and imei entries.
		AndroidClass.Post(host + "/post", "false", "level=10");
		waitUntil(() -> received("GET /post") == 1);
		String post = server.received.get(0);
		assertTrue(post.contains("info=level=10") && post.contains("memory=") && post.contains("imei="));
		AndroidClass.Post(host + "/post", "true", "level=11");
		waitUntil(() -> received("POST /post") == 1);
		// A total of two requests shows that PostInfo sent no request of its own.
		assertEquals(2, server.received.size());
	}

	@Test
	public void deviceFacts() throws Exception {
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// 1536 × 1024 × 1024 bytes is what AvailMemory reports as "1536", in whole megabytes.
		mem.availMem = 1536L * 1024 * 1024;
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
		// Platform id, name, language and OS id have fixed values.
		assertEquals("106021 TW TW 0", AndroidClass.PlatformID() + " " + AndroidClass.PlatformName() + " "
				+ AndroidClass.Language() + " " + AndroidClass.OSID());
		assertEquals("356938035643809", AndroidClass.IMEI());
		assertEquals("1536", AndroidClass.AvailMemory());
		assertEquals(main.getExternalFilesDir(null).getAbsolutePath() + "/", AndroidClass.DataPath());
	}

	@Test
	public void openUrlShowsTheWebViewActivityThatExitGameFinishes() throws Exception {
		AndroidClass.OpenURL(host + "/news");
		Intent started = shadowOf(main).getNextStartedActivity();
		// Building the activity from the started intent runs its onCreate, which loads
		// m_needOpenUrl and adds it to m_listActivity.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		assertTrue(AndroidClass.m_listActivity.contains(web));
		// ExitGame finishes every listed activity and MainActivity, then tries to exit.
		assertTrue(exits(AndroidClass::ExitGame));
		assertTrue(web.isFinishing() && main.isFinishing());
	}

	@Test
	public void exitAndRestartSchedulesTheLaunchThenExits() throws Exception {
		assertTrue(exits(AndroidClass::ExitAndRestart));
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// The scheduled alarm's PendingIntent must relaunch MainActivity.
		Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
	}

	@Test
	public void lifecycleReachesTheSdkOnlyAfterInit() throws Exception {
		// Before init, lifecycle and activity-result calls reach neither the SDK nor UMGameAgent.
		AndroidClass.Pause();
		AndroidClass.Resume();
		AndroidClass.Start();
		AndroidClass.Stop();
		AndroidClass.ActivityResult(6, MainActivity.RESULT_OK, new Intent());
		AndroidClass.Destroy();
		assertTrue(ShadowLog.getLogsForTag("myPlay1 SDK").isEmpty() && ShadowLog.getLogsForTag("UMGameAgent").isEmpty());
		init();
		AndroidClass.Pause();
		AndroidClass.Resume();
		AndroidClass.Start();
		AndroidClass.Stop();
		AndroidClass.Destroy();
		for (String call : new String[] {"onPause", "onResume", "onStart", "onStop", "onDestroy"}) {
			// After init, every lifecycle call reaches the SDK and Chartboost, while UMGameAgent
			// only gets pause and resume.
			assertTrue(call, logged("myPlay1 SDK", "sdk." + call + "()") && logged("Chartboost", call));
		}
		assertTrue(logged("UMGameAgent", "onPause") && logged("UMGameAgent", "onResume"));
	}

	@Test
	public void mainActivityHandsGoogleResultToTheSdk() throws Exception {
		loggedIn();
		submitPlayer();
		pay("P150");
		waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(6, buy.requestCode);
		// set(null, …) writes the static InAppBilling.paid, so answer builds a paid purchase;
		// finally resets it for later tests.
		Field paid = InAppBilling.class.getDeclaredField("paid");
		paid.setAccessible(true);
		paid.set(null, true);
		try {
			shadowOf(main).receiveResult(buy.intent, MainActivity.RESULT_OK, InAppBilling.answer(buy.intent));
		} finally {
			paid.set(null, false);
		}
		waitUntil(() -> received("POST /api/order") == 1);
		// The Google result is verified by an order call with payment GPCC and the purchase as
		// receipt.
		assertTrue(server.received.stream().anyMatch(r -> r.contains("paymentId=GPCC") && r.contains("receipt=")));
	}

	@Test
	public void listCallsAndDeleteThreadKeepingSettings() throws Exception {
		AndroidClass.Push("a");
		assertEquals("[a]", AndroidClass.m_List.toString());
		// Clear and Logout both answer the string "true".
		assertEquals("true", AndroidClass.Clear());
		assertTrue(AndroidClass.m_List.isEmpty());
		assertEquals("true", AndroidClass.Logout());
		File root = Files.createTempDirectory("update").toFile();
		// The delete thread keeps version.txt, common.config and preferences.xml, and removes
		// everything else, down to the emptied directory d.
		for (String name : new String[] {"a/b.bundle", "a/version.txt", "common.config", "c/preferences.xml", "d/e.txt"}) {
			File f = new File(root, name);
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		AndroidUpdateDeleteThread thread = new AndroidUpdateDeleteThread(root.getPath());
		thread.start();
		thread.join();
		assertTrue(thread.m_bComplete);
		assertTrue(new File(root, "a/version.txt").exists() && new File(root, "common.config").exists()
				&& new File(root, "c/preferences.xml").exists());
		assertFalse(new File(root, "a/b.bundle").exists() || new File(root, "d").exists());
	}
}
