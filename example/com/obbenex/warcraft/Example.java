/*
 * Drives one whole game session the way Unity would: init, login through the member page's
 * callback, player data, two payments and a form post, each step waiting on a condition before the
 * next one starts. The Host helpers give the config, the launched MainActivity and what the server
 * received. Shared static state in AndroidClass carries each step's data on to the next.
 */
package com.obbenex.warcraft;

import static com.obbenex.warcraft.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBilling;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/*
 * The example: does Unity's part. The myplay server stand-in runs on this machine, MainActivity is
 * created under Robolectric, and AndroidClass is called as the game calls it; what comes back is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Counts the messages the payment handler has seen, so each wait can tell the first payment's
	 * result from the second's.
	 */
	int results;

	@Test
	public void play() throws Exception {
		String host = config().getProperty("host");
		MainActivity main = launch();
		System.out.println("myplay server stand-in on " + host);
		// AndroidClass hands payment results to this handler on the main looper; what 4 means
		// success and anything else failure, as GooglePayment reports.
		AndroidClass.paymentHandler = new Handler(Looper.getMainLooper(), m -> {
			System.out.println("payment result " + m.what + (m.what == 4 ? " (success): " : " (failure): ") + m.obj);
			results++;
			return true;
		});

		// Login runs before init has succeeded; AndroidClassTest shows this sends a second init
		// call and shows no page. The second Login, after success, opens the member center.
		AndroidClass.Init();
		AndroidClass.Login();
		waitUntil(() -> AndroidClass.m_sdkInitSucceed);
		System.out.println("Init succeeded");
		AndroidClass.Login();
		System.out.println("page shown: " + pageUrl());
		// The page's login callback carries gid, password and flag; the gid check that follows
		// ends in a createUser message to Unity.
		pageCalls("loginResultNew", "10001", "secret", "1");
		waitUntil(() -> !UnityPlayer.messages.isEmpty());

		AndroidClass.Clear();
		// The five entries go in order: role id 123 and server id "1" are the ones the login
		// upload sends as roleId and serverId.
		for (String data : new String[] {"123", "Arthas", "10", "1", "Server 1"}) {
			AndroidClass.PushPlayerData(data);
		}
		AndroidClass.SubmitPlayerData();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		System.out.println("assistive touch menu shown");

		// Clear empties the list first, so the amount lands at index 0 and the product id at index
		// 1.
		AndroidClass.Clear();
		AndroidClass.Push("60");
		AndroidClass.Push("P60");
		AndroidClass.Pay();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog payments = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		System.out.println("payment dialog for P60: " + items(payments) + "; picking MATCH");
		// Index 1 of the dialog's list is MATCH, in the server's order shown in AndroidClassTest.
		payments.clickOnItem(1);
		waitUntil(() -> results == 1);

		// Only the product id changes; the amount "60" stays at index 0. P150 goes straight to
		// Google Play's screen, with no dialog.
		AndroidClass.m_List.set(1, "P150");
		AndroidClass.Pay();
		waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent buy = shadowOf(main).getNextStartedActivityForResult().intent;
		System.out.println("Google Play purchase screen started for P150");
		// The result passes through MainActivity.onActivityResult to AndroidClass.ActivityResult,
		// and then to the Google payment, which tells the handler.
		shadowOf(main).receiveResult(buy, MainActivity.RESULT_OK, InAppBilling.answer(buy));
		waitUntil(() -> results == 2);

		// The flag "true" makes the pairs go as a POST form body, not as a GET query.
		AndroidClass.Post(host + "/post", "true", "level=10");
		waitUntil(() -> received("POST /post") == 1);
		System.out.println("the server received:");
		server().received.forEach(r -> System.out.println("  " + r));
	}
}
