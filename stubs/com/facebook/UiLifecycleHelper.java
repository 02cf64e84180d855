// Stand-in for the Facebook SDK's screen helper (not served by any registry): while the screen is
// resumed, its callback hears every Session state change. Sessions live in memory and this stand-in
// starts no sign-in or share screens, so there is nothing to save, restore or route back.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (callback != null) {
            Session.CALLBACKS.addIfAbsent(callback);
        }
    }

    public void onPause() {
        Session.CALLBACKS.remove(callback);
    }

    public void onDestroy() {
        Session.CALLBACKS.remove(callback);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
    }
}
