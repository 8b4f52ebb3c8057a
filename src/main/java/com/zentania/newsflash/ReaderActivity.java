/*
 * Builds its only view in code, a WebView that fills the whole screen, and points it at the
 * address carried by the intent that launched the activity.
 */
package com.zentania.newsflash;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The internal reader: loads the "url" extra.
 */
public class ReaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
