/*
 * Bridges a Unity game to Android and to a login/payment SDK, mostly through static methods that
 * return "true" to the caller. Unity first calls Init, which starts the SDK asynchronously;
 * loginHandler then receives the SDK's init, login and gid results and forwards a createUser event
 * to Unity. Many calls share the static m_List as a scratch buffer: Unity clears it, pushes
 * strings, then calls a method that reads fixed positions from it. User and server fields set by
 * SubmitPlayerData or LoginData feed the later help, community and payment pages. Lifecycle
 * methods forward to the SDK only once m_sdk exists.
 */
package com.obbenex.warcraft;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class AndroidClass  {	
    
    public static String m_strPlatformID = "106021";
    public static String m_strPlatformName = "TW";
    public static String m_strLanguage = "TW";
    public static String m_strOSIMEI = "";
    public static String m_strOSID = "0";
    public static String m_strAPKVersion = "warcraft_tw_1.0";
    public static String m_strVersionURL = "http://cdn.game.example/zqbl/android_tw_6/version.txt";
    public static String m_strPushURL = "http://push.game.example/";
    public static String m_strPostInfoURL = "http://203.0.113.10:20009/";
    public static String m_needOpenUrl = null;
    
    public static ArrayList<String> m_List = new ArrayList<String>();
    public static ArrayList<String> m_PlayerData = new ArrayList<String>();
    
    //sdk
	static String m_userId;
	static String m_userCode;
	static String m_username;
	static String m_roleLvl;
	static String m_serverId;
	static String m_serverName;
	static String m_privateKey = "YOUR_PRIVATE_KEY";
	static MyplaySdk m_sdk = null;
	static boolean m_sdkInitSucceed = false;
	/*
	 * 主界面Activity
	 */
	public static Activity m_mainActivity = null;
	/*
	 * 退出游戏时需要关闭的Activity
	 */
	public static ArrayList<Activity> m_listActivity = new ArrayList<Activity>();
	
    /**
     * Receives SDK callbacks by msg.what: 0 is init finished, 1 is login success, 2 is login
     * failure. Built without an explicit Looper, so it is bound to the thread that first loads
     * this class.
     */
    static Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: //登入成功
            	Log.i("Unity","SdkInit Login Success");
                // A login success only leads to the Unity createUser event after this gid request
                // completes in getGidComplete.
                m_sdk.getGid(new MyplaySdk.GetGidCallbackListener(){
					@Override
					public void onFinish(JSONObject result) {
						getGidComplete(result);
					}  
                });
                break;
            case 0: //SDK初始化完成
            	Log.i("Unity","SdkInit1");
                JSONObject result = (JSONObject) msg.obj;
                String returnCode = result.optString("RETURN_CODE");
                // Only a RETURN_CODE of "-100" counts as success; any other code shows the SDK's
                // message and leaves Login re-running initSdk.
                if("-100".equals(returnCode)) {
                	m_sdkInitSucceed = true;
                	Log.i("Unity","SdkInit Succeed");
                } else {
                	m_sdkInitSucceed = false;
                	String returnMsg = result.optString("RETURN_MSG");
                	m_sdk.showAlert(UnityPlayer.currentActivity, returnMsg);
                	Log.i("Unity","SdkInit Failed");
                }
                break;
            case 2: //登入失敗
            	Log.i("Unity","SdkInit Login Fail");
                break;
            default:
                break;
            }
        }
    };
    
    // 充值结果不做处理
    static Handler paymentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
            default:
            	return;
        	}
        }
    };
    
    /**
     * Pause and Resume also forward to the analytics agent, but only when m_sdk is set, so calls
     * made before Init do nothing.
     */
    public static void Destroy() {
    	if(m_sdk != null) {
    		m_sdk.onDestroy();
    	}
    }

    public static void Pause() {
    	if(m_sdk != null) {
	    	m_sdk.onPause();
	    	UMGameAgent.onPause(UnityPlayer.currentActivity);
    	}
    }

    public static void Resume() {
    	if(m_sdk != null) {
    		m_sdk.onResume();
    		UMGameAgent.onResume(UnityPlayer.currentActivity);
    	}
    }
    public static void Stop() {
    	if(m_sdk != null) {
    		m_sdk.onStop();
    	}
    }
    
    public static void Start() {
    	if(m_sdk != null) {
    		m_sdk.onStart();
    	}
    }
    
    public static void ActivityResult(int requestCode, int resultCode, Intent data) {
    	if(m_sdk != null) {
    		m_sdk.onActivityResult(requestCode, resultCode, data);
    	}
    }
	
	/**
	 * Returns the app's external files directory with a trailing separator, or "" when no activity
	 * is current.
	 */
	public static String DataPath() {
		String path="";
		if(UnityPlayer.currentActivity!=null) {
			path  = UnityPlayer.currentActivity.getExternalFilesDir(null).getAbsolutePath();
			if(!path.endsWith("/")&&!path.endsWith("\\"))
				path += "/";
		}
    	return path;
	}
	
	public static String OpenURL(String strURL) {
		
		// The URL travels in this static field; the intent below carries no extras.
		AndroidClass.m_needOpenUrl = strURL;
		
		Intent i = new Intent(UnityPlayer.currentActivity, WebViewActivity.class);
		UnityPlayer.currentActivity.startActivity(i);
		
    	return "true";
	}
	
	public static String PlatformID() {		
		return m_strPlatformID;		
	}
	
	public static String PlatformName() {		
		return m_strPlatformName;		
	}
	
	public static String Language() {
		return m_strLanguage;
	}
	
    /**
     * The device id is read once and cached; a null or empty result becomes "" and is retried on
     * the next call.
     */
    public static String IMEI() {
    	if(m_strOSIMEI==null||m_strOSIMEI.length()==0)  {
	    	TelephonyManager telephony = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
	    	m_strOSIMEI = telephony.getDeviceId();	    	
	    	if(m_strOSIMEI==null||m_strOSIMEI.length()==0) {
	    		m_strOSIMEI = "";
	    	}
    	}
    	return m_strOSIMEI;
    }
    
    public static String AvailMemory() {
    	ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();  
        am.getMemoryInfo(mem);
        // Converts bytes to whole megabytes, e.g. 1610612736 / 1024 / 1024 = 1536.
        return String.valueOf(mem.availMem/1024/1024);
    }
        
	/**
	 * Replaces m_List with exactly the three arguments, so PostInfo's size check passes.
	 */
	public static String Post(String info1, String info2, String info3) {
		Clear();
		Push(info1);
		Push(info2);
		Push(info3);

		return PostInfo();
	}
	
	/**
	 * Expects m_List to hold exactly three entries: a string, a "true"/"false" flag and another
	 * string; with any other count no thread starts, yet "true" is still returned.
	 */
	public static String PostInfo() {
		
		if(m_List.size()==3) {
			AndroidUpdatePostThread thread = new AndroidUpdatePostThread(m_List.get(0), m_List.get(1).equals("true"), m_List.get(2));
				
			ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
	    	ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();  
	        am.getMemoryInfo(mem);
	        
	        int nTotalMemory = 0;
	        try (FileReader localFileReader = new FileReader("/proc/meminfo")) {
		        BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
		        // The first /proc/meminfo line is MemTotal in kB; token 1 after splitting on
		        // whitespace, divided by 1024, gives MB, e.g. 3901232 kB → 3809. Any failure
		        // leaves 0.
		        nTotalMemory = Integer.parseInt(localBufferedReader.readLine().split("\\s+")[1]) / 1024;
	        } catch(Exception e) {}        
	        // Sent as "available/total" in MB, e.g. "1536/3809".
	        String strMem = String.valueOf(mem.availMem/1024/1024) + "/" + String.valueOf(nTotalMemory);
	        
			thread.AddString("memory", strMem);
			thread.AddString("imei", IMEI());
			thread.start();
		}
		
		return "true";
	}
	
	public static String OSID() {
	    return m_strOSID;
	}

	public static String Clear() {
		m_List.clear();
		return "true";
	}
	
	public static String Push(String str) {
		m_List.add(str);
		return "true";
	}
	
	/**
	 * Also empties m_List, so any buffered entries are dropped before new player data is pushed.
	 */
	public static String ClearPlayerData() {
		m_userId = null;
		m_username = null;
		m_roleLvl = null;
		m_serverId = null;
		m_serverName = null;
		
		m_List.clear();
		
		Log.i("PushPlayerData1","Clear Player data");
		
		return "true";
	}
	
	public static String PushPlayerData(String PlayerData) {
		
		m_List.add(PlayerData);
		
		Log.i("PushPlayerData",PlayerData);
		
		return "true";
	}
	
	/**
	 * Needs at least five entries in m_List in the order user id, name, role level, server id,
	 * server name; fewer throws IndexOutOfBoundsException. Also throws if Init has not yet created
	 * m_sdk.
	 */
	public static String SubmitPlayerData() {
		
		Log.i("SubmitPlayerData","PlayerData");
		
		m_userId = m_List.get(0);		
		m_username = m_List.get(1);
		m_roleLvl = m_List.get(2);
		m_serverId = m_List.get(3);
		m_serverName = m_List.get(4);
		
		if(m_serverId!=null){
			m_sdk.uploadLoginInfo("3",m_serverId,m_userId);
		}
		
		
		return "true";
	}
	
	/**
	 * Schedules the app's launch intent about 100 ms ahead with AlarmManager, then kills the
	 * process so the alarm restarts it; the return is never reached.
	 */
	public static String ExitAndRestart() {
		Intent i = UnityPlayer.currentActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(UnityPlayer.currentActivity.getBaseContext().getPackageName());  
        PendingIntent  pending  =  PendingIntent.getActivity(UnityPlayer.currentActivity, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);  
        AlarmManager mgr = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);                        
        mgr.set(AlarmManager.RTC,  System.currentTimeMillis() + 100,  pending);  
		System.exit(0);
		return "true";
	}
	
	/**
	 * Registers the package-install receiver before initSdk; onCreate follows immediately because
	 * initAsync only starts initialisation, and its result arrives later on loginHandler.
	 */
	public static String Init() {
		IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		filter.addDataScheme("package");
		UnityPlayer.currentActivity.registerReceiver(mPackageInstallationListener, filter);
		initSdk();
		m_sdk.onCreate();
		
		UMGameAgent.setDebugMode(true);
		UMGameAgent.init(UnityPlayer.currentActivity);
		
		return "true";
	}
	
	/**
	 * Reuses the SDK instance on repeat calls, such as from Login, but starts initialisation again
	 * each time.
	 */
	static void initSdk() {
		if (m_sdk == null) {
			m_sdk = MyplaySdk.getInstance();	
		}
		m_sdk.initAsync(UnityPlayer.currentActivity, m_privateKey, loginHandler, paymentHandler);
	}
	
	static void getGidComplete(JSONObject result) {
		String returnCode = result.optString("RETURN_CODE");
		if("-100".equals(returnCode)) {
	        String gid = LoginInfo.getPgid();
	        String token = LoginInfo.getLoginToken();
			// Built by string concatenation, so the imei, token and gid values are inserted as
			// they are.
			String strLoginResult = "{\"event\":\"createUser\",\"sp\":false,\"imei\":\"" + IMEI() + "\",\"device\":1,\"channelId\":6021,\"dataJson\":{\"token\":\"" + token + "\",\"gid\":\"" + gid + "\"}}";
			UnityPlayer.UnitySendMessage("Main Camera","OnPlatformMessage",strLoginResult);
	        Log.i("LoginJson","createUser gid = " + gid);
		} else {
			String returnMsg = result.optString("RETURN_MSG");
			m_sdk.showAlert(UnityPlayer.currentActivity, returnMsg);
		}
	}
	
	/**
	 * Finishes every tracked activity and the main one before exiting the process; the return is
	 * never reached.
	 */
	public static String ExitGame() {
		for(Activity activity: m_listActivity){
			activity.finish();
		}
		m_listActivity.clear();
		if(m_mainActivity != null)
			m_mainActivity.finish();
		
		System.exit(0);
		
		return "true";
	}
	
	public static String CustomService() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() { 		    
             @Override 
             public void run() { 
            	 try {
            		 m_sdk.showHelpPage(m_serverId, m_userId);
            	} catch (Exception ex) {
            		Log.i("showHelpPage","SdkInit showHelpPage Error");
            	}
             } 
        });
		
		return "true";
	}
	
	/**
	 * Before a successful init this only retries initialisation and shows no UI; the user must
	 * call again once loginHandler has recorded success.
	 */
	public static String Login() {
		Log.i("Login","SdkInit Begin Login");
		
		if (!m_sdkInitSucceed) {
			Log.i("Login","SdkInit Login2");
			initSdk();	
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {		    
				@Override 
				public void run() { 
					try {
						m_sdk.showMemberCenter();
					} catch (Exception ex) {
						Log.i("Login","SdkInit Show Login Error");
					}
				} 
			});	
		}		
		
		return "true";
	}
	
	/**
	 * The code is kept in a static field so the UI-thread runnable can read it.
	 */
	public static String InviteFriends(String strCode) {					
		m_userCode = strCode;		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() { 		    
             @Override 
             public void run() { 
            	try {
            		m_sdk.showCommunityPage(m_serverId, m_userId, m_userCode);
                } catch (Exception ex) {
                	Log.i("InviteFriends","SdkInit Show InviteFriends Error");
                }
             } 
        });
		
		return "true";
	}
	
	public static String showHelpPage() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() { 		    
             @Override 
             public void run() { 
            	 try {
            		 m_sdk.showHelpPage(m_serverId, m_userId);
            	} catch (Exception ex) {
            		Log.i("showHelpPage","SdkInit showHelpPage Error");
            	}
             } 
        });
		
		return "true";
	}
	
	public static String Logout() {
		return "true";
	}
	
	/**
	 * Reads only the first two m_List entries, as user id and name.
	 */
	public static String LoginData() {
		
		Log.i("LoginData","Push Login Data");
		
		m_userId = m_List.get(0);		
		m_username = m_List.get(1);
		
		return "true";
	}
	
	/**
	 * m_List entry 0 is the amount and is used for both cardamount and amount; m_userId is
	 * inserted unquoted as a number, e.g. user 123 and "60" give "UID":123 and "amount":60.
	 */
	public static String MakeOrder() {

		String strMoney = m_List.get(0);

		String result = "{\"OP\":[\"DKM_MKORDER\",\"DKM\"],\"CL\":{\"UID\":" + m_userId +",\"INFO\":\"\",\"OSID\":\"0\"}, \"DATA\":{\"payeename\":\"" + m_username + "\",\"payername\":\"" + m_username + "\",\"channel\":207,\"cardnum\":\"\",\"cardpwd\":\"\",\"cardamount\":" + strMoney + ",\"amount\":" + strMoney + "}}";
		
		Log.e("result:", result);
		
		return result;
	}
	
	/**
	 * Runs DoPay on the UI thread; the method returns "true" before payment starts.
	 */
	public static String Pay() {
		Log.i("Sdk Pay","begin Pay");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() { 		    
            @Override 
            public void run() { 
           	 try {
           		DoPay();
           	 } catch (Exception ex) {
           		Log.i("Login","SdkInit Show Login Error");
           	 }
            } 
       });			
		return "true";
	}
	
	/**
	 * Uses m_List entry 1 as the goods id together with the stored server and user ids; failures,
	 * including a list that is too short, are only logged.
	 */
	static void DoPay() {
    	for(int i=0;i < m_List.size();++i){
			Log.e("Sdk Pay list:" + i, m_List.get(i));    		
    	}
    	
    	try{
    		String strGoodsId = m_List.get(1);
    		Log.i("Sdk Pay Goodsid", strGoodsId+" ,serverid = "+m_serverId+", uerId = "+m_userId);
    		m_sdk.payFor(strGoodsId, m_serverId, m_userId);    		
    	}
    	catch (Exception e){
    		Log.e("Failure calling remote service", e.getMessage());
    	}
	}

	/**
	 * Retries DoPay when one specific package is installed, using whatever m_List then holds.
	 */
	static BroadcastReceiver mPackageInstallationListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getDataString(), "package:" + "com.alipay.android.app")) {
				DoPay();
			}
		}
	};
}
