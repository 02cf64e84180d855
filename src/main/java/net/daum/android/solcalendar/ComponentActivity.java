/*
 * Hosts an event page or a task page in a view pager, and builds the intents that open it.
 * onCreate reads the intent to choose the mode, whether the page is exclusive and an optional
 * destination: mode is 0 for events when the data equals EventFragment.CONTENT_URI, and 1
 * otherwise. The pager adapter calls createFragment, which records the event or task fragment it
 * makes. setMode then picks currentFragment, which receives activity results, sees touches first
 * and may veto finish. When destination is not negative, finish hands a move result back to the
 * caller.
 */
package net.daum.android.solcalendar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;

import java.util.List;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.widget.InterceptableViewPager;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class ComponentActivity extends BasePopupCalendarActivity {
    /**
     * 0 shows the event page and 1 the task page; set in onCreate and setMode, and read by
     * createFragment and onResume.
     */
    int mode;
    /**
     * Given to CalendarActivity when finishing; -1 means no move result is set.
     */
    private int destination = -1;

    /**
     * True for any action other than ACTION_INSERT, or when the exclusive_mode extra is set; the
     * pager then opens at page 0 and createFragment builds by mode instead of by position.
     */
    boolean exclusiveMode = false;
    private EventFragment eventFragment;
    private TaskFragment taskFragment;
    /**
     * Fragment chosen by setMode; it stays null until setMode runs, so every use checks it for
     * null.
     */
    ComponentFragment currentFragment;
    InterceptableViewPager pager;
    ActionBarCallback actionBarCallback;

    /**
     * Exclusive event insert with no begin or end extras, kept out of the recents list.
     */
    public static Intent createInsertIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(context, ComponentActivity.class);
        intent.putExtra("exclusive_mode", true);
        intent.putExtra("adjust_time", true);
        intent.setData(EventFragment.CONTENT_URI);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    public static Intent createViewIntent(Context context, long eventId, long beginTime, long endTime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, ComponentActivity.class);
        intent.setData(EventFragment.CONTENT_URI);
        intent.putExtra("beginTime", beginTime);
        intent.putExtra("endTime", endTime);
        intent.putExtra("exclusive_mode", true);
        intent.putExtra("component_id", eventId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Non-exclusive insert for a given time range, so the task page stays reachable; encounter is
     * stored as adjust_time.
     */
    public static Intent createInsertIntentWithTimes(Context context, long startTime, long endTime,
            boolean encounter) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(context, ComponentActivity.class);
        intent.setData(EventFragment.CONTENT_URI);
        intent.putExtra("beginTime", startTime);
        intent.putExtra("endTime", endTime);
        intent.putExtra("adjust_time", encounter);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * All-day event insert for today, tagged with the tutorial source, a preset sticker and
     * destination 1.
     */
    public static Intent createTutorialIntent(Context context) {
        Intent tutorialIntent = new Intent(Intent.ACTION_INSERT);
        tutorialIntent.setClass(context, ComponentActivity.class);
        tutorialIntent.setData(EventFragment.CONTENT_URI);
        tutorialIntent.putExtra("adjust_time", false);
        tutorialIntent.putExtra("allDay", true);
        tutorialIntent.putExtra("incoming", "tutorial");
        tutorialIntent.putExtra("sticker", "birthday_e");
        tutorialIntent.putExtra("destination", 1);

        Time today = new Time(TimeZoneUtils.getTimeZone(context));
        today.setToNow();
        // Resets the time to midnight in the app's time zone: for example, 14:30 today becomes
        // 00:00:00. Adding one to monthDay and normalizing again gives the next midnight, rolling
        // a month end such as the 31st over to the 1st.
        today.hour = 0;
        today.minute = 0;
        today.second = 0;
        today.allDay = true;

        tutorialIntent.putExtra("beginTime", today.normalize(true));
        today.monthDay += 1;
        tutorialIntent.putExtra("endTime", today.normalize(true));
        tutorialIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return tutorialIntent;
    }

    /**
     * Opens an existing event under the given action without setting exclusive_mode; any action
     * other than ACTION_INSERT still makes onCreate treat it as exclusive.
     */
    public static Intent createIntentForAction(Context context, String action, long eventId, long beginTime,
            long endTime) {
        Intent intent = new Intent(action);
        intent.setClass(context, ComponentActivity.class);
        intent.setData(EventFragment.CONTENT_URI);
        intent.putExtra("component_id", eventId);
        intent.putExtra("beginTime", beginTime);
        intent.putExtra("endTime", endTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent createTitledIntent(Context context, String action, String title,
            long startTime, long endTime) {
        Intent intent = new Intent(action);
        intent.setClass(context, ComponentActivity.class);
        intent.setData(EventFragment.CONTENT_URI);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        intent.putExtra("beginTime", startTime);
        intent.putExtra("endTime", endTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK and FLAG_ACTIVITY_TASK_ON_HOME need API level 11, hence the
     * annotation; the insert starts a fresh task above the home screen.
     */
    @TargetApi(11)
    public static Intent createAdjustTimeIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(context, ComponentActivity.class);
        intent.setData(EventFragment.CONTENT_URI);
        intent.putExtra("adjust_time", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        return intent;
    }

    public static Intent createStickerIntent(Context context, String stickerId) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(context, ComponentActivity.class);
        intent.setData(EventFragment.CONTENT_URI);
        intent.putExtra("adjust_time", true);
        intent.putExtra("open_sticker", true);
        intent.putExtra("focus_sticker", stickerId);

        return intent;
    }

    public static Intent createDefaultIntent(Context context) {
        return createExclusiveIntent(context, false);
    }

    /**
     * Task insert: onCreate picks mode 1 for any data other than EventFragment.CONTENT_URI.
     */
    public static Intent createExclusiveIntent(Context context, boolean isExclusive) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(context, ComponentActivity.class);
        intent.setData(TaskFragment.CONTENT_URI);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("exclusive_mode", isExclusive);
        return intent;
    }

    public static Intent createComponentIntent(Context context, String action, long componentId) {
        Intent intent = new Intent(action);
        intent.setClass(context, ComponentActivity.class);
        intent.setData(TaskFragment.CONTENT_URI);
        intent.putExtra("component_id", componentId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent createCategoryIntent(Context context, long categoryId) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(context, ComponentActivity.class);
        intent.setData(TaskFragment.CONTENT_URI);
        intent.putExtra("category_id", categoryId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * setFlags replaces every flag the factory set, so an intent with a destination always
     * launches in a cleared new task; call this after the factory.
     */
    public static void setDestination(Intent intent, int destination) {
        intent.putExtra("destination", destination);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * onResume reads the source once for analytics and then removes it from the intent.
     */
    public static void setIncomingSource(Intent intent, String source) {
        intent.putExtra("incoming", source);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null) {
            extras = new Bundle();
        }

        // Holiday entries are forwarded to EventInfoActivity with the model from the extras, and
        // this activity closes without building any page.
        if (extras.getBoolean("holiday", false)) {
            AbstractEventModel component = (AbstractEventModel) extras.get(EventInfoActivity.EVENT_MODEL);
            Intent viewIntent = EventInfoActivity.newLaunchIntent(this, component);
            startActivity(viewIntent);
            finish();
            return;
        }

        // mode
        Uri data = intent != null ? intent.getData() : null;
        // Without intent data, a Uri stored under mime_type is used, and failing that the event
        // URI, so data is never null below.
        if (data == null && extras.containsKey("mime_type")) {
            data = (Uri) extras.get("mime_type");
        }
        if (data == null) {
            data = EventFragment.CONTENT_URI;
        }

        mode = (data.equals(EventFragment.CONTENT_URI)) ? 0 : 1;

        // exclusive
        String action = intent != null ? intent.getAction() : Intent.ACTION_INSERT;
        boolean isInsertAction = action.equals(Intent.ACTION_INSERT);
        // View, edit or any other non-insert action forces exclusive mode; an insert is exclusive
        // only when the extra asks for it.
        exclusiveMode = (!isInsertAction || extras.getBoolean("exclusive_mode", false));

        // destination
        destination = extras.getInt("destination", -1);

        if (data.toString().startsWith("content://com.android.calendar/events")) {
            // data 는 아래와 같은 형태로 들어옴.
            // content://com.android.calendar/events/3
            exclusiveMode = true;
            mode = 0;
            destination = -1;

            // If the last path segment is not a number, the failure is only logged and
            // component_id keeps whatever value the extras already held.
            try {
                extras.putLong("component_id", Long.parseLong(data.getLastPathSegment()));
            } catch (Exception e) {
                Logger.w("NumberFormatException from Long.parseLong(), do not put eventId");
            }
        }

        // Registered here and unregistered in onDestroy; setMode later clears its title.
        actionBarCallback = new ActionBarCallback(this, this);
        getActionBarController().registActionBar(actionBarCallback);
        FragmentManager manager = getSupportFragmentManager();
        ComponentPagerAdapter pagerAdapter;

        setContentView(R.layout.component);
        // The adapter gets the same extras, including any component_id added above.
        pagerAdapter = new ComponentPagerAdapter(this, manager, extras);
        pager = (InterceptableViewPager) findViewById(R.id.pager);

        pager.setAdapter(pagerAdapter);
        // In exclusive mode page 0 is shown, because createFragment then builds the fragment for
        // mode whatever the position.
        pager.setCurrentItem(exclusiveMode ? 0 : mode);
        pager.setOnPageChangeListener(new ComponentPageListener(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment fields are not saved, so their tags are stored to find the fragments again
        // after recreation.
        outState.putInt("daum.component.mode", mode);
        outState.putBoolean("daum.component.exclusive", exclusiveMode);
        outState.putInt("daum.component.destination", destination);

        if (eventFragment != null) {
            outState.putString("daum.component.event.tag", eventFragment.getTag());
        }

        if (taskFragment != null) {
            outState.putString("daum.component.task.tag", taskFragment.getTag());
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("daum.component.mode", 0);
            exclusiveMode = savedInstanceState.getBoolean(
                    "daum.component.exclusive", false);
            destination = savedInstanceState.getInt("daum.component.destination", 1);

            FragmentManager manager = getSupportFragmentManager();
            eventFragment = (EventFragment) manager.findFragmentByTag(
                    savedInstanceState.getString("daum.component.event.tag", ""));
            taskFragment = (TaskFragment) manager.findFragmentByTag(
                    savedInstanceState.getString("daum.component.task.tag", ""));
            // Puts the page's bar on top again; if a tag is not found, the chosen
            // fragment is null.
            setMode(mode);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getActionBarController().unRegistActionBar(actionBarCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the current page's fragment receives results; the other page does not.
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        // A fragment that returns true from interceptFinish keeps the activity open, and no result
        // is set.
        if (currentFragment != null && currentFragment.interceptFinish()) {
            return;
        }

        if (destination >= 0) {
            // Uses mResultIntent if it is set. A moveViewType other than 0 leaves that result
            // untouched, while 0 (or a missing value) asks CalendarActivity for a move code for
            // destination and moveDate, which defaults to now.
            Intent intent = (mResultIntent != null) ? mResultIntent : new Intent();
            int moveViewType = intent.getIntExtra("moveViewType", 0);

            if (moveViewType == 0) {
                setActivityResult(CalendarActivity.getMoveResultCodeAndBindData(this, intent, destination,
                        intent.getLongExtra("moveDate", System.currentTimeMillis())), intent);
            }
        }
        super.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The current fragment sees each touch first, together with the pager, and may consume it;
        // otherwise normal dispatch runs.
        boolean handled = currentFragment != null && currentFragment.interceptTouchEvent(pager, ev);
        return handled ? handled : super.dispatchTouchEvent(ev);
    }

    /**
     * Called from onRestoreInstanceState after the fragment fields are found again; if the chosen
     * field is null, currentFragment becomes null.
     */
    public void setMode(int mode) {
        this.mode = mode;
        currentFragment = (mode == 0) ? eventFragment : taskFragment;

        // After the pager has added the page (and the page its bar), its bar goes on top.
        pager.post(new Runnable() {
            @Override
            public void run() {
                ActionBar pageBar = currentFragment != null ? currentFragment.getPageActionBar() : null;
                if (pageBar != null) {
                    getActionBarController().showActionBar(pageBar);
                }
            }
        });

        // Clear the action bar title unless in exclusive mode.
        if (!exclusiveMode) {
            actionBarCallback.setTitle("");
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // getFragments may return null before any fragment is added; otherwise every editor page
        // refreshes, including one that is not on screen.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment instanceof ComponentFragment) {
                ((ComponentFragment) fragment).refresh();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null) {
            extras = new Bundle();
        }

        String action = intent != null ? intent.getAction() : null;
        action = action == null ? Intent.ACTION_INSERT : action;

        // Builds the screen name for analytics: mode 0 with component_id 7 and ACTION_EDIT gives
        // "이벤트 편집", mode 1 with no id gives "할일 생성", and an id under any other action ends in
        // "확인".
        long id = extras.getLong("component_id", -1);
        String menu = mode == 0 ? "이벤트" : "할일";
        String save = (id >= 0 && Intent.ACTION_EDIT.equals(action)) ? "편집" : "확인";
        String title = menu + " " + (id >= 0 ? save : "생성");

        String incoming = extras.getString("incoming");
        Analytics.setScreen(title, incoming);

        // Removing the source means a later resume of the same intent reports none.
        if (intent != null && !TextUtils.isEmpty(incoming)) {
            intent.removeExtra("incoming");
        }

        TiaraEventTrackParamsBuilder customEvent = TiaraEventTrackParamsBuilder.createPageParamBuilder(
                "SolCalendar", "main", "edit_event", getPageUniqueId(), null);
        TiaraManager.getInstance().trackEvent(customEvent);
    }

    /**
     * The fragment made overwrites the matching field; each fragment made here gets the same
     * extras bundle as its arguments.
     */
    ComponentFragment createFragment(int position, Bundle extras) {
        int mode = exclusiveMode ? this.mode : position;
        ComponentFragment fragment = null;

        if (mode == 0) {
            eventFragment = new EventFragment();
            fragment = eventFragment;
        } else {
            taskFragment = new TaskFragment();
            fragment = taskFragment;
        }
        fragment.setArguments(extras);
        return fragment;
    }

}
