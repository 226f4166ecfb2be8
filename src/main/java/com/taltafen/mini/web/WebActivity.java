/*
 * Builds the page URL from StorageConfig.baseUrl and the intent extra, and sets the token cookie
 * for that URL. It then shows the page in a WebView that fills the activity, with JavaScript on.
 */
package com.taltafen.mini.web;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltafen.mini.R;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.prefs.SmartPrefs;

/**
 * A page of the server: the storage module when "action_storge" is 1, otherwise the upgrade and
 * renewal page. The login token goes with it as a cookie.
 */
public class WebActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = StorageConfig.baseUrl
                + (getIntent().getIntExtra("action_storge", 0) == 1 ? "/storage/" : "/upgrade/");
        // The cookie is set before loadUrl so that the first request already carries the token,
        // which is read from the http_cookie_token_value preference.
        CookieManager.getInstance().setCookie(url,
                "token=" + SmartPrefs.getString2(this, "http_cookie_token_value", ""));

        webView = new WebView(this);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the activity only from the first
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }
}
