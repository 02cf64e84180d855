package net.daum.android.solcalendar;

import android.app.Activity;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.DefaultPopupActionBar;

/**
 * The bar of ComponentActivity under its pages' own bars: a title and an up button that closes
 * the screen.
 */
class ActionBarCallback extends DefaultPopupActionBar implements ActionBar.OnActionBarEventListener {
    private final ComponentActivity callback;

    ActionBarCallback(Activity activity, ComponentActivity callback) {
        super(activity);
        this.callback = callback;
        setOnActionBarEventListener(this);
    }

    @Override
    public void onAction(int actionType, Object... objects) {
        if (actionType == ActionBar.ACTION_DONE) {
            callback.finish();
        }
    }
}
