/*
 * Drives the app's settings screen. It binds the preferences declared in one XML resource to a
 * named shared-preferences file and wires click and change listeners onto them. It reacts by
 * updating summaries, enabling or disabling dependent options, storing the time zone, recording
 * usage events with TiaraManager and opening other screens. Clicks pass a 500 ms debounce before
 * onPreferenceClick routes them by key. Import goes from a file picker to onActivityResult, then a
 * calendar chooser, then IcsFileImportAsyncTask; export goes from a calendar chooser to
 * IcsFileExportAsyncTask, then to a message or a share intent. A flag set between onResume and
 * onStop decides whether a change broadcast is sent on stop.
 */
package net.daum.android.solcalendar.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.daum.android.solcalendar.AppInfoActivity;
import net.daum.android.solcalendar.FileExplorerActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.TimeZoneAdapter;
import net.daum.android.solcalendar.file.BaseFileAsyncTask;
import net.daum.android.solcalendar.file.FileAsyncTaskParam;
import net.daum.android.solcalendar.file.FileItem;
import net.daum.android.solcalendar.file.IcsFileExportAsyncTask;
import net.daum.android.solcalendar.file.IcsFileImportAsyncTask;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.util.ActivityUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.CalendarSelectListDialog;
import net.daum.android.solcalendar.view.widget.CalendarSelectListDialogForExport;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;
import net.daum.mf.tiara.TiaraPreferenceBaseActivity;

/**
 * The activity is its own listener for shared-preference changes, preference value changes and
 * preference clicks, so each handler below dispatches on the preference key.
 */
public class SettingPreferenceActivity extends TiaraPreferenceBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private static final String TAG = "SettingPreferenceActivity";

    /**
     * Preference handles are bound by key in configurePreference, and the listeners below read and
     * toggle them.
     */
    private CheckBoxPreference mShowWeek;
    private CustomListDialogPreference mAppTimeZone;
    private CustomListDialogPreference mFirstDayOfWeek;
    private Preference mCalendarToDisplay;
    private CustomListDialogPreference mLocale;
    private CheckBoxPreference mNotificationBlocked;
    private CheckBoxPreference mPopupNoti;
    private Preference mNotiDetail;
    private Preference mSyncAccount;
    private CheckBoxPreference mAgreeCollectLocation;
    private CheckBoxPreference mWeatherEnable;
    private TogglePreference mWeatherUnit;

    /**
     * Filled in onCreate with the accounts of the app's own account type.
     */
    private AccountManager mAccountManager = null;
    private Account[] mAccounts = null;

    /**
     * Reset in onResume and set by onSharedPreferenceChanged; onStop reads it to decide whether to
     * broadcast.
     */
    private boolean mPreferenceChanged = false;


    /**
     * Static, so all instances share it and each configurePreference call overwrites it. Index 0
     * holds the time zone values and index 1 their display labels, which feed setEntryValues and
     * setEntries.
     */
    private static CharSequence[][] mTimezones;

    /**
     * Builds an explicit intent for this activity, so the class set on it, not the ACTION_VIEW
     * action, decides which component opens.
     */
    public static Intent newLaunchIntent(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(ctx, SettingPreferenceActivity.class);
        return intent;
    }

    /**
     * Looks up the home button by id, so it needs the custom title bar that onCreate installs
     * first. Each findPreference result is cast and dereferenced without a check, so every key
     * used here must exist in preference_top.
     */
    private void configurePreference() {
        // The file name must be set before the XML is inflated, so the preferences read and write
        // that file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("net.daum.android.solcalendar.preference");
        addPreferencesFromResource(R.xml.preference_top);

        // The home button lives in the custom title layout set in onCreate, and pressing it
        // behaves like the back key.
        ImageButton homeButton = (ImageButton) findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mShowWeek = (CheckBoxPreference) getPreferenceScreen().findPreference("preferences_show_number_of_week_enabled");
        mShowWeek.setOnPreferenceClickListener(this);

        mAppTimeZone = (CustomListDialogPreference) getPreferenceScreen().findPreference("preferences_app_tmz");
        mAppTimeZone.setOnPreferenceChangeListener(this);
        mAppTimeZone.setOnPreferenceClickListener(this);

        mFirstDayOfWeek = (CustomListDialogPreference) getPreferenceScreen().findPreference("preferences_first_day_of_week");
        mFirstDayOfWeek.setOnPreferenceClickListener(this);
        mFirstDayOfWeek.setOnPreferenceChangeListener(this);

        mCalendarToDisplay = (Preference) getPreferenceScreen().findPreference("preferences_calendar_to_display");
        mCalendarToDisplay.setOnPreferenceClickListener(this);

        initLocales();

        mNotificationBlocked = (CheckBoxPreference) getPreferenceScreen().findPreference("preference_notification_blocked");
        mNotificationBlocked.setOnPreferenceChangeListener(this);
        mNotificationBlocked.setOnPreferenceClickListener(this);
        
        mPopupNoti = (CheckBoxPreference) getPreferenceScreen().findPreference("preference_popup_notification");
        mPopupNoti.setOnPreferenceClickListener(this);

        mNotiDetail = (Preference) getPreferenceScreen().findPreference("preference_notification_detail");
        mNotiDetail.setOnPreferenceClickListener(this);

        // Popup notifications can only be toggled while notifications are not blocked;
        // onPreferenceChange applies the same rule again when the blocking checkbox changes.
        if(mNotificationBlocked.isChecked()) {
            mPopupNoti.setEnabled(false);
        } else {
            mPopupNoti.setEnabled(true);
        }

        mSyncAccount = (Preference) getPreferenceScreen().findPreference("preference_sync_account");
        mSyncAccount.setOnPreferenceClickListener(this);

        Preference addAccount = (Preference) getPreferenceScreen().findPreference("preference_add_account");
        addAccount.setOnPreferenceClickListener(this);

        Preference addHolidayCalendar = (Preference) getPreferenceScreen().findPreference("preference_add_holiday_calendar");
        addHolidayCalendar.setOnPreferenceClickListener(this);

        final Time t = new Time(TimeUtils.getTimeZone(this));
        t.toMillis(true);

        // The adapter gets the current instant in the app's time zone through setTimeToApply
        // before getAllTimezones builds the value and label arrays.
        final Calendar cal = TimeUtils.getTimeWithTimezone(this, System.currentTimeMillis());
        TimeZoneAdapter adapter = new TimeZoneAdapter(this);
        adapter.setTimeToApply(cal.getTimeInMillis());
        mTimezones = adapter.getAllTimezones();

        String defaultValue = TimeUtils.getTimeZone(this);

        mAppTimeZone.setDefaultValue(defaultValue);
        mAppTimeZone.setEntryValues(mTimezones[0]);
        mAppTimeZone.setEntries(mTimezones[1]);
        mAppTimeZone.setAdapter(adapter);

        // The entry is read only after the value and label arrays are set, so the summary can be
        // resolved against them.
        final CharSequence timeZoneName = mAppTimeZone.getEntry();
        mAppTimeZone.setSummary(timeZoneName);

        mFirstDayOfWeek.setSummary(mFirstDayOfWeek.getEntry());
        mFirstDayOfWeek.setOnPreferenceChangeListener(this);

        mAgreeCollectLocation = (CheckBoxPreference) getPreferenceScreen().findPreference("preference_collect_location");
        mAgreeCollectLocation.setOnPreferenceChangeListener(this);
        mWeatherEnable = (CheckBoxPreference) getPreferenceScreen().findPreference("preference_weather_enabled");
        mWeatherEnable.setOnPreferenceChangeListener(this);
        mWeatherEnable.setOnPreferenceClickListener(this);
        mWeatherUnit = (TogglePreference) getPreferenceScreen().findPreference("preferences_weather_unit");
        // The toggle is seeded from the value PreferenceUtils reports, not left to its own stored
        // state.
        mWeatherUnit.setValue(PreferenceUtils.getWeatherDisplayType(getBaseContext()));
        mWeatherUnit.setOnPreferenceChangeListener(this);
        mWeatherUnit.setOnPreferenceClickListener(this);

        // Both weather options depend on the location-collection consent checkbox;
        // onPreferenceChange applies the same rule again when that checkbox changes.
        if(mAgreeCollectLocation.isChecked()) {
            mWeatherEnable.setEnabled(true);
            mWeatherUnit.setEnabled(true);
        } else {
            mWeatherEnable.setEnabled(false);
            mWeatherUnit.setEnabled(false);
        }

        // App info
        Preference appInfo = (Preference) getPreferenceScreen().findPreference("preferences_app_info");
        appInfo.setOnPreferenceClickListener(this);

        // Google plus community for solcalendar
        Preference googleCommunity = (Preference) getPreferenceScreen().findPreference("preferences_app_comms");
        googleCommunity.setOnPreferenceClickListener(this);
        
        // Import and export are looked up inline and, like the rest, are routed by key in
        // onPreferenceClick.
        getPreferenceScreen().findPreference("calendar_import").setOnPreferenceClickListener(this);
        getPreferenceScreen().findPreference("calendar_export").setOnPreferenceClickListener(this);
    }

    // The locale preference is hidden from the display category
    private void initLocales() {
        mLocale = (CustomListDialogPreference) getPreferenceScreen().findPreference("preferences_locale");
        PreferenceGroup displayCategory = (PreferenceGroup) getPreferenceScreen().findPreference("preferences_display_category");
        // The field still holds the preference object after it is removed from the screen.
        displayCategory.removePreference(mLocale);
    }

    /**
     * Returns the locale in localeList that scores highest against standard. A strict greater-than
     * keeps the earliest of equal scores, and a score of 100 ends the scan early. For example,
     * with standard en_US and list [fr, en, en_US], fr scores 0, en 50 and en_US 100, so en_US
     * wins. An empty list, or one where every score is 0, falls back to Locale.ENGLISH.
     */
    private Locale getCompatibleLocale(List<Locale> localeList, Locale standard) {
        Locale compatLocale = null;
        int maxScore = 0;
        for (Locale l : localeList) {
            int score = getCompatibility(l, standard);
            if (score > maxScore) {
                compatLocale = l;
                maxScore = score;
            }
            if (maxScore >= 100) break;
        }
        if (compatLocale == null) {
            compatLocale = Locale.ENGLISH;
            DebugUtils.d(TAG, "there is no compatible locale. english would be used as a default.");
        } else {
            DebugUtils.d(TAG, "compatible locale : " + compatLocale);
        }
        return compatLocale;
    }

    /**
     * Scores l1 as a match for l2: 100 when language, country and variant all match; 75 when
     * language and country match and l1 has no variant; 50 when the language matches and l1 has no
     * country; otherwise 0. The test is one-sided, so en against en_US scores 50, but en_US
     * against en scores 0.
     */
    private int getCompatibility(Locale l1, Locale l2) {
        int score = 0;
        if (l1.getLanguage().equals(l2.getLanguage())) {
            if (l1.getCountry().equals(l2.getCountry())) {
                if (l1.getVariant().equals(l2.getVariant())) {
                    score = 100;
                } else if (TextUtils.isEmpty(l1.getVariant())) {
                    score = 75;
                }
            } else if (TextUtils.isEmpty(l1.getCountry())) {
                score = 50;
            }
        }
        return score;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set up, so this call comes
        // before super.onCreate; setFeatureInt then supplies the title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        mAccountManager = AccountManager.get(getBaseContext());
        mAccounts = mAccountManager.getAccountsByType("net.daum.android.solcalendar");

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.preference_top_titlebar);

        // Runs last because it needs the custom title bar's home button to exist.
        configurePreference();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent ends handling here, which also covers any picker that returns without
        // data.
        if(data == null) return;
        
        switch (requestCode) {
            case 999:
                // Import flow: only the first picked file is used, and nothing is imported until a
                // target calendar is chosen in the dialog below.
                if (resultCode == RESULT_OK) {
                    ArrayList<FileItem> list = data.getParcelableArrayListExtra("fileList");
                    if (list.size() > 0) {
                        final FileItem targetFile = list.get(0);
                        final IcsFileImportAsyncTask task = new IcsFileImportAsyncTask(this);
                        task.setProgressMessage(R.string.ics_import_pending).setOnExecuteListener(new BaseFileAsyncTask.OnExecuteListener() {
                            @Override
                            public void onPostExecute(int result, File resultFile) {
                                // A result of 1 counts as success; any other value shows the
                                // failure message.
                                int resId = (result == 1) ? R.string.ics_import_ok : R.string.ics_import_fail;
                                new CustomPopupDialogBuilder(SettingPreferenceActivity.this).setMessage(resId)
                                    .setPositiveButtonText(R.string.ok).create().show();
                            }
                        });

                        CalendarSelectListDialog dialog = CalendarSelectListDialog.getInstance(this);
                        dialog.setTitle(getString(R.string.preference_data_btn_label_load))
                            .setOnSelectListener(new CalendarSelectListDialog.OnSelectListener() {
                            @Override
                            public void onSelectComplete(CalendarModel selectedCalendar, Bundle... args) {
                                // A null selection leaves the task unexecuted, so no import
                                // happens.
                                if (selectedCalendar != null) task.execute(new FileAsyncTaskParam(targetFile, selectedCalendar.id,
                                    selectedCalendar.accountName, selectedCalendar.accountType));
                            }
                            
                            @Override
                            public void onCancel() {
                            }
                        });
                        dialog.show();
                    }
                }
                break;
            default:
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Each visible session starts with no recorded change. The listener is registered here and
        // removed in onStop, so only edits made in between set the flag.
        mPreferenceChanged = false;

        TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar",
                "setting", "home", getPageUniqueId(), null);
        TiaraManager.getInstance().trackEvent(builder);

        PreferenceUtils.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a change seen by the listener triggers the preference-changed broadcast, at most
        // once per stop.
        if (mPreferenceChanged) {
            Intent intent = new Intent();
            intent.setAction("net.daum.android.solcalendar.appwidget.preference.changed");
            sendBroadcast(intent);
        }
        PreferenceUtils.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key counts, and the result tells the caller that something changed.
        setResult(RESULT_OK);
        mPreferenceChanged = true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String preferenceKey = preference.getKey();
        // This check stands apart from the else-if chain below, so a time zone key also runs
        // through that chain without matching any branch.
        if (preferenceKey.equals("preferences_app_tmz")) {
            String tmz = (String) newValue;
            mAppTimeZone.setValue(tmz);
            mAppTimeZone.setSummary(mAppTimeZone.getEntry());
            // Normalizes any case variant, so DEFAULT_TMZ is passed on as default_tmz.
            if (tmz.equalsIgnoreCase("default_tmz")) {
                tmz = "default_tmz";
            }
            TimeUtils.setTimeZone(this, tmz);
        }

        if (preferenceKey.equals("preferences_first_day_of_week")) {
            String firstDayOfWeekIndex = (String) newValue;
            String action = null;
            // The values 1, 2 and 7 line up with java.util.Calendar's SUNDAY, MONDAY and SATURDAY,
            // and 0 is the default option. Any other value records no event but is still stored
            // below.
            if (firstDayOfWeekIndex.equals("0")) {
                action = "starting_week default";
            } else if (firstDayOfWeekIndex.equals("7")) {
                action = "starting_week saturday";
            } else if (firstDayOfWeekIndex.equals("1")) {
                action = "starting_week sunday";
            } else if (firstDayOfWeekIndex.equals("2")) {
                action = "starting_week monday";
            }

            if (!TextUtils.isEmpty(action)) {
                TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar",
                        "setting", "home", action, getPageUniqueId(), null,
                        getClickRawPosX(), getClickRawPosY());
                TiaraManager.getInstance().trackEvent(builder);
            }

            // Stores the value and refreshes the summary directly, so the summary is updated
            // immediately and does not wait on the framework's own save of the value.
            mFirstDayOfWeek.setValue(firstDayOfWeekIndex);
            mFirstDayOfWeek.setSummary(mFirstDayOfWeek.getEntry());
        } else if (preferenceKey.equals("preference_weather_enabled")) {
            boolean enableWeather = (Boolean) newValue;
            // Turning weather off clears the weather cache; turning it on leaves the cache
            // untouched.
            if (!enableWeather) {
                WeatherCache.getInstance().clear();
            }
            mWeatherEnable.setChecked(enableWeather);
        } else if(preferenceKey.equals("preference_notification_blocked")) {
            boolean notificationBlock = (Boolean) newValue;
            if(notificationBlock) {
                mPopupNoti.setEnabled(false);
            } else {
                mPopupNoti.setEnabled(true);
            }
        } else if(preferenceKey.equals("preference_collect_location")) {
            boolean collectLocation = (Boolean) newValue;
            if(collectLocation) {
                mWeatherEnable.setEnabled(true);
                mWeatherUnit.setEnabled(true);
            } else {
                mWeatherEnable.setEnabled(false);
                mWeatherUnit.setEnabled(false);
            }
        } else if(preferenceKey.equals("preferences_locale")) {
            String newLocale = (String) newValue;
            // update locale
            PreferenceUtils.updateLocale(getApplicationContext(), newLocale);
        }
        // Returning true for every key lets the framework persist every new value.
        return true;
    }

    /**
     * Applies the defaults declared in preference_top through PreferenceUtils and needs only a
     * Context, not a running instance of this activity.
     */
    public static void setDefaultValues(Context ctx) {
        PreferenceUtils.setDefaultValues(ctx, R.xml.preference_top);
    }

    /**
     * Orders locales alphabetically by display name as rendered in the given standard locale, not
     * by locale code.
     */
    private static class LocaleComparator implements Comparator<Locale> {

        private Locale mLocale;

        LocaleComparator(Locale standardLocale) {
            mLocale = standardLocale;
        }

        @Override
        public int compare(Locale lhs, Locale rhs) {
            return lhs.getDisplayName(mLocale).compareTo(rhs.getDisplayName(mLocale));
        }
    }

    @Override
    protected void onDestroy() {
        // The page id and click position are read before super.onDestroy runs, then used for the
        // tracking event.
        long pageUniqueId = getPageUniqueId();
        int x = getClickRawPosX();
        int y = getClickRawPosY();

        // The null check covers teardown before configurePreference bound the field; an event is
        // recorded only when the show-weeks option is checked at that point.
        if (mShowWeek != null) {
            boolean show = mShowWeek.isChecked();
            if (show) {
                String actionName = "menu show_number_of_weeks";
                TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar",
                        "setting", "home", actionName, pageUniqueId, null, x, y);
                TiaraManager.getInstance().trackEvent(builder);
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean consumed = false;
        String key = preference.getKey();
        // Each call updates the click timestamp, even a rejected one. A rejected click skips all
        // routing below and reports the click as not consumed.
        if (!shouldAllowClicking()) {
            return false;
        }

        // Keys are matched ignoring case, and a key not listed here falls through with consumed
        // left false.
        if (key.equalsIgnoreCase("preferences_calendar_to_display")) {
            // 표시할 달력 선택
            Intent intent = new Intent(getBaseContext(), PreferenceCalendarActivity.class);
            startActivity(intent);
            ActivityUtils.overrideStartActivity(this);
            consumed = true;
        } else if (key.equalsIgnoreCase("preference_notification_detail")) {
            // 알림설정 상세
            Intent intent = new Intent(getBaseContext(), PreferenceNotificationActivity.class);
            startActivity(intent);
            ActivityUtils.overrideStartActivity(this);
            consumed = true;
        } else if (key.equalsIgnoreCase("preference_sync_account")) {
            // 계정별 동기화 설정
            Intent intent = new Intent(getBaseContext(), PreferenceAccountActivity.class);
            startActivity(intent);
            ActivityUtils.overrideStartActivity(this);
            consumed = true;
        } else if (key.equalsIgnoreCase("preference_add_account")) {
            // 계정 추가하기
            PreferenceAccountActivity.startActivityForNewAccount(getBaseContext());
            // The account screen is opened through a static helper instead of a local intent, but
            // gets the same transition as the other branches.
            ActivityUtils.overrideStartActivity(this);
            consumed = true;
        } else if (key.equalsIgnoreCase("preference_add_holiday_calendar")) {
            // 휴일 달력 추가하기
            Intent intent = new Intent(getBaseContext(), PreferenceCalendarActivity.class);
            // The custom action tells this launch apart from the plain calendar display screen
            // opened by the first branch.
            intent.setAction("net.daum.android.solcalendar.ADDING_HOLIDAY");
            startActivity(intent);
            ActivityUtils.overrideStartActivity(this);
            consumed = true;
        } else if (key.equalsIgnoreCase("preferences_app_info")) {
            // 앱 정보
            Intent intent = new Intent(getBaseContext(), AppInfoActivity.class);
            startActivity(intent);
            ActivityUtils.overrideStartActivity(this);
            consumed = true;
        } else if (key.equalsIgnoreCase("calendar_import")) {
            TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar",
                    "setting", "home", "menu data_load",
                    getPageUniqueId(), null, getClickRawPosX(), getClickRawPosY());

            TiaraManager.getInstance().trackEvent(builder);
            // Only ics files are offered, and the picker's answer comes back through
            // onActivityResult.
            FileExplorerActivity.openFileExplorer(this, 2, new String[]{"ics"});
            consumed = true;
        } else if (key.equalsIgnoreCase("calendar_export")) {

            TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createBuilder("SolCalendar",
                    "setting", "home", "menu data_save",
                    getPageUniqueId(), null, getClickRawPosX(), getClickRawPosY());

            TiaraManager.getInstance().trackEvent(builder);

            CalendarSelectListDialogForExport dialog = CalendarSelectListDialogForExport.getInstance(this);
            dialog.setOnSelectListener(new CalendarSelectListDialog.OnSelectListener() {
                @Override
                public void onSelectComplete(CalendarModel selectedCalendar, Bundle... args) {
                    // args[0] must carry extra_action_mode: mode 1 shows a message, and mode 2
                    // shares the exported file.
                    final int actionMode = args[0].getInt("extra_action_mode");
                    IcsFileExportAsyncTask task = new IcsFileExportAsyncTask(SettingPreferenceActivity.this);
                    task.setProgressMessage(R.string.ics_export_pending).setOnExecuteListener(new BaseFileAsyncTask.OnExecuteListener() {
                        @Override
                        public void onPostExecute(int result, File resultFile) {
                            // Result 3 means success, 2 selects the not-exists message, and any
                            // other value keeps the generic failure message.
                            int resId = R.string.ics_export_fail;
                            if(result == 3) {
                                resId = R.string.ics_export_ok;
                            } else if (result == 2) {
                                resId = R.string.ics_export_fail_not_exists;
                            }

                            if(actionMode == 1) {
                                new CustomPopupDialogBuilder(SettingPreferenceActivity.this).setMessage(resId)
                                    .setPositiveButtonText(R.string.ok).create().show();
                            } else if(actionMode == 2) {

                                // Sharing needs both a successful result and a file; otherwise
                                // mode 2 falls back to the same message mode 1 shows.
                                if(result == 3 && resultFile != null) {
                                    Uri uri = Uri.fromFile(resultFile);

                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ics_export));
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    // The text/calendar type limits the share targets to apps that
                                    // declare they accept that type for the attached stream.
                                    intent.setType("text/calendar");

                                    startActivity(intent);
                                } else {
                                    new CustomPopupDialogBuilder(SettingPreferenceActivity.this).setMessage(resId)
                                        .setPositiveButtonText(R.string.ok).create().show();
                                }
                            }
                        }
                    });
                    // Export passes only the calendar id, whereas import also passes the account
                    // name and type.
                    task.execute(new FileAsyncTaskParam(selectedCalendar.id));
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
            consumed = true;
        } else if(key.equalsIgnoreCase("preferences_app_comms")) {            
            // start activity for app community
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://plus.google.com/u/0/communities/114268789932460565401"));
            Context ctx = getBaseContext();
            PackageManager pm = ctx.getPackageManager();
            try {
                // getPackageInfo serves as an installed check. If the package is present the link
                // is tied to it; if not, the NameNotFoundException branch opens the link with any
                // handler.
                pm.getPackageInfo("com.google.android.apps.plus", PackageManager.GET_ACTIVITIES);
                intent.setPackage("com.google.android.apps.plus");
                startActivity(intent);
            } catch(PackageManager.NameNotFoundException e) {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // retry without the package so any app that handles the link can open it
                intent.setPackage(null);
                startActivity(intent);
            }
            consumed = true;
        }

        return consumed;
    }

    /**
     * Time of the latest click attempt, accepted or not; starting at 0 lets the first click pass.
     */
    private long mLatestClickedControllerTime = 0;

    /**
     * Debounces clicks with a 500 ms window measured from the previous attempt, whether that
     * attempt was accepted or rejected. For example, clicks at 1000 and 1300 ms give a gap of 300,
     * so the second is rejected and the stamp moves to 1300. A third at 1700 gives 400 and is also
     * rejected, and a fourth at 2300 gives 600 and passes. Math.abs makes a backwards clock jump
     * count by its size.
     */
    private boolean shouldAllowClicking() {
        long current = System.currentTimeMillis();
        long diff = Math.abs(current-mLatestClickedControllerTime);
        mLatestClickedControllerTime = current;
        if(diff > 500l) {
            return true;
        } else {
            return false;
        }
    }
}
