package com.obbenex.warcraft;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/*
 * The launcher activity: Unity's activity, made known to AndroidClass, which finishes it on
 * ExitGame and hands activity results on to the SDK.
 */
public class MainActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidClass.m_mainActivity = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AndroidClass.ActivityResult(requestCode, resultCode, data);
	}
}
