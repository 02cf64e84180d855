/*
 * Notification settings screen that stores its values in the shared preferences file
 * "net.daum.android.solcalendar.preference" and keeps four summaries showing each preference's
 * current entry. configurePreference loads preference_alert, finds the two default-alarm
 * preferences, the vibration preference and the ringtone preference by key, sets their first
 * summary, and registers this activity as their change listener. onPreferenceChange writes the new
 * value into the matching preference, refreshes its summary and accepts the change.
 */
package net.daum.android.solcalendar.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.mf.tiara.TiaraPreferenceBaseActivity;

public class PreferenceNotificationActivity extends TiaraPreferenceBaseActivity implements Preference.OnPreferenceChangeListener {
    private CustomListDialogPreference mNotAllDay;
    private CustomListDialogPreference mAllDay;
    private CustomListDialogPreference mVibration;
    private CustomRingtonePreference mNotiSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting the custom title must come before super.onCreate, and setting its layout must
        // come after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.preference_top_noti_detail_titlebar);
        configurePreference();
    }

    private void configurePreference() {
        // The file name has to be set before addPreferencesFromResource so the preferences read
        // and write that file and not the default one.
        getPreferenceManager().setSharedPreferencesName("net.daum.android.solcalendar.preference");
        addPreferencesFromResource(R.xml.preference_alert);
        // The back button lives in the custom title layout and routes to the normal back handling.
        ImageButton backBtn = (ImageButton) findViewById(R.id.home);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The casts rely on preference_alert declaring these keys with these custom preference
        // types.
        mNotAllDay = (CustomListDialogPreference) getPreferenceScreen().findPreference("preference_default_alarm_not_allday");
        mNotAllDay.setSummary(mNotAllDay.getEntry());
        mNotAllDay.setOnPreferenceChangeListener(this);

        mAllDay = (CustomListDialogPreference) getPreferenceScreen().findPreference("preference_default_alarm_allday");
        mAllDay.setSummary(mAllDay.getEntry());
        mAllDay.setOnPreferenceChangeListener(this);

        mVibration = (CustomListDialogPreference) getPreferenceScreen().findPreference("preference_vibration");
        mVibration.setSummary(mVibration.getEntry());
        DebugUtils.d("configurePreference", mVibration.getEntry());
        mVibration.setOnPreferenceChangeListener(this);

        mNotiSound = (CustomRingtonePreference) getPreferenceScreen().findPreference("preference_notification_sound");
        mNotiSound.setSummary(mNotiSound.getEntry());
        mNotiSound.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // setValue runs before the summary update so that getEntry returns the label of the newly
        // chosen value instead of the old one.
        if (key.equals("preference_vibration")) {
            String value = (String) newValue;
            mVibration.setValue(value);
            mVibration.setSummary(mVibration.getEntry());
        } else if (key.equals("preference_notification_sound")) {
            String value = (String) newValue;
            mNotiSound.setValue(value);
            mNotiSound.setSummary(mNotiSound.getEntry());
        } else if (key.equals("preference_default_alarm_not_allday")) {
            String value = (String) newValue;
            mNotAllDay.setValue(value);
            mNotAllDay.setSummary(mNotAllDay.getEntry());
        } else if (key.equals("preference_default_alarm_allday")) {
            String value = (String) newValue;
            mAllDay.setValue(value);
            mAllDay.setSummary(mAllDay.getEntry());
        }
        // Returning true accepts every change, including keys not handled above, which keep their
        // summary unchanged.
        return true;
    }
}
