/*
 * Gives App the first decision on every URL. When App returns true the load is cancelled;
 * otherwise WebViewClient's default handling applies.
 */
package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class P4PWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (App.get().webViewShouldOverrideUrlLoading(view, url)) {
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

}
