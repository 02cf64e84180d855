/*
 * Keeps http and https navigation inside the notice WebView and hands every other scheme, or a URL
 * with none, to the system as an ACTION_VIEW intent.
 */
package net.daum.android.solcalendar.updatelayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.daum.android.solcalendar.util.Logger;

/**
 * Web pages open inside the notice; any other link (the store, another app) opens by intent.
 */
class UpdateWebViewClient extends WebViewClient {
    private final Activity activity;

    UpdateWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            // Returning false lets the WebView load the page itself.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Logger.error("no app for " + url, e);
        }
        // Returning true even when no app could take the link stops the WebView from loading a
        // scheme it cannot show; the failure is only logged.
        return true;
    }
}
