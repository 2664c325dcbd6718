/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not here): the current activity, and
 * UnitySendMessage, which records and prints what the Java side sends to the game.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + ": " + message;
		messages.add(line);
		System.out.println("UnitySendMessage " + line);
	}
}
