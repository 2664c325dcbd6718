/*
 * Wraps a WebView in a full-screen dialog that loads the given url when the dialog starts and
 * destroys the WebView when it stops. The constructor builds the WebView and a vertical layout,
 * which onCreate sets as the content; enableCloseButton can append an OK button under the page.
 * The default WebViewClient hands non-http links to other apps through intents and decides how SSL
 * errors are handled. setWebViewClient and addJavascriptInterface let callers replace that client
 * or expose an object to page scripts.
 */
package com.solnonia.myplaysdk.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solnonia.myplaysdk.app.MyplaySdk;

import java.net.URISyntaxException;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewDialog extends Dialog {

    private WebView webview;
    private LinearLayout layout;
    private Context context;
    private String title, url;

    public WebViewDialog(Context context, String title, String url) {
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        this.context = context;
        this.title = title;
        this.url = url;

        initWebView();
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Height 0 with weight 1 makes the WebView take all vertical space left over after any
        // close button added later.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1);
        layout.addView(webview, lp);
    }

    private void initWebView() {
        webview = new WebView(context);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                // The prefix check also matches https, so only other schemes such as intent: reach
                // this branch; returning false for http(s) lets the WebView load the page itself.
                if (!url.startsWith("http")) {
                    // url might also be google play store or others', find a
                    // suitable handler for it.
                    handled = true;
                    try {
                        Intent intent = Intent.parseUri(url, 0);
                        // The browsable category plus a cleared component and selector limit the
                        // launch to activities that accept browsable links for the intent's action
                        // and data, not a component named inside the url.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return handled;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                boolean isDebuggable = (context.getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                boolean isTestEnv = isDebuggable && error.getUrl().startsWith("https://uat");
                if (isTestEnv) {
                    // We surf in an untrusted web during test stage. Accept all ssl errors.
                    handler.proceed();
                } else {
                    handler.cancel();
                    MyplaySdk.getInstance().showAlert(context, error.toString());
                }
            }
        });
        WebSettings webSettings = webview.getSettings();

        // Add zoom support.
        webSettings.setBuiltInZoomControls(true);
        // Enable JavaScript, note the security issues
        webSettings.setJavaScriptEnabled(true);
        // Enable persistent local storage.
        webSettings.setDomStorageEnabled(true);
    }

    /**
     * The object appears to page scripts under the name AndroidFunction once the next page loads,
     * so call this before the dialog starts.
     */
    public void addJavascriptInterface(Object object) {
        // For this marco to work, the callee must be annotated with JavascriptInterface.
        webview.addJavascriptInterface(object, "AndroidFunction");
    }

    /**
     * Replaces the client set in initWebView, so its intent routing and SSL handling stop
     * applying.
     */
    public void setWebViewClient(WebViewClient webViewClient) {
        webview.setWebViewClient(webViewClient);
    }

    public WebView getWebView() {
        return webview;
    }

    /**
     * Each call appends another OK button below the page; pressing one dismisses the dialog.
     */
    public void enableCloseButton() {
        Button close = new Button(context);
        close.setText("OK");
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(close, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // let touches outside the dialog reach the windows behind it
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // keep the status bar visible
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        webview.loadUrl(url);
    }

    @Override
    protected void onStop() {
        webview.destroy();
        super.onStop();
    }
}
