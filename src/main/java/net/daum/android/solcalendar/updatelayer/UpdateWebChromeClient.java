/*
 * Copies each title the notice page reports into the activity's title, so the screen's title
 * follows whatever page is loaded.
 */
package net.daum.android.solcalendar.updatelayer;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The notice screen takes the page's title.
 */
class UpdateWebChromeClient extends WebChromeClient {
    private final Activity activity;

    UpdateWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        activity.setTitle(title);
    }
}
