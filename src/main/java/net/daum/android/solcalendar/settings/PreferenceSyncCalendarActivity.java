/*
 * Sync settings screen for the past and future sync range and a server-wins option. Each change is
 * copied into the user data of every account of type "net.daum.android.solcalendar", and range
 * choices are also reported as tracking events. The account array is read once in onCreate before
 * the preferences are wired, so accounts added later are not updated until the activity is created
 * again. onPreferenceChange branches on the preference key, updates the accounts, refreshes the
 * summary of the range lists and accepts the change.
 */
package net.daum.android.solcalendar.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;
import net.daum.mf.tiara.TiaraPreferenceBaseActivity;

public class PreferenceSyncCalendarActivity extends TiaraPreferenceBaseActivity implements Preference.OnPreferenceChangeListener {
    protected static final String TAG = "PreferenceSyncCalendarActivity";

    private AccountManager mAccountManager = null;
    private Account[] mAccounts = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting the custom title must come before super.onCreate; its layout is applied after
        // the preferences are loaded.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        mAccountManager = AccountManager.get(getBaseContext());
        // Takes a snapshot of the accounts that the setter loops below iterate over.
        mAccounts = mAccountManager.getAccountsByType("net.daum.android.solcalendar");
        configurePreference();
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.preference_custom_titlebar_prevbtn);
        ((TextView) findViewById(R.id.title)).setText(R.string.preference_sync_range);
        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking is set up again on each resume, before any event is sent from
        // onPreferenceChange.
        TiaraManager.getInstance().initializeEventTrack(this, "SolCalendar");
    }

    private void configurePreference() {
        // Setting the file name before loading the XML keeps these values in the app's named
        // preferences file.
        getPreferenceManager().setSharedPreferencesName("net.daum.android.solcalendar.preference");
        addPreferencesFromResource(R.xml.preference_sync_calendar);

        PreferenceManager preferenceManager = getPreferenceManager();
        CustomListDialogPreference pastPref = (CustomListDialogPreference) preferenceManager.findPreference("preference_sync_range_past");
        pastPref.setOnPreferenceChangeListener(this);
        pastPref.setSummary(pastPref.getEntry());

        CustomListDialogPreference futurePref = (CustomListDialogPreference) preferenceManager.findPreference("preference_sync_range_future");
        futurePref.setOnPreferenceChangeListener(this);
        futurePref.setSummary(futurePref.getEntry());

        // The server-wins preference gets a listener only, with no summary.
        preferenceManager.findPreference("preference_sync_serverwins").setOnPreferenceChangeListener(this);
    }

    public static void setDefaultValues(Context context) {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if ("preference_sync_range_past".equals(key)) {
            String selectedValue = (String) newValue;
            // The event label joins a fixed prefix with the chosen value; for a value "3" it would
            // be "past_events 3".
            String depth = "past_events " + selectedValue;
            if(!TextUtils.isEmpty(depth)) {
                // Arguments are the service name, the section "setting", the action "sync_range",
                // the label, this page's id, and the raw position of the last click.
                TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder(
                        "SolCalendar",
                        "setting",
                        "sync_range",
                        depth,
                        getPageUniqueId(),
                        null,
                        getClickRawPosX(),
                        getClickRawPosY()
                );
                TiaraManager.getInstance().trackEvent(builder);
            }
            // Every account gets the value as text before the summary changes.
            setRangePastAll(String.valueOf(newValue));
            CustomListDialogPreference listPref = (CustomListDialogPreference) preference;
            // The summary is looked up from newValue because the preference still holds the old
            // value while this listener runs; it is stored only after true is returned.
            listPref.setSummary(PreferenceUtils.getEntryFromEntryValue(newValue, listPref.getEntries(), listPref.getEntryValues()));
        } else if ("preference_sync_range_future".equals(key)) {
            String selectedValue = (String) newValue;
            // Uses the same label format as the past range, with the prefix "future_events".
            String depth = "future_events " + selectedValue;
            if(!TextUtils.isEmpty(depth)) {
                TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder(
                        "SolCalendar",
                        "setting",
                        "sync_range",
                        depth,
                        getPageUniqueId(),
                        null,
                        getClickRawPosX(),
                        getClickRawPosY()
                );
                TiaraManager.getInstance().trackEvent(builder);
            }
            setRangeFutureAll(String.valueOf(newValue));
            CustomListDialogPreference listPref = (CustomListDialogPreference) preference;
            listPref.setSummary(PreferenceUtils.getEntryFromEntryValue(newValue, listPref.getEntries(), listPref.getEntryValues()));
        } else if ("preference_sync_serverwins".equals(key)) {
            // The new value is stored as its String.valueOf text; for example, a Boolean true
            // would become "true".
            setSyncServerWinsAll(String.valueOf(newValue));
        }
        return true;
    }

    private void setRangePastAll(String value) {
        Log.d(TAG, "set range past " + value);
        // With no accounts of this type the loop does nothing, and only the preference file keeps
        // the value.
        for (Account account : mAccounts) {
            mAccountManager.setUserData(account, "USERDATA_SYNC_RANGE_PAST", value);
        }
    }

    private void setRangeFutureAll(String value) {
        Log.d(TAG, "set range future " + value);
        // Writes to the user data key "USERDATA_SYNC_RANGE_FUTURE" on each account in the
        // snapshot.
        for (Account account : mAccounts) {
            mAccountManager.setUserData(account, "USERDATA_SYNC_RANGE_FUTURE", value);
        }
    }

    private void setSyncServerWinsAll(String value) {
        Log.d(TAG, "set server wins " + value);
        // Writes to the user data key "SYNC_SERVER_WINS" on each account in the snapshot.
        for (Account account : mAccounts) {
            mAccountManager.setUserData(account, "SYNC_SERVER_WINS", value);
        }
    }
}
