package com.obbenex.warcraft;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/*
 * Shows the URL that AndroidClass.OpenURL left in m_needOpenUrl; kept in m_listActivity so that
 * ExitGame finishes it.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(AndroidClass.m_needOpenUrl);
		AndroidClass.m_listActivity.add(this);
	}
}
