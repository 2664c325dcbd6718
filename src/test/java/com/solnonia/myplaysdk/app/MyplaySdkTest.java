/*
 * Drives the SDK through the calls a game makes, on the MainActivity and SDK that Host.launch and
 * Host.init leave fresh for each test, with requests going to the local MyplayServer. Web pages
 * are played by pageCalls, which calls the shown dialog's JavaScript interface. Results are read
 * back from the last loaded URL, the latest alert, toast or popup window, LoginInfo, the server's
 * received list and the paid list. SDK work lands on the main looper, and some of it on other
 * threads, so tests idle the looper or poll with waitUntil before they assert.
 */
package com.solnonia.myplaysdk.app;

import static com.obbenex.warcraft.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.vending.billing.InAppBilling;
import com.obbenex.warcraft.AndroidClass;
import com.obbenex.warcraft.MainActivity;
import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.ui.ProductList;
import com.solnonia.myplaysdk.widget.AssistiveTouch;
import com.solnonia.myplaysdk.widget.MenuItem;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/* The SDK calls a game can make, on the SDK that AndroidClass.Init started for MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MyplaySdkTest {
	MainActivity main;
	MyplaySdk sdk;
	/**
	 * Filled by the payment Handler made in initSdk, with one "what obj" string per message in the
	 * order the main looper delivers them.
	 */
	List<String> paid = new ArrayList<>();

	@Before
	public void initSdk() throws Exception {
		main = launch();
		// The callback returns the result of add, which is true, so each message counts as
		// handled. Because the Handler is on the main looper, messages arrive only when a test
		// idles that looper, as waitUntil does.
		init(new Handler(Looper.getMainLooper(), m -> paid.add(m.what + " " + m.obj)));
		sdk = MyplaySdk.getInstance();
	}

	/**
	 * Moves the shadow clock one second so that the SDK does not drop the next call as a quick
	 * repeat. In memberPagesIgnoreQuickClicks..., a second page call made at once is ignored,
	 * while the same call made after this is taken.
	 */
	static void nextClick() {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
	}

	@Test
	public void guestDialogsUpdateLoginInfoAndSwitchingUploadsIt() throws Exception {
		sdk.showGuestBundlingDialog();
		assertTrue(pageUrl().startsWith(config().getProperty("host") + "/guest/bundling?"));
		// The guest pages' call takes the bundling flag first, then pgid, a "1" and the password,
		// as the asserts on LoginInfo show.
		pageCalls("loginResultNew", "true", "10001", "1", "secret");
		assertTrue(LoginInfo.isBundling() && LoginInfo.getPgid().equals("10001"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		sdk.showGuestSwitchingDialog();
		pageCalls("loginResultNew", "false", "20002", "1", "pw");
		assertEquals("20002 pw false", LoginInfo.getPgid() + " " + LoginInfo.getPassword() + " " + LoginInfo.isBundling());
		// The switch posts the login to the server off the main thread, so the test polls for
		// exactly one POST /api/login. A received entry holds the parsed form fields as map text,
		// which is why a plain contains on "type=2" and "pgid=20002" matches.
		waitUntil(() -> received("POST /api/login") == 1);
		assertTrue(server().received.stream().anyMatch(r -> r.contains("type=2") && r.contains("pgid=20002")));
	}

	@Test
	public void productListRowsAndTheirBuyButtons() throws Exception {
		sdk.showProductList("1", "123");
		// showProductList only starts ProductList, so the test builds that activity from the
		// intent MainActivity started.
		ProductList list = Robolectric.buildActivity(ProductList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The rows arrive after the product and game card lists load, so the test polls for the
		// adapter.
		waitUntil(() -> list.getListAdapter() != null);
		ListView rows = list.getListView();
		// Without a measure and a layout the ListView has no child views. A height of 4000 lets
		// all six rows be laid out, so getChildAt(0) to getChildAt(5) each find a buy button.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 4000);
		assertEquals("[MyCard, GASH, 60 鑽石, 150 鑽石, 300 鑽石, 990 鑽石]", rowNames(rows));
		View[] buy = new View[6];
		for (int i = 0; i < 6; i++) {
			buy[i] = rows.getChildAt(i).findViewById(R.id.buy_button);
		}
		// Row 2 is a product and bundling is still false, so buying it is refused with the
		// bundling alert.
		buy[2].performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alert().startsWith("您需完成帳號綁定才能使用購買功能。"));
		LoginInfo.setBundling(true);
		buy[5].performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("此商品暫停販售", alert());
		buy[1].performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GASH 維護中", alert());
		buy[4].performClick();
		// Unlike the refusals above, this one shows only after a wait, so the test polls the alert
		// text.
		waitUntil(() -> alert().equals("此商品無可用的付費方式"));
		buy[0].performClick();
		// A game card row opens its pay page at once, with no idle needed, and carries the server
		// and role ids.
		assertTrue(pageUrl().contains("/pay/gamecard?") && pageUrl().contains("gamecardId=MYCARD&serverId=1&roleId=123"));
	}

	static String rowNames(ListView rows) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			names.add(rows.getAdapter().getItem(i).toString());
		}
		return names.toString();
	}

	/** Pictures a chooser could pick: content://pictures/<size>/<name>, typed by the name. */
	public static class Pictures extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Decides by the file name's ending: face.png gives image/png and notes.txt gives
		 * text/plain, which the upload refuses.
		 */
		public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "text/plain"; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
			cursor.addRow(new Object[] {Integer.valueOf(uri.getPathSegments().get(0))});
			return cursor;
		}
		/**
		 * These three do nothing. The upload path exercised here reads only the type, the size and
		 * the stream registered with the shadow resolver.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void memberPagesIgnoreQuickClicksCloseAndUploadPickedImages() throws Exception {
		sdk.showMemberCenter();
		// Made straight after showMemberCenter, so the SDK ignores it, and the page stays the
		// member center.
		sdk.showMemberBundling();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pageUrl().contains("/member/center?"));
		nextClick();
		sdk.showMemberBundling();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pageUrl().contains("/member/bundling?"));
		// Code 5 from the page closes the dialog.
		pageCalls("loginResultNew", "", "", "5");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		nextClick();
		sdk.showMemberPageWith(config().getProperty("host") + "/member/photo");
		shadowOf(Looper.getMainLooper()).idle();
		// Code 11 from the photo page starts a chooser for a result with request code 7.
		pageCalls("loginResultNew", "", "", "11");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(7, chooser.requestCode);

		// Registers the authority "pictures", so the resolver's type and size lookups reach the
		// Pictures provider.
		Robolectric.setupContentProvider(Pictures.class, "pictures");
		Uri picture = Uri.parse("content://pictures/3/face.png");
		shadowOf(main.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		shadowOf(main).receiveResult(chooser.intent, MainActivity.RESULT_OK, new Intent().setData(picture));
		shadowOf(Looper.getMainLooper()).idle();
		// 'AQID' is the Base64 of the three bytes 1, 2, 3 registered above, passed to the page
		// with the provider's type.
		assertEquals("javascript:uploadImg('AQID','image/png')", pageUrl());
		for (String refused : new String[] {"content://pictures/3/notes.txt", "content://pictures/2097153/big.png"}) {
			// Clears the latest dialog, so the assertion cannot pass on the alert left by the
			// previous refusal.
			ShadowDialog.reset();
			AndroidClass.ActivityResult(7, MainActivity.RESULT_OK, new Intent().setData(Uri.parse(refused)));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("檔案必須為圖片且小於2MB", alert());
		}
	}

	@Test
	public void promoteAndAccountSwitchPages() throws Exception {
		sdk.showAppPromotePage("1", "123");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pageUrl().contains("/promote?") && pageUrl().endsWith("&serverId=1&roleId=123"));
		// A market: link is not loaded in the page. Instead, the page's client starts a browsable
		// intent for it.
		shadowOf(shownPage()).getWebViewClient().shouldOverrideUrlLoading(shownPage(), "market://details?id=com.example.game");
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
		sdk.showAccountSwitchPage("1", "123");
		// The account switch page opens in an outside browser, not in a dialog.
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().contains("/member/switch?") && browser.getDataString().endsWith("&serverId=1&roleId=123"));
	}

	@Test
	public void listsComeFromTheServer() throws Exception {
		// Server 1 lists four products in the data file, and P150 allows only GPCC.
		assertEquals(4, new JSONArray(sdk.getProductList("1", "123")).length());
		JSONArray payments = new JSONArray(sdk.getPaymentList("P150"));
		assertEquals("GPCC", payments.getJSONObject(0).getString("PAYMENT_ID"));
		assertEquals(1, payments.length());
		assertEquals("GASH", new JSONArray(sdk.getGameCardList()).getJSONObject(1).getString("GAMECARD_ID"));
	}

	@Test
	public void freeMycardToastAndAlert() throws Exception {
		sdk.invokeFreeMycard(true);
		// The FreeMyCard stub always answers connectFailure, so the SDK logs that outcome.
		assertTrue(logged(MyplaySdk.SDK_TAG, "free mycard connectFailure()"));
		sdk.showToast("歡迎");
		sdk.showAlert(main, "注意");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("歡迎", ShadowToast.getTextOfLatestToast());
		assertEquals("注意", alert());
	}

	@Test
	public void assistiveTouchMenusAndClosing() throws Exception {
		sdk.uploadLoginInfo("3", "1", "123");
		// The popup appears only after the button bar is fetched, so the test polls for it.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		android.view.ViewGroup lv1 = window.getContentView().findViewById(R.id.lv1menu);
		window.getContentView().findViewById(R.id.menu_icon).performClick();
		assertEquals(View.VISIBLE, lv1.getVisibility());
		lv1.getChildAt(0).performClick();
		// The first level-one item opens a second-level list dialog.
		ShadowAlertDialog lv2 = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[線上提問, 常見問題]", items(lv2));
		lv2.clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pageUrl().contains("buttonId=ASK&serverId=1&roleId=123"));
		nextClick();
		lv1.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pageUrl().contains("buttonId=NEWS"));
		lv1.getChildAt(2).performClick();
		assertEquals("退出後重新登入就能看見我喔！", alert());
		// The alert's positive button closes the assistive touch window.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(window.isShowing());

		// With the last argument true, a click on the icon ends in the home app alert checked
		// below.
		new AssistiveTouch(main, "1", "123", true).show();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != window);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("找不到home app!", alert());

		// Edits to server data last only for this test, because Host.launch reloads the data file.
		// With BUTTON_INFO gone, the level-one menu keeps a single item.
		server().data.getJSONObject("buttonbar").remove("BUTTON_INFO");
		PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		new AssistiveTouch(main, "1", "123", false).show();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != shown);
		android.view.ViewGroup closeOnly = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv1menu);
		assertEquals(1, closeOnly.getChildCount());
	}

	@Test
	public void hintIconsFollowTheRulesAndEverClickedIsKept() throws Exception {
		JSONObject bar = server().data.getJSONObject("buttonbar");
		JSONObject news = bar.getJSONArray("BUTTON_INFO").getJSONObject(0);
		JSONObject service = bar.getJSONArray("BUTTON_INFO").getJSONObject(1);
		// customerRelease is static and Host.launch does not reset it, so each value set here
		// carries into later tests in the same JVM.
		MenuItem.customerRelease = "3";
		MenuItem once = new MenuItem(news);
		assertTrue(once.getIconUrl().endsWith("/icons/news_hint.png"));
		once.setEverClicked(true);
		assertTrue(once.getIconUrl().endsWith("/icons/news.png"));
		// A new MenuItem for the same entry shows the plain icon, so the ever-clicked flag
		// outlives the instance.
		assertTrue(new MenuItem(news).getIconUrl().endsWith("/icons/news.png"));
		// Once the entry's RELEASE equals customerRelease, the hint icon returns despite the
		// earlier click.
		news.put("RELEASE", "3");
		assertTrue(new MenuItem(news).getIconUrl().endsWith("/icons/news_hint.png"));
		// Under HINT_RULES 1 the icon here follows customerRelease: "3" after a click gives plain,
		// "4" gives hint and "" gives plain. Under HINT_RULES 2 it gives hint.
		service.put("HINT_RULES", 1);
		new MenuItem(service).setEverClicked(true);
		assertTrue(new MenuItem(service).getIconUrl().endsWith("/icons/service.png"));
		MenuItem.customerRelease = "4";
		assertTrue(new MenuItem(service).getIconUrl().endsWith("/icons/service_hint.png"));
		MenuItem.customerRelease = "";
		assertTrue(new MenuItem(service).getIconUrl().endsWith("/icons/service.png"));
		service.put("HINT_RULES", 2);
		assertTrue(new MenuItem(service).getIconUrl().endsWith("/icons/service_hint.png"));
	}

	@Test
	public void updatePromptOpensTheUpdateUrl() throws Exception {
		// The JSON has no ENFORCE_UPDATE, and after the login completes the prompt shows with its
		// negative button visible.
		sdk.checkUpdate(new JSONObject().put("UPDATE_URL", "http://127.0.0.1/new.apk").put("UPDATE_REASON", "請更新"));
		AndroidClass.Login();
		pageCalls("loginResultNew", "10001", "secret", "1");
		waitUntil(() -> !com.unity3d.player.UnityPlayer.messages.isEmpty());
		assertEquals("請更新", alert());
		assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1/new.apk", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void paymentsReportDealStatusAndRefusals() throws Exception {
		loggedIn();
		sdk.payFor("P60", "1", "123");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog payments = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Payment row 3 is refused with its maintenance alert. Row 0 opens the CREDIT pay page.
		payments.clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ATM 維護中", alert());
		payments.clickOnItem(0);
		assertTrue(pageUrl().contains("/pay/ips?") && pageUrl().contains("productId=P60&paymentId=CREDIT"));
		// Statuses 000, 817 and 802 reach the Handler as what 4, and 999 as what 5, each with the
		// page's message.
		for (String status : new String[] {"000", "817", "802", "999"}) {
			pageCalls("dealStatus", status, "deal " + status);
		}
		// P150 offers only GPCC, so no payment list is shown, and the Google purchase screen is
		// started for a result.
		sdk.payFor("P150", "1", "123");
		waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent buy = shadowOf(main).getNextStartedActivityForResult().intent;
		// The billing stub answers unpaid (RESPONSE_CODE 1) unless its paid flag is set, which
		// gives the fifth entry, what 5.
		shadowOf(main).receiveResult(buy, MainActivity.RESULT_OK, InAppBilling.answer(buy));
		waitUntil(() -> paid.size() == 5);
		assertEquals("[4 deal 000, 4 deal 817, 4 deal 802, 5 deal 999, 5 Google付款未完成]", paid.toString());
	}
}
