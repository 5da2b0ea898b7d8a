package com.pellatia.webclient;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewController extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        /**
         * Load the given URL in
         * the existing WebView
         */
        view.loadUrl(url);
        return false;
    }

}
