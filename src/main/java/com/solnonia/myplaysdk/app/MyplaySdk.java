/*
 * Wraps the platform's login, member-centre and payment flows for a host Activity behind one
 * lazily created singleton. initAsync must run first. It reads config.properties from assets and
 * picks the preferences file. Then, on a worker thread, it initialises MyplayService, builds the
 * update dialog and GooglePayment, and posts message 0 with the init result to the login handler.
 * Later calls open WebViewDialog pages whose JavaScript bridges write into LoginInfo and report to
 * the host through the login handler (message 1) and the payment handler (messages 4 and 5). The
 * host forwards its lifecycle callbacks and onActivityResult so the third-party SDKs, the billing
 * binding, the floating AssistiveTouch widget and image upload stay in step.
 */
package com.solnonia.myplaysdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.freemycard.FreeMyCard;
import com.freemycard.FreeMyCardNotifier;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.GooglePayment;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.MatchPayment;
import com.solnonia.myplaysdk.business.Payment;
import com.solnonia.myplaysdk.business.SdkData;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.myplaysdk.ui.ProductList;
import com.solnonia.myplaysdk.ui.WebViewDialog;
import com.solnonia.myplaysdk.util.ResUtil;
import com.solnonia.myplaysdk.widget.AssistiveTouch;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class MyplaySdk {
	public static final String VERSION = "4.1.3";
	public static final String RELEASE_DATE = "2016/03/25";
	public static final String VERSION_DETAIL = VERSION + ", " + RELEASE_DATE;
	public static final String SDK_TAG = "myPlay1 SDK";
	/**
	 * Minimum gap in milliseconds between two accepted member-page opens, compared against
	 * SystemClock.elapsedRealtime() in showMemberPageWith.
	 */
	private static final long MIN_CLICK_INTERVAL = 1000;
	/**
	 * Set after the first successful getGid, so the type "1" login record is uploaded once per SDK
	 * instance.
	 */
	private boolean type1LogUploaded = false;
	
	private static MyplaySdk sdk;
	private Activity activity;
	private MyplayService mps;
	private Handler loginHandler;
	private Handler paymentHandler;
	private GooglePayment googlePayment;
	/**
	 * Stays null if loadConfig cannot open the asset, and initAsync returns early in that case;
	 * showAssistiveTouch later reads syntrendVersion from it.
	 */
	private Properties config;
	/**
	 * Holds the most recently opened member, help, community or promote page; loginResultHandler
	 * dismisses it and uploadImage injects into its WebView, so both act on whichever of these
	 * pages opened last.
	 */
	private WebViewDialog webviewDialog;
	/**
	 * Shared by the guest bundling and switching dialogs; after each page load it clears the cache
	 * and calls the page's insertAccountNew script with game id, device id, pgid and bundling
	 * flag, each formatted with %s.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.clearCache(true);
	        view.loadUrl(String.format("javascript:insertAccountNew('%s', '%s', 'Android', '%s', '%s')",
	                Device.getGameId(), Device.getDeviceId(), LoginInfo.getPgid(), LoginInfo.isBundling()));
		}
	};
	/**
	 * Built by checkUpdate only when the server returns an UPDATE_URL; otherwise it stays null and
	 * logins skip it.
	 */
	private AlertDialog updateHint;
	/**
	 * When true, type 1–3 logins in loginResultNew show the update dialog but never store
	 * credentials, notify the host or close the page.
	 */
	private boolean forceUpdate;
	private long lastClickTime = 0;
	private AssistiveTouch assistiveTouch;
	
	/**
	 * JavaScript bridge for member pages; bridge methods are called on a WebView worker thread, so
	 * all work is posted with runOnUiThread before any dialog is touched.
	 */
	private Object loginResultHandler = new Object() {
		/*
		 * loginType :
		 *   1-遊戲 2-cp 3-安卓 4-ios 5-會員中心 11-show 帳號上傳圖片
		 */
		@JavascriptInterface
		public void loginResultNew(final String pgid, final String password, final String loginType) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Types 1–3 are logins that store pgid and password, send message 1 and close
					// the page; type 4 is ignored, type 5 only closes the page, and type 11 opens
					// an image chooser.
					switch (loginType) {
					case "1":
					case "2":
					case "3":
						if (updateHint != null) updateHint.show();
						if (!forceUpdate) {
							LoginInfo.setPgid(pgid);
							LoginInfo.setPassword(password);
							loginHandler.sendEmptyMessage(1);
							webviewDialog.dismiss();
						}
						break;
					case "4":
						break;
					case "5":
						webviewDialog.dismiss();
						break;
					case "11": //上傳圖片
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        Intent chooser = Intent.createChooser(intent, "選擇圖片");
                        // Request code 7 is matched in onActivityResult, which passes the chosen
                        // image's Uri to uploadImage.
                        activity.startActivityForResult(chooser, 7);
                      break;
					}
				}
			});
		}
	};
	
	/**
	 * Bridge for payment and game card pages: result codes 000, 817 and 802 count as success and
	 * any other code as failure, with the page's description forwarded to the payment handler
	 * either way.
	 */
	private Object paymentResult = new Object() {
		@JavascriptInterface
		public void dealStatus(final String result, final String resultDes) {
			if (result.equals("000") || result.equals("817") || result.equals("802")) {
				onDealSuccess(resultDes);
			} else {
				onDealFail(resultDes);
			}
		}
	};
	
	/**
	 * Lazily creates the single instance on the first call; every later call returns the same
	 * object with all its stored state.
	 */
	public static MyplaySdk getInstance() {
		if (sdk == null) {
			sdk = new MyplaySdk();
		}

		return sdk;
	}
	
	/**
	 * Runs the task on a new thread when called from the main thread and inline otherwise, so
	 * blocking network work stays off the UI thread without spawning extra threads from callers
	 * that are already workers.
	 */
	public static void runOnWorkerThread(Runnable task) {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			new Thread(task).start();
		} else {
			task.run();
		}
	}

	private MyplaySdk() {}

	/**
	 * Receives getGid's JSON result on the UI thread through AsyncTask.onPostExecute.
	 */
	public interface GetGidCallbackListener {
		void onFinish(JSONObject result);
	}
	
	/**
	 * The activity and handlers are stored first because loadConfig and showAlert use the
	 * activity. Device.context and the game id must be set before checkPrefrenceFileName, which
	 * builds one candidate name from the game id. On success the login handler gets message 0; on
	 * an IO or JSON failure only an alert is shown and no message is sent.
	 */
	public void initAsync(final Activity activity, final String privateKey, final Handler loginHandler,
			final Handler paymentHandler) {
		Log.d(SDK_TAG, "myplay Sdk init, " + VERSION_DETAIL);
		this.activity = activity;
		this.loginHandler = loginHandler;
		this.paymentHandler = paymentHandler;
		loadConfig();
		if (config == null) return;
		Device.context = activity.getApplicationContext();
		Device.setGameId(config.getProperty("gameId"));
		String prefName = checkPrefrenceFileName(activity);
		// The instance is not kept here; the constructor only receives the activity and the chosen
		// preferences file name.
		new SdkData(activity, prefName);
		
		if (!isConnected()) {
			showAlert(activity, "請檢查網路連線狀態");
		} else if (TextUtils.isEmpty(privateKey)) {
			showAlert(activity, "private key為空");
		} else {
			runOnWorkerThread(new Runnable() {
				@Override
				public void run() {
					try {
						mps = MyplayService.getInstance();
						JSONObject result = mps.init(privateKey, config);
						// checkUpdate creates its dialog itself on the UI thread, even though it
						// is called from this worker thread.
						checkUpdate(result);
						googlePayment = new GooglePayment(MyplaySdk.this.activity);
						googlePayment.setHandler(paymentHandler);
						// what=0 signals that init finished; obj is the server's init JSON,
						// unchanged.
						Message msg = Message.obtain(loginHandler, 0, result);
						loginHandler.sendMessage(msg);
					} catch (IOException | JSONException e) {
						e.printStackTrace();
						showAlert(activity, "-801.連線逾時");
					}
				}
			});
		}
	}
	
	//判斷如何取舊版SharedPreference的屬性檔名
	private String checkPrefrenceFileName(Activity activity) {
		// Returns the first of three candidate preference files that already holds a deviceId key:
		// the bare name, then the name with a literal null suffix, then the name with the game id
		// appended. If none matches, the bare name is used, so a fresh install and the oldest
		// layout share one file. Example: with game id G1 and only MyPlaySDKG1 holding deviceId,
		// the third check returns MyPlaySDKG1.
		String fileName = "MyPlaySDK"; //1.先看有無gameId不setGameId的舊版
		SharedPreferences mySharedPreferences = activity.getSharedPreferences(fileName, Activity.MODE_PRIVATE);
		if(mySharedPreferences.contains("deviceId")) {
			Log.d(SDK_TAG, fileName + ".xml preference file exists");
			return fileName;
		}
		
		fileName = "MyPlaySDKnull"; //2.再看有無setGameId為null的異常版
		mySharedPreferences = activity.getSharedPreferences(fileName, Activity.MODE_PRIVATE);
		if(mySharedPreferences.contains("deviceId")) {
			Log.d(SDK_TAG, fileName + ".xml preference file exists");
			return fileName;
		}
		
		fileName = "MyPlaySDK" + Device.getGameId(); //3.再看有無新版(加gameId)
		mySharedPreferences = activity.getSharedPreferences(fileName, Activity.MODE_PRIVATE);
		if(mySharedPreferences.contains("deviceId")) {
			Log.d(SDK_TAG, fileName + ".xml preference file exists");
			return fileName;
		}
		
		fileName = "MyPlaySDK"; //4.都沒有，將用新版原始檔名MyPlaySDK
		Log.d(SDK_TAG, "No preference file exists, create " + fileName);
		return fileName;
	}

	/**
	 * Builds the RETURN_CODE/RETURN_MSG pair used for results handed to callers; a JSONException
	 * is only logged, leaving whichever keys were already added.
	 */
	private JSONObject getErrorMsg(String code, String msg) {
		JSONObject jo = new JSONObject();

		try {
			jo.put("RETURN_CODE", code).put("RETURN_MSG", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo;
	}

	/**
	 * If the asset cannot be opened, config keeps its earlier value (null on a first run) and an
	 * alert is shown. If opening works but loading fails, config is left as an empty or partial
	 * Properties and init continues.
	 */
	private void loadConfig() {
		AssetManager assets = activity.getAssets();

		try {
			InputStream in = assets.open("config.properties");
			config = new Properties();
			config.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			showAlert(activity, "can't open config.properties.");
		}
	}

	/**
	 * An empty or missing UPDATE_URL leaves updateHint and forceUpdate untouched. Otherwise the OK
	 * button opens the URL with an ACTION_VIEW intent, and only a non-forced update gets a Cancel
	 * button.
	 */
	public void checkUpdate(JSONObject result) {
		final String url = result.optString("UPDATE_URL");

		if (!url.isEmpty()) { //有更新
			String message = result.optString("UPDATE_REASON");
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("更新提示").setMessage(message);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					activity.startActivity(intent);
				}
			});

			// Only the exact value Y forces the update; any other value or an absent key allows
			// Cancel.
			forceUpdate = result.optString("ENFORCE_UPDATE").equals("Y");

			if (!forceUpdate) {
				builder.setNegativeButton("Cancel", null);
			}
			
			// The dialog is only created here; loginResultNew shows it when a login arrives.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateHint = builder.create();
				}
			});
		}
	}

	public void setLoginHandler(Handler loginHandler) {
		this.loginHandler = loginHandler;
	}

	/**
	 * Blocking server query for the game pgid, where return code -100 is the case that refreshes
	 * LoginInfo. A normal reply carries RETURN_CODE, RETURN_MSG and GID; GID is whatever LoginInfo
	 * holds, so a non -100 reply returns the previously stored pgid. An IO or JSON failure yields
	 * only a -802 code and message.
	 */
	public JSONObject getGid() {
		JSONObject result;
		
		try {
			JSONObject jo = mps.getGamePgid();
			String returnCode = jo.optString("RETURN_CODE");
			String returnMsg = jo.optString("RETURN_MSG");
			String pgid = jo.optString("pgid");
			
			if ("-100".equals(returnCode)) {
				LoginInfo.setPgid(pgid);
				LoginInfo.setBundling(jo.optBoolean("isBundling"));
				LoginInfo.setLoginToken(jo.optString("token"));
				String pwd = jo.optString("pwd");
				
				// An empty pwd leaves the stored password as it was.
				if (!pwd.isEmpty()) {
					LoginInfo.setPassword(pwd);
				}
				
				//遊戲登入上傳
				if (!type1LogUploaded) {
					// Uploaded once per SDK instance, however many times getGid succeeds
					// afterwards.
					uploadLoginInfo("1", "", "");
					type1LogUploaded = true;
				}
			}
			
			result = getErrorMsg(returnCode, returnMsg);
			result.put("GID", LoginInfo.getPgid());
		} catch (IOException e) {
			e.printStackTrace();
	        result = getErrorMsg("-802", "-802.連線逾時");
		} catch (JSONException e) {
			e.printStackTrace();
			result = getErrorMsg("-802", "-802.sdk初始化異常，請檢查網路狀態");
		}
		
		return result;
	}
	
	/**
	 * Runs the blocking getGid in an AsyncTask and hands the JSON to the listener on the UI
	 * thread.
	 */
	public void getGid(final GetGidCallbackListener listener) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return getGid();
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				listener.onFinish(result);
			}
		}.execute();
	}

	/*
	 * loginType :
	 *   1-遊戲 2-cp 3-安卓 4-ios 5-會員中心 11-show 帳號上傳圖片
	 */
	public void uploadLoginInfo(final String loginType, final String serverId, final String roleId) {
		// The server upload runs on a worker thread and its failures are only logged. Separately,
		// an Android login (type 3) replaces the floating widget on the UI thread for that server
		// and role.
		runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				try {
					mps.uploadLoginInfo(loginType, serverId, roleId);
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loginType.equals("3")) {
					showAssistiveTouch(serverId, roleId);
				}
			}
		});
	}

	/**
	 * Looks up the mycard_id and mycard_key string resources by name at run time, so the host app
	 * must define both: getIdentifier returns 0 for a missing name, and getString then throws
	 * Resources.NotFoundException.
	 */
	public void invokeFreeMycard(boolean enableDebugLog) {
		FreeMyCard.Initialize(activity, enableDebugLog);
		Log.d(SDK_TAG, "free mycard initialize()");
		
		Resources r = activity.getResources();
		String type = "string";
		String packageName = activity.getPackageName();
		String MissionKey = r.getString(r.getIdentifier("mycard_id", type, packageName));
		String SecurityKey = r.getString(r.getIdentifier("mycard_key", type, packageName));
		
		FreeMyCard.Connect.SubmitMissionComplete(activity, MissionKey, SecurityKey, new FreeMyCardNotifier() {
			@Override
			public void connectSuccess() {
				Log.d(SDK_TAG, "free mycard connectSuccess()");
			}
			@Override
			public void connectFailure() {
				Log.d(SDK_TAG, "free mycard connectFailure()");
			}
		});
	}
	
	/**
	 * Dismisses any earlier widget first so only one is on screen; only the exact text true in
	 * syntrendVersion turns that flag on.
	 */
	private void showAssistiveTouch(String serverNo, String actorId) {
		if (assistiveTouch != null) {
			assistiveTouch.dismiss();
		}
		boolean syntrendVersion = config.getProperty("syntrendVersion").equals("true");
		assistiveTouch = new AssistiveTouch(activity, serverNo, actorId, syntrendVersion);
		assistiveTouch.show();
	}

	/**
	 * The page's own bridge stores the bundling flag, gid and password only when a non-empty
	 * password comes back, and closes the dialog in every case.
	 */
	public void showGuestBundlingDialog() {
		if (mps == null) {
			showAlert(activity, "-802.sdk初始化異常，請檢查網路狀態");
		} else {
			String url = mps.getUrlToGuestBundlingPage();
			final WebViewDialog dialog = new WebViewDialog(activity, "會員中心", url);
			dialog.setWebViewClient(webViewClient);
			dialog.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void loginResultNew(String isBundling, String gid, String success, String password) {					
					if (!password.isEmpty()) {
						LoginInfo.setBundling(Boolean.parseBoolean(isBundling));
						LoginInfo.setPgid(gid);
						LoginInfo.setPassword(password);
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Works like the bundling dialog, except that a successful switch also uploads a type 2 login
	 * record.
	 */
	public void showGuestSwitchingDialog() {
		if (mps == null) {
			showAlert(activity, "-802.sdk初始化異常，請檢查網路狀態");
		} else {
			String url = mps.getUrlToGuestSwitchingPage();
			final WebViewDialog dialog = new WebViewDialog(activity, "會員中心", url);
			dialog.setWebViewClient(webViewClient);
			dialog.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void loginResultNew(String isBundling, String gid, String success, String password) {
					if (!password.isEmpty()) {
						LoginInfo.setBundling(Boolean.parseBoolean(isBundling));
						LoginInfo.setPgid(gid);
						LoginInfo.setPassword(password);
						uploadLoginInfo("2", "", "");
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Passes only serverId and roleId as extras; ProductList handles everything after that.
	 */
	public void showProductList(String serverId, String actorId) {
		if (mps == null) {
			showAlert(activity, "-802.sdk初始化異常，請檢查網路狀態");
		} else {
			Intent intent = new Intent(activity, ProductList.class);
			intent.putExtra("serverId", serverId);
			intent.putExtra("roleId", actorId);
			activity.startActivity(intent);
		}
	}

	/**
	 * Passing null when mps is missing lets showMemberPageWith show the init alert instead of
	 * opening a page.
	 */
	public void showMemberCenter() {
		showMemberPageWith(mps == null ? null : mps.getUrlToMemberCenter());
	}

	public void showMemberBundling() {
		showMemberPageWith(mps == null ? null : mps.getUrlToMemberBundling());
	}
	
	/**
	 * Debounces opens. Every call updates lastClickTime, even ignored ones, so taps keep being
	 * dropped while they arrive less than a second apart. Example: calls at 5000 ms and 5600 ms
	 * give an elapsed time of 600, so the second is ignored; a call at 6700 ms then gives 1100 and
	 * opens. The first call measures from 0.
	 */
	public void showMemberPageWith(final String url) {
		if (mps == null) {
			showAlert(activity, "-802.sdk初始化異常，請檢查網路狀態");
		} else {
			long currentClickTime = SystemClock.elapsedRealtime();
			long elapsedTime = currentClickTime - lastClickTime;
			Log.d(SDK_TAG, "click elapsedTime = " + elapsedTime);
			lastClickTime = currentClickTime;
			// ignore repeated clicks within the minimum interval
			if (elapsedTime >= MIN_CLICK_INTERVAL) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Replaces webviewDialog, so later bridge callbacks and uploaded images go
						// to this page.
						webviewDialog = new WebViewDialog(activity, "", url);
						webviewDialog.addJavascriptInterface(loginResultHandler);
						webviewDialog.show();
					}
				});
			}
		}
	}

	/**
	 * An unbound account is sent to the bundling page instead of help; payFor uses the same rule.
	 */
	public void showHelpPage(final String serverId, final String roleId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!LoginInfo.isBundling()) {
					showMemberBundling();
				} else {
					String url = mps.getUrlToHelpPage(serverId, roleId);
					webviewDialog = new WebViewDialog(activity, "", url);
					webviewDialog.addJavascriptInterface(loginResultHandler);
					webviewDialog.show();
				}
			}
		});
	}

	/**
	 * Unlike help and payment, no bundling check is made before opening.
	 */
	public void showCommunityPage(final String serverId, final String roleId, final String invitationCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String url = mps.getUrlToCommunityPage(serverId, roleId, invitationCode);
				webviewDialog = new WebViewDialog(activity, "", url);
				webviewDialog.addJavascriptInterface(loginResultHandler);
				webviewDialog.show();
			}
		});
	}

	public void showAppPromotePage(final String serverId, final String roleId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String url = mps.getUrlToAppPromote(serverId, roleId);
				webviewDialog = new WebViewDialog(activity, "", url);
				webviewDialog.addJavascriptInterface(loginResultHandler);
				webviewDialog.show();
			}
		});
	}

	/**
	 * Opens the URL in an external ACTION_VIEW activity rather than an in-app dialog, so no
	 * JavaScript bridge receives its results.
	 */
	public void showAccountSwitchPage(String serverId, String roleId) {
		String url = mps.getUrlToAccountSwitchPage(serverId, roleId);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}

	/**
	 * These three pass the server's raw strings through; they block and throw IOException to the
	 * caller.
	 */
	public String getProductList(String serverId, String roleId) throws IOException {
		return mps.getProductListString(serverId, roleId);
	}

	public String getPaymentList(String productId) throws IOException {
		return mps.getPaymentListString(productId);
	}

	public String getGameCardList() throws IOException {
		return mps.getGamecardListString();
	}

	/**
	 * Uses the caller's context and adds a close button; the outcome arrives through the
	 * paymentResult bridge rather than as a return value.
	 */
	public void showPaymentPage(Context context, String productId, String paymentId, String serverId, String roleId) {
		String ipsUrl = mps.getUrlToIpsPage(productId, paymentId, serverId, roleId);
		WebViewDialog dialog = new WebViewDialog(context, "", ipsUrl);
		dialog.addJavascriptInterface(paymentResult);
		dialog.enableCloseButton();
		dialog.show();
	}

	public void showGameCardPage(Context context, String gamecardId, String gamecardName, String serverId,
			String roleId) {
		// Takes the service singleton directly rather than the mps field.
		MyplayService mps = MyplayService.getInstance();
		String gamecardUrl = mps.getUrlToGameCardPage(gamecardId, serverId, roleId);
		WebViewDialog dialog = new WebViewDialog(context, "", gamecardUrl);
		dialog.addJavascriptInterface(paymentResult);
		dialog.enableCloseButton();
		dialog.show();
	}

	/**
	 * The product id PINCARD selects the game card list and any other id the payment method list;
	 * both paths require a bound account.
	 */
	public void payFor(final String productId, final String serverId, final String roleId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!LoginInfo.isBundling()) {
					showMemberBundling();
				} else {
					if (productId.equals("PINCARD")) {
						showGamecardListDialog(activity, serverId, roleId);
					} else {
						showPaymentListDialog(activity, productId, serverId, roleId);
					}
				}
			}
		});
	}

	/**
	 * The list is fetched and the builder filled on the AsyncTask worker, then shown in
	 * onPostExecute. On a network or JSON failure the dialog shows only an error message, and a
	 * disabled card shows its status text instead of opening.
	 */
	public void showGamecardListDialog(final Context context, final String serverId, final String roleId) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			private AlertDialog.Builder builder;

			@Override
			protected Void doInBackground(Void... params) {
				builder = new AlertDialog.Builder(activity);

				try {
					final List<GameCard> gamecardList = mps.getGamecardList();
					final ArrayAdapter<GameCard> adapter = new ArrayAdapter<>(activity,
							android.R.layout.select_dialog_item, gamecardList);

					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GameCard gamecard = adapter.getItem(which);
							
							if (!gamecard.isStatus()) {
								showAlert(activity, gamecard.getStatusDes());
							} else {
								showGameCardPage(context, gamecard.getId(), gamecard.getName(), serverId, roleId);
							}
						}
					});
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					builder.setMessage("網路異常，無法取得支付方式");
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				builder.show();
			}
		};

		task.execute();
	}

	/**
	 * With zero methods an alert is shown, with exactly one that method is dispatched directly
	 * without a list, and with more the user picks from a list, where a disabled choice shows its
	 * status text.
	 */
	public void showPaymentListDialog(final Context context, final String productId, final String serverId,
			final String roleId) {
		AsyncTask<Void, Void, List<Payment>> task = new AsyncTask<Void, Void, List<Payment>>() {
			private AlertDialog.Builder builder;

			@Override
			protected List<Payment> doInBackground(Void... params) {
				builder = new AlertDialog.Builder(context);
				List<Payment> paymentList = null;

				try {
					paymentList = mps.getPaymentList(productId);
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, and
					// onCancelled is what shows this message.
					cancel(true);
					builder.setMessage("網路異常，無法取得支付方式");
				}

				return paymentList;
			}

			@Override
			protected void onCancelled() {
				builder.show();
			}

			@Override
			protected void onPostExecute(List<Payment> paymentList) {
				if (paymentList.size() == 0) {
					showAlert(activity, "此商品無可用的付費方式");
				} else if (paymentList.size() == 1) {
					String paymentId = paymentList.get(0).getId();
					dispatchPayment(context, productId, serverId, roleId, paymentId);
				} else {
					final ArrayAdapter<Payment> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, paymentList);

					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Payment payment = adapter.getItem(which);
							
							if (!payment.isStatus()) {
								showAlert(context, payment.getStatusDes());
							} else {
								String paymentId = payment.getId();
								dispatchPayment(context, productId, serverId, roleId, paymentId);
							}
						}
					});

					builder.show();
				}
			}
		};

		task.execute();
	}

	/**
	 * GPCC goes to Google Play billing, MATCH to MatchPayment, and any other id to the web payment
	 * page for that method.
	 */
	private void dispatchPayment(Context context, String productId, String serverId, String roleId, String paymentId) {
		switch (paymentId) {
		case "GPCC":
			payByGoogle(productId, serverId, roleId);
			break;
		case "MATCH":
			MatchPayment.getInstance(activity).payment(productId, serverId, roleId);
			break;
		default:
			showPaymentPage(context, productId, paymentId, serverId, roleId);
		}
	}

	/**
	 * googlePayment is assigned only by initAsync's worker after a successful init.
	 */
	public void payByGoogle(String productId, String serverId, String roleId) {
		googlePayment.payment(productId, serverId, roleId);
	}

	/**
	 * Reached from onActivityResult for request code 6 with an OK result and non-null data.
	 */
	public void verifyResult(Intent data) {
		googlePayment.onResultAsync(data);
	}

	public void unbindBillingService() {
		googlePayment.unbindBillingService();
	}

	public boolean isConnected() {
		return Device.isConnected();
	}

	/**
	 * Posts to the UI thread so workers can call it, as initAsync's failure path does; the dialog
	 * uses the given context, while the thread comes from the stored activity.
	 */
	public void showAlert(final Context context, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)
						.setMessage(message)
						.setPositiveButton("OK", null)
						.show();
			}
		});
	}

	public void showToast(final String text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Reads the appsflyer_key, chartBoost_id and chartBoost_key string resources through ResUtil,
	 * then starts the Facebook, AppsFlyer and Chartboost SDKs against the stored activity, which
	 * only initAsync sets.
	 */
	public void onCreate() {
		Log.d(SDK_TAG, "sdk.onCreate()");

		Log.d(SDK_TAG, "facebook sdk start...");
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		Log.d(SDK_TAG, "facebook sdk end");
		
		ResUtil res = new ResUtil(activity);
		Log.d(SDK_TAG, "appsflyer sdk start...");
		String aKey = activity.getString(res.getStringId("appsflyer_key"));
		AppsFlyerLib.setAppsFlyerKey(aKey);
		Log.d(SDK_TAG, "appsflyer key set");
		AppsFlyerLib.setCustomerUserId(Device.getDeviceId());
		Log.d(SDK_TAG, "appsflyer set customerUserId = " + Device.getDeviceId());
		AppsFlyerLib.sendTracking(activity.getApplicationContext());
		// Sends a named launch event with an empty value after the general tracking call.
		AppsFlyerLib.sendTrackingWithEvent(activity.getApplicationContext(), "launch", "");
		Log.d(SDK_TAG, "appsflyer sdk end");

		Log.d(SDK_TAG, "chartboost sdk start...");
		String cId = activity.getString(res.getStringId("chartBoost_id"));
		String cKey = activity.getString(res.getStringId("chartBoost_key"));
		Log.d(SDK_TAG, String.format("chartboost id = %s", cId));
		Chartboost.startWithAppId(activity, cId, cKey);
		Chartboost.onCreate(activity);
		Log.d(SDK_TAG, "chartboost sdk end");
	}

	public void onStart() {
		Log.d(SDK_TAG, "sdk.onStart()");
		Chartboost.onStart(activity);
	}

	public void onResume() {
		Log.d(SDK_TAG, "sdk.onResume()");
		// Facebook app activation here is paired with deactivation in onPause.
		AppEventsLogger.activateApp(activity);
		Chartboost.onResume(activity);
	}

	public void onPause() {
		Log.d(SDK_TAG, "sdk.onPause()");
		AppEventsLogger.deactivateApp(activity);
		Chartboost.onPause(activity);
	}

	public void onStop() {
		Log.d(SDK_TAG, "sdk.onStop()");
		Chartboost.onStop(activity);
	}

	public void onDestroy() {
		Log.d(SDK_TAG, "sdk.onDestroy()");
		Chartboost.onDestroy(activity);
		// Unbinding uses googlePayment, which exists only after a completed init.
		unbindBillingService();
		if (assistiveTouch != null) assistiveTouch.dismiss();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(SDK_TAG, "sdk.onActivityResult()");
		
		// Only RESULT_OK with non-null data is handled: code 6 goes to billing verification, and
		// code 7 is the image chooser started by the member page bridge.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case 6: //google payment result
				verifyResult(data);
				break;
			case 7: //account upload image
				Uri uri = data.getData();
				uploadImage(uri);
				break;
			}
		}
	}

	/**
	 * Reads the picked file's size from the content provider. Only an image MIME type no larger
	 * than 2 MB is base64-encoded and passed, with its MIME type, to the open page's uploadImg
	 * script. Example: a 3,145,728-byte JPEG exceeds 2,097,152 and gets the size alert; if the
	 * provider reports no SIZE column, nothing happens.
	 */
	private void uploadImage(Uri uri) {
		ContentResolver contentResolver = activity.getContentResolver();
		String mimeType = contentResolver.getType(uri);
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
			if (sizeIndex != -1) {
				int fileSize = cursor.getInt(sizeIndex);
				// 2 * 1024 * 1024 = 2,097,152 bytes, and a file of exactly this size is accepted.
				int sizeLimit = 2 * 1024 * 1024;
				
				if (mimeType.startsWith("image") && fileSize <= sizeLimit) {
					//minetype image/bmp image/png image/jpeg image/gif
					try (InputStream input = contentResolver.openInputStream(uri)) {
						// NO_WRAP keeps the base64 on one line so it fits inside the single-quoted
						// javascript: URL.
						String base64Str = Base64.encodeToString(readBytes(input), Base64.NO_WRAP);
						String url = "javascript:uploadImg('" + base64Str + "','" + mimeType +"')";
					    // Targets the last opened webviewDialog, which is the member page that
					    // asked for the image.
					    webviewDialog.getWebView().loadUrl(url);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					showAlert(activity, "檔案必須為圖片且小於2MB");
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Copies the stream in 1 KB chunks until read returns -1 and returns every byte read; the
	 * caller closes the stream.
	 */
	private byte[] readBytes(InputStream input) throws IOException {  
	    ByteArrayOutputStream output = new ByteArrayOutputStream();  
	    byte[] buffer = new byte[1024];  
	    int len;  
	    
	    while ((len = input.read(buffer)) != -1) {  
	        output.write(buffer, 0, len);  
	    }
	    
	    return output.toByteArray();
	}
	
	public void onDealSuccess(String resultMsg) {
		// Message 4 carries the page's result description to the host, and a purchase event is
		// then tracked.
		paymentHandler.sendMessage(Message.obtain(paymentHandler, 4, resultMsg));
		AppsFlyerLib.sendTrackingWithEvent(activity.getApplicationContext(), "purchase", "");
	}

	public void onDealFail(String resultMsg) {
		// Message 5 carries the failure description; no tracking event is sent.
		paymentHandler.sendMessage(Message.obtain(paymentHandler, 5, resultMsg));
	}
}
