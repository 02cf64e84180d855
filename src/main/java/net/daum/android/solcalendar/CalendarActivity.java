/*
 * Hosts the calendar's main screen: it picks the first pane from saved state, launch extras or a
 * calendar VIEW link, then swaps month, day, agenda and the view-8 pane in response to controller
 * events. Launch screens for guide, share and update may start in its place. Weather forecasts
 * load through a support loader into a shared cache, with the action bar menu showing progress and
 * results. Other activities report back through a move result code and extras, which
 * activityResultProcess turns into a view switch. A content observer on calendar events is
 * registered only between onResume and onPause and asks the controller to refresh on each change.
 */
package net.daum.android.solcalendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.android.internal.provider.CompatibleCalendarContract;
import com.facebook.AppEventsLogger;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.ActionBarMenuView;
import net.daum.android.solcalendar.app.BaseCalendarActivity;
import net.daum.android.solcalendar.app.BaseCalendarFragment;
import net.daum.android.solcalendar.common.ObserverNotifyData;
import net.daum.android.solcalendar.settings.SettingPreferenceActivity;
import net.daum.android.solcalendar.update.UpdateManager;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.GuideHelper;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.util.UpdateHelper;
import net.daum.android.solcalendar.weather.ForecastModel;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherTaskLoader;
import net.daum.mf.MobileLibrary;
import net.daum.mf.tiara.TiaraManager;

public class CalendarActivity extends BaseCalendarActivity implements ActionBarMenuView.OnMenuItemClickListener, CalendarController.EventActionHandler, LoaderManager.LoaderCallbacks<ForecastModel> {
    private static final String TAG = "CalendarActivity";
    /**
     * Minimum gap in milliseconds (60000, one minute) between a successful weather load and a
     * manual refresh from the menu.
     */
    private static final int REQUEST_LOAD_WEATHER_MIN_TIME = 1 * 60 * 1000;

    private static final int REQUEST_CODE_SETTING_ACTIVITY = 1;
    private static final int REQUEST_CODE_EDIT_ACTIVITY = 2;
    private static final int REQUEST_CODE_DETAIL_ACTIVITY = 3;
    public static final int REQUEST_CODE_QUICK_INPUT_ACTIVITY = 4;

    private static final String SAVED_STATE_ACTIVITY_VIEWTYPE = "selectedIndex";
    private static final String PARAM_ACTIVITY_RESULT = "activityResult";
    private static final String PARAM_ACTIVITY_OPEN_MENU = "openMenu";
    private static final String PARAM_ACTIVITY_VIEWTYPE = "viewType";
    private static final String PARAM_ACTIVITY_VIEWDATE = "viewDate";

    /**
     * Result code other activities return, via the two getMove... helpers, to ask this activity to
     * jump to a view type and date.
     */
    private static final int RESULT_CODE_MOVE = 2;
    private static final String RESULT_PARAM_MOVE_VIEW_TYPE = "moveViewType";
    private static final String RESULT_PARAM_MOVE_DATE = "moveDate";

    /**
     * Its Handler is built while the activity is constructed, so change callbacks are posted to
     * the thread that created the activity. Both onChange overloads do the same thing, so older
     * and newer platform callbacks lead to the same refresh event.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            DebugUtils.d(TAG, "selfChange", selfChange);
            getController().sendEvent(1);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            DebugUtils.d(TAG, uri.toString());
            getController().sendEvent(1);
        }
    };

    private ActionBarMenuView mMenuView;
    int mViewType;
    /**
     * True while a weather loader run is in flight; it blocks a second manual refresh until
     * onLoadFinished clears it.
     */
    boolean mIsWeatherLoading = false;
    /**
     * Time of the last back press that showed the close prompt, used by onBackPressedEvent for the
     * press-twice-to-exit check.
     */
    long backPressedTime = 0;
    private static final long FINSH_INTERVAL_TIME = 3000;
    /**
     * Set only on a successful weather load, so a failed load does not start the one-minute
     * refresh throttle.
     */
    long mRequestLoadTime = 0;
    /**
     * Set when the settings screen returns; onResume then restarts this activity instead of
     * resuming it.
     */
    boolean mRequestReload = false;
    /**
     * One-shot flag from the launch intent; onResume clears it after it schedules the menu
     * opening.
     */
    boolean mOpenMenu = false;

    /**
     * CLEAR_TOP brings an existing instance of this activity forward and closes anything above it.
     * initializeFragment reads the view type, falling back to 1 when it is absent.
     */
    public static Intent newLaunchIntent(final Context context, final int viewType) {
        Intent intent = new Intent();

        intent.putExtra("ignoreTiara", true);
        intent.putExtra(PARAM_ACTIVITY_VIEWTYPE, viewType);
        intent.setClass(context, CalendarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    public static Intent newLaunchIntent(final Context context, final int viewType, final long date) {
        Intent intent = newLaunchIntent(context, viewType);
        intent.putExtra(PARAM_ACTIVITY_VIEWDATE, date);

        return intent;
    }

    public static Intent newLaunchIntent(final Context context, final int viewType, final boolean openMenu) {
        Intent intent = newLaunchIntent(context, viewType);
        intent.putExtra(PARAM_ACTIVITY_OPEN_MENU, openMenu);

        return intent;
    }

    /**
     * Starts this activity as a fresh task and copies every extra from the given result data, plus
     * the result code. initializeFragment then sees PARAM_ACTIVITY_RESULT and replays the result
     * through activityResultProcess, as if onActivityResult had received it.
     */
    public static Intent newLaunchIntentForActivityResult(final Context context, final int resultCode, final Intent data) {
        Intent intent = new Intent();

        intent.setClass(context, CalendarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtras(data.getExtras());
        intent.putExtra("ignoreTiara", true);
        intent.putExtra(PARAM_ACTIVITY_RESULT, resultCode);

        return intent;
    }

    /**
     * Writes the target view type and date into the caller's result intent and returns the code to
     * pass to setResult. activityResultProcess reads both back.
     */
    public static int getMoveResultCodeAndBindData(final Context context, final Intent intent, final int viewType, final long date) {
        intent.putExtra(RESULT_PARAM_MOVE_VIEW_TYPE, viewType);
        intent.putExtra(RESULT_PARAM_MOVE_DATE, date);

        return RESULT_CODE_MOVE;
    }

    /**
     * Sends view type 0. activityResultProcess turns 0 into 1 only when this activity's current
     * view type is also 0; otherwise it forwards 0 unchanged.
     */
    public static int getMoveCurrentResultCodeAndBindData(final Context context, final Intent intent, final long date) {
        intent.putExtra(RESULT_PARAM_MOVE_VIEW_TYPE, 0);
        intent.putExtra(RESULT_PARAM_MOVE_DATE, date);

        return RESULT_CODE_MOVE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isMainActivity is a field of the base class, set right after super.onCreate.
        isMainActivity = true;

        MobileLibrary.getInstance().initializeLibrary();
        TiaraManager.getInstance().initializeTiara(this.getApplicationContext(), true);

        UpdateManager.getInstance().request(this);

        // When the guide is due, this marks a new entrance and starts the guide in place of this
        // screen. finish() does not stop the rest of onCreate, so the layout and loaders below are
        // still set up.
        if (GuideHelper.getInstance(this).needToShowGuid(1)) {
            UpdateHelper.getInstance(this.getApplicationContext()).setNewEntance();  // 신규 진입

            startActivity(new Intent(this, GuideActivity.class));
            finish();
        } else {
            UpdateHelper.getInstance(this).setPreviousVersionAction();  // 기존 진입
        }

        Intent intentUpdate = new Intent();

        // Picks at most one interstitial per launch. A new entrance may get the newest-share
        // screen; otherwise its counter is bumped. An existing entrance gets the language screen
        // when the language update applies, or else the update screen when the helper asks for it.
        if (UpdateHelper.getInstance(this.getApplicationContext()).isNewEntrnace()) {  // 신규 진입의 경우
            if (UpdateHelper.getInstance(this.getApplicationContext()).needToShowNewestShareView()) {
                UpdateHelper.getInstance(this.getApplicationContext()).confirmGuide(2);

                intentUpdate.setClass(this.getApplicationContext(), SolNewShareActivity.class);

                startActivity(intentUpdate);
                finish();
            } else {
                if (!UpdateHelper.getInstance(this.getApplicationContext()).needNotCountNewest()) {
                    UpdateHelper.getInstance(this.getApplicationContext()).increaseNum();
                }
            }
        } else { // 기존 진입의 경우
            if (SolShareActivity.isUpdateLanguage(this.getApplicationContext())) {
                if (UpdateHelper.getInstance(this.getApplicationContext()).needToShowLangaugeView()) {
                    UpdateHelper.getInstance(this.getApplicationContext()).confirmGuide(1);
                    intentUpdate.setClass(this.getApplicationContext(), SolLangaugeShareActivity.class);

                    startActivity(intentUpdate);
                    finish();
                }
            } else {
                if (UpdateHelper.getInstance(this.getApplicationContext()).needToShowUpdateView(getIntent())) {
                    UpdateHelper.getInstance(this.getApplicationContext()).increaseUpdateNum();

                    intentUpdate.setClass(this.getApplicationContext(), SolUpdateShareActivity.class);
                    startActivity(intentUpdate);
                    finish();
                }
            }
        }

        setContentView(R.layout.main_layout);

        // Read once here. It controls both the weather item in the menu and whether a load is
        // started at creation.
        final boolean displayWeatherEnabled = PreferenceUtils.isEnableDisplayWeather(CalendarActivity.this);

        mMenuView = new ActionBarMenuView(this);
        mMenuView.setOnMenuItemClickListener(this);
        mMenuView.setShowWeather(displayWeatherEnabled);
        getActionBarController().setActionBarMenuView(mMenuView);

        initializeFragment(savedInstanceState);

        WeatherCache weatherCache = WeatherCache.getInstance();
        weatherCache.setLocale(getResources().getConfiguration().locale.getLanguage());

        // Loads only when the cached forecast has expired. Setting mIsWeatherLoading first keeps a
        // menu tap from restarting the same loader (id 0) while it runs.
        if (displayWeatherEnabled && weatherCache.isExpired()) {
            mIsWeatherLoading = true;
            mMenuView.showLoading();
            getSupportLoaderManager().initLoader(0, null, this);
        }

        // Read before startInitialize so the helper gets the original value. The preference is
        // cleared only after the helper has been started.
        final boolean isFirstRun = PreferenceUtils.isFirstRun(this);
        InitializeServiceHelper.startInitialize(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 from the initialization helper triggers the same controller refresh
                // event used by the content observer.
                switch (msg.what) {
                    case 1:
                        DebugUtils.d(TAG, "handleMessage : " + msg.what);
                        getController().sendEvent(1);
                        break;
                }
            }
        }, isFirstRun);

        if (isFirstRun) {
            PreferenceUtils.setFirstRun(CalendarActivity.this, false);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        // Notification id 1000 opens the update download dialog. Any data that is not
        // ObserverNotifyData is only logged as an error.
        if (data instanceof ObserverNotifyData) {
            ObserverNotifyData noti = (ObserverNotifyData) data;
            switch (noti.id) {
                case 1000:
                    UpdateManager.showDownloadDialog(this);
                    break;
            }
        } else {
            DebugUtils.e(TAG, new IllegalArgumentException("illegal data type : " + (data != null ? data.getClass().getCanonicalName() : "null")));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMenuView != null) mMenuView.destory();
    }

    /**
     * The VIEW-link time, then saved state, then launch extras decide the first pane. The method
     * ends by sending event 4 with a view type and time, the type code handleEventAction turns
     * into a pane switch.
     */
    private void initializeFragment(Bundle savedInstanceState) {
        Intent intent = getIntent();

        final Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            boolean handled = false;
            Uri data = intent.getData();
            if (data != null && data.isHierarchical()) {
                String host = data.getHost();
                List<String> path = data.getPathSegments();
                if (data.getScheme().equals("content") && host.equals("com.android.calendar")) {
                    if (path.size() == 2 && path.get(0).equals("time")) {
                        try {
                            time.set(Long.parseLong(path.get(1)));
                            handled = true;
                        } catch (NumberFormatException e) {
                            DebugUtils.e(TAG, e);
                        }
                    }
                }
            }

            if (!handled) {
                DebugUtils.e(TAG, new IllegalArgumentException("not supported intent : " + data));
            }
        }

        // configure fragment
        if (savedInstanceState != null) {
            // Saved state takes priority over the launch intent, so after recreation the pane
            // saved by onSaveInstanceState is restored, defaulting to 1.
            mViewType = savedInstanceState.getInt(SAVED_STATE_ACTIVITY_VIEWTYPE, 1);
        } else if (intent != null && intent.getExtras() != null) {
            if (intent.hasExtra(PARAM_ACTIVITY_RESULT)) {
                final int result = intent.getIntExtra(PARAM_ACTIVITY_RESULT, -1);
                // When the replayed result is a move, the move event has already been sent, so the
                // default pane event at the end is skipped. Otherwise execution falls through with
                // mViewType still at its current value.
                if (activityResultProcess(result, intent)) return;
            } else {
                // move to previous view
                mViewType = intent.getIntExtra(PARAM_ACTIVITY_VIEWTYPE, 1);
                mOpenMenu = intent.getBooleanExtra(PARAM_ACTIVITY_OPEN_MENU, false);

                long resumeTime = intent.getLongExtra(PARAM_ACTIVITY_VIEWDATE, -1);
                if (resumeTime > 0) {
                    time.set(resumeTime);
                }

                // Resets the extras on this intent so that reading it again later gives view type
                // 1 and no menu opening, instead of repeating the original request.
                intent.putExtra(PARAM_ACTIVITY_VIEWTYPE, 1);
                intent.putExtra(PARAM_ACTIVITY_OPEN_MENU, false);

                // Types 1, 2, 3 and 8 are panes and are sent by the final call. Any other type,
                // for example 6, is sent as is first; handleEventAction would open event details
                // for it. The pane underneath then falls back to view 1.
                switch (mViewType) {
                    case 1:
                    case 2:
                    case 3:
                    case 8:
                        break;
                    default:
                        getController().sendEvent(4, mViewType, time.toMillis(false));
                        mViewType = 1;
                        break;
                }
            }
        }

        // A view type of 0, which is also the field's initial value when no extras are read, is
        // shown as 1.
        getController().sendEvent(4, mViewType == 0 ? 1 : mViewType, time.toMillis(false));
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(this.getApplicationContext(), getResources().getString(R.string.app_id));

        // Passing true for notifyForDescendants also reports changes to URIs below the events URI.
        // The observer is removed again in onPause.
        getContentResolver().registerContentObserver(CompatibleCalendarContract.Events.CONTENT_URI, true, mContentObserver);

        // onActivityResult runs before onResume, so a return from settings reaches this branch on
        // the same resume. It drops cached weather and restarts this activity with the same
        // intent, updated with the current view type and the pane's day.
        if (mRequestReload) {
            WeatherCache.getInstance().clear();
            finish();

            Intent intent = getIntent();
            intent.putExtra(PARAM_ACTIVITY_VIEWTYPE, mViewType);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_pane);
            if (fragment instanceof BaseCalendarFragment) {
                Calendar current = ((BaseCalendarFragment) fragment).getCurrent();
                if (current != null) {
                    // The pane's day, at its midnight in the app's time zone, which settings may have changed.
                    Calendar day = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(this)));
                    // clear() zeroes every field, so set(year, month, day) gives that day's
                    // midnight. For example, a pane on the 15th gives the 15th at 00:00 in the
                    // app's time zone.
                    day.clear();
                    day.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
                    intent.putExtra(PARAM_ACTIVITY_VIEWDATE, day.getTimeInMillis());
                }
            }

            startActivity(intent);
        } else {

            // open the menu when the app is resumed for the first time today
            SharedPreferences sharedPreferences = PreferenceUtils.getSharedPreferences(this);
            long now = System.currentTimeMillis();
            // Falls back to now when no resume has been stored yet, so the very first resume
            // counts as today and does not open the menu. For example, a last resume yesterday at
            // 23:50 and a resume now at 08:00 gives isToday false, so showWeather is true.
            long lastResume = sharedPreferences.getLong("preference_app_last_resume_timemillis", now);
            final boolean showWeather = !DateUtils.isToday(lastResume);
            // commit() writes synchronously, so the stored time is updated before the check can
            // run again.
            sharedPreferences.edit().putLong("preference_app_last_resume_timemillis", now).commit();
            DebugUtils.d(TAG, "showWeather : " + showWeather);

            getController().sendEvent(1);

            if (mOpenMenu || showWeather) {
                View actionBarView = getActionBarController().getActionBarView();
                if (actionBarView != null) {
                    // Waits one second after resume, then switches the action bar from mode 1 to
                    // mode 2 only if it is still in mode 1. Any exception during the switch is
                    // ignored.
                    actionBarView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ActionBar actionBar = getActionBarController().getActionBar();
                                if (actionBar.getMode() == 1) {
                                    actionBar.changeMode(2);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 1000);
                }
                mOpenMenu = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in initializeFragment, where it takes priority over the launch intent's view
        // type.
        outState.putInt(SAVED_STATE_ACTIVITY_VIEWTYPE, mViewType);
    }

    protected void checkAccountAndStartLoginActivity() {
        AccountManager am = AccountManager.get(getApplicationContext());
        // If no account of this app's type is registered, the login screen is started through its
        // intent action.
        Account[] accounts = am.getAccountsByType("net.daum.android.solcalendar");

        // 계정이 하나도 없는 경우
        if (accounts.length == 0) {
            startActivity(new Intent("net.daum.android.solcalendar.ACCOUNT_LOGIN"));
        }
    }

    private void setMainPane(Fragment fragment) {
        // commitAllowingStateLoss lets the pane be replaced even after onSaveInstanceState, for
        // example from a result callback, without an IllegalStateException. A replacement made
        // that late is not kept in the saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_pane, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();
    }

    @Override
    public void onMenuItemClick(int menuItemType) {
        // Taps are ignored while the action bar menu is changing.
        if (getActionBarController().isMenuChanging()) return;

        // Tapping the already selected item collapses the action bar to mode 1 instead of
        // reloading the view. If there is no action bar, the tap goes on to the switch.
        if (mMenuView.getSelectedMenuId() == menuItemType) {
            ActionBar ab = getActionBarController().getActionBar();
            if (ab != null) {
                ab.changeMode(1);
                return;
            }

        }
        switch (menuItemType) {
            // Menu item 4 maps to view type 8. Items 1 to 3 map to the view type with the same
            // number, and item 0 refreshes the weather.
            case 4:
                getController().sendEvent(4, 8);
                break;
            case 2:
                getController().sendEvent(4, 2);
                break;
            case 3:
                getController().sendEvent(4, 3);
                break;
            case 1:
                getController().sendEvent(4, 1);
                break;
            case 0:
                long now = System.currentTimeMillis();
                Calendar today = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(this)));
                // Refreshes only when no load is running, and the cache has expired, or has no
                // entry for the current time, or more than 60000 ms have passed since the last
                // successful load. For example, with a valid cache that holds an entry, a tap 30 s
                // after a load shows the retry toast.
                if (!mIsWeatherLoading &&
                        (WeatherCache.getInstance().isExpired()
                                || WeatherCache.getInstance().get(today.getTimeInMillis()) == null
                                || ((now - mRequestLoadTime) > REQUEST_LOAD_WEATHER_MIN_TIME))
                        ) {
                    mIsWeatherLoading = true;
                    mMenuView.showLoading();
                    getSupportLoaderManager().restartLoader(0, null, this);
                } else {
                    Toast.makeText(this, getString(R.string.alert_retry_time_limit), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void handleEventAction(CalendarController.EventActionInfo undoEvent) {
        if (undoEvent.eventType == 4) {
            // A missing time becomes -1, which is passed on as is to the fragment or activity
            // factories.
            long selectedTime = undoEvent.selectedTime != null ? undoEvent.selectedTime.toMillis(false) : -1;
            long startTime = undoEvent.startTime != null ? undoEvent.startTime.toMillis(false) : -1;
            long endTime = undoEvent.endTime != null ? undoEvent.endTime.toMillis(false) : -1;

            Fragment frag = null;
            Intent intent = null;
            // View types 1, 2, 3 and 8 replace the main pane and record the type in mViewType;
            // view type 8 selects menu item 4. Types 5, 6 and 7 start activities for result, and
            // their request codes decide how onActivityResult handles the reply. These cases leave
            // mViewType unchanged.
            switch (undoEvent.viewType) {
                case 1:
                    frag = MonthlyFragment.newInstance(selectedTime);
                    mMenuView.selection(1);
                    mViewType = undoEvent.viewType;
                    setMainPane(frag);
                    break;
                case 2:
                    frag = DailyFragment.newInstance(selectedTime);
                    mMenuView.selection(2);
                    mViewType = undoEvent.viewType;
                    setMainPane(frag);
                    break;
                case 3:
                    frag = AgendaFragment.newInstance(selectedTime);
                    mMenuView.selection(3);
                    mViewType = undoEvent.viewType;
                    setMainPane(frag);
                    break;
                case 5:
                    intent = EditCalendarEventActivity.newLaunchIntent(this, undoEvent.eventId, startTime, endTime);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_ACTIVITY);
                    break;
                case 6:
                    // Passes the event object when the caller supplied one; otherwise details are
                    // looked up by id and time range.
                    if (undoEvent.event != null) {
                        intent = EventInfoActivity.newLaunchIntent(this, undoEvent.event);
                    } else {
                        intent = EventInfoActivity.newLaunchIntent(this, undoEvent.eventId, startTime, endTime);
                    }
                    startActivityForResult(intent, REQUEST_CODE_DETAIL_ACTIVITY);
                    break;
                case 7:
                    intent = SettingPreferenceActivity.newLaunchIntent(this);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, REQUEST_CODE_SETTING_ACTIVITY);
                    break;
                case 8:
                    frag = CalendarFragment.newInstance();
                    mMenuView.selection(4);
                    mViewType = undoEvent.viewType;
                    setMainPane(frag);
                    break;
                // Forwards the popup only when the current pane is the monthly view; otherwise the
                // event is dropped.
                case 12:
                    frag = getSupportFragmentManager().findFragmentById(R.id.main_pane);
                    if (frag instanceof MonthlyFragment) {
                        ((MonthlyFragment) frag).invokePopup(undoEvent.event);
                    }
                    break;

            }

        } else if (undoEvent.eventType == 5) {
            mMenuView.notifyWeatherInfo();
        } else if (undoEvent.eventType == 6) {
            if(UpdateHelper.getInstance(this.getApplicationContext()).needToShowGgplayView()){
                Intent intent = new Intent(this.getApplicationContext(), SolShareGGplayPoint.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SETTING_ACTIVITY:
                // Acted on in the onResume that follows this callback, which restarts the
                // activity.
                mRequestReload = true;
                break;
            case REQUEST_CODE_EDIT_ACTIVITY:
            case REQUEST_CODE_QUICK_INPUT_ACTIVITY:
                activityResultProcess(resultCode, data);
                break;
            case REQUEST_CODE_DETAIL_ACTIVITY:
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_pane);
                // A cancelled detail screen over the agenda pane only sets the agenda's cancelled
                // flag. Every other reply goes through the move check.
                if (resultCode == Activity.RESULT_CANCELED && frag instanceof AgendaFragment) {
                    AgendaFragment agenda = (AgendaFragment) frag;
                    agenda.setWasCancelled(true);
                } else {
                    activityResultProcess(resultCode, data);
                }
                break;
        }
    }

    /**
     * Returns true only for a move result with data. It then sends event 4 with the stored view
     * type (default 1) and date (default -1). For example, current view 0 with move type 0 sends
     * 1, but current view 2 with move type 0 sends 0.
     */
    private boolean activityResultProcess(int resultCode, Intent data) {
        boolean handled = true;
        if (data != null && resultCode == RESULT_CODE_MOVE) {  // finish and goto VIEW_TYPE to
            int moveViewType = data.getIntExtra(RESULT_PARAM_MOVE_VIEW_TYPE, 1);
            long moveDate = data.getLongExtra(RESULT_PARAM_MOVE_DATE, -1);

            if (mViewType == 0 && moveViewType == 0) {
                moveViewType = 1;
            }

            getController().sendEvent(4, moveViewType, moveDate);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public Loader<ForecastModel> onCreateLoader(int id, Bundle args) {
        return new WeatherTaskLoader(CalendarActivity.this);
    }

    @Override
    public void onLoadFinished(Loader<ForecastModel> loader, ForecastModel data) {
        mIsWeatherLoading = false;
        // The cache is cleared even when the load returns nothing, so a failed load leaves no
        // forecast. The menu is then notified directly to show that state.
        WeatherCache.getInstance().clear();

        if (data != null) {
            mRequestLoadTime = System.currentTimeMillis();
            WeatherCache.getInstance().put(this.getApplicationContext(), data);
            // Event 5 reaches handleEventAction, which updates the menu's weather display.
            getController().sendEvent(5);
        } else {
            mMenuView.notifyWeatherInfo();
        }
    }

    @Override
    public void onLoaderReset(Loader<ForecastModel> loader) {
    }

    @Override
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        boolean handled = true;
        // The menu key is looked at only when the base class did not consume the key. It opens the
        // action bar in mode 2 and returns true; with no action bar the key is reported unhandled.
        if (!super.onKeyDownEvent(keyCode, event)) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                ActionBar ab = getActionBarController().getActionBar();
                if (ab != null) {
                    ab.changeMode(2);
                    return handled;
                }
            }
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean onBackPressedEvent() {
        boolean handled = true;
        if (!super.onBackPressedEvent()) {
            // On the view-1 pane, a second press within 3000 ms of the prompt returns false so the
            // press goes on unhandled. For example, presses at t and t+2000 pass it on, while a
            // press at t+4000 shows the prompt again and resets the timer. A negative interval,
            // from a clock set back, counts as a first press. From any other view, back returns to
            // view 1 first.
            if (mViewType == 1) {
                long tempTime = System.currentTimeMillis();
                long intervalTime = tempTime - backPressedTime;

                if (0 <= intervalTime && FINSH_INTERVAL_TIME >= intervalTime) {
                    handled = false;
                } else {
                    backPressedTime = tempTime;
                    Toast.makeText(this.getApplicationContext(), getString(R.string.alert_message_close_app), Toast.LENGTH_SHORT).show();
                }
            } else {
                getController().sendEvent(4, 1);
            }
        }

        return handled;
    }
}
