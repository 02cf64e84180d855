/*
 * Shows the providers a user can add an account for and hands the choice to the matching
 * add-account flow. onCreate builds one arrow-styled preference per provider key, in an order that
 * depends on whether the device locale is Korean. A click either asks the platform AccountManager
 * to add a Google account or starts the authenticator screen for that key. A RESULT_OK from the
 * authenticator screen is passed back with its data and this activity finishes, while the home
 * button and back key report RESULT_CANCELED.
 */
package net.daum.android.solcalendar.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.account.authenticator.AuthenticatorActivity;
import net.daum.android.solcalendar.caldav.profile.CalDAVProfileFactory;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.mf.tiara.TiaraPreferenceBaseActivity;

public class PreferenceAddAccountSelectorActivity extends TiaraPreferenceBaseActivity implements Preference.OnPreferenceClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature has to be requested before super.onCreate, and its layout can
        // only be set with setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.preference_account_custom_titlebar_basic);
        // Loads an empty preference XML so a preference screen exists for the loop below to add
        // entries to.
        addPreferencesFromResource(R.xml.preference_empty);

        ArrayList<String> aList = new ArrayList<String>();
        // Both branches hold the same six keys; only Daum's position changes, second for a Korean
        // locale and fifth otherwise.
        if(DeviceUtils.isKoreaLocale(getBaseContext())) {
            aList.add("Google");
            aList.add("Daum");
            aList.add("Yahoo");
            aList.add("Yahoo JAPAN");
            aList.add("iCloud");
            aList.add("User Custom");
        } else {
            aList.add("Google");
            aList.add("Yahoo");
            aList.add("Yahoo JAPAN");
            aList.add("iCloud");
            aList.add("Daum");
            aList.add("User Custom");
        }

        for(String key : aList) {
            ViewResolvedPreference preference = new ViewResolvedPreference(this);
            preference.setLayoutResource(R.layout.preference_layout_arrow);
            preference.setWidgetLayoutResource(R.layout.preference_widget_arrow);
            // The key is the provider name, which onPreferenceClick later uses to pick the flow
            // and to pass to the authenticator.
            preference.setKey(key);
            // Google is titled with the key itself, while every other key takes its label from its
            // CalDAV profile.
            if ("Google".equals(key)) {
                preference.setTitle(key);
            } else {
                preference.setTitle(CalDAVProfileFactory.get(key).getProviderLabel());
            }
            preference.setOnPreferenceClickListener(this);
            getPreferenceScreen().addPreference(preference);
        }

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        ((TextView) findViewById(R.id.title)).setText(R.string.preference_calendar_newaccount_btn);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("Google".equals(preference.getKey())) {
            // Passing this activity lets the platform open its own add-account screen; no callback
            // or handler is given, so nothing here waits on the outcome.
            AccountManager.get(getApplicationContext()).addAccount("com.google", null, null, null, this, null, null);
        } else {
            // The request code is 1, but onActivityResult does not check it.
            startActivityForResult(AuthenticatorActivity.createIntentAsNewAccount(this, preference.getKey()), 1);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result leaves the selector open so the user can pick again.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
