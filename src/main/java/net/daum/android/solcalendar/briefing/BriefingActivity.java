/*
 * Shows today's briefing: a pull-to-refresh list of today's events and tasks, a weather header
 * inside the empty view, and a button for writing a new event. onCreate registers content
 * observers and builds the views and the EventLoader. onResume starts the loader thread, computes
 * today's Julian day, resets the adapter and starts three loads (events, components, tasks).
 * markPartLoaded refreshes the list only once adapter.isLoaded reports that every part has
 * arrived. Taps on list rows open event, task, goal or calendar screens, chosen by the row's view
 * type.
 */
package net.daum.android.solcalendar.briefing;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;

import com.android.internal.provider.CompatibleCalendarContract;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.EventInfoActivity;
import net.daum.android.solcalendar.EventLoader;
import net.daum.android.solcalendar.Analytics;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.briefing.pulltorefresh.PullToRefreshListView;
import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.provider.Contract;
import net.daum.android.solcalendar.task.TaskAlertDao;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherModel;

public class BriefingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * setupViews reads "briefing" as the analytics source, with null falling back to a default
     * label, and reads "goal_mode" for the adapter. CLEAR_TOP means an instance already in the
     * task has the activities above it cleared instead of a second copy being stacked.
     */
    public static Intent createIntent(Context context, String source, boolean goalMode) {
        Intent intent = new Intent(context, BriefingActivity.class);
        intent.putExtra("briefing", source);
        intent.putExtra("goal_mode", goalMode);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Only startWriteEvent uses this code. onActivityResult finishes the briefing whenever a
     * result for it returns, whatever the result code.
     */
    static final Integer CLOSE_REQUEST = 1; // request code for onActivityResult
    /**
     * Set as the home button's tag; onClick dispatches by view id, not by this tag.
     */
    static final Integer HOME_TAG = 0;
    PullToRefreshListView briefingList;
    BriefingAdapter adapter;
    private View writeButton;
    ImageView homeButton;
    private EventLoader dataSource;
    private BriefingObserver observer;
    /**
     * Recomputed on every onResume. loadBriefingData passes it as the first day to load, so it
     * must be set before any load starts.
     */
    private int todayJulianDay;

    /**
     * onItemClick subtracts this from list positions, because the pull-to-refresh list places its
     * header rows ahead of the adapter's rows.
     */
    private int headerCount = 0; // ListView headerCount

    private AbsListView.OnScrollListener scrollListener = new BriefingScrollListener(this);

    final Comparator<SimpleComponent> eventComparator = new SimpleComponentComparator(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.briefing_layout);

        final Window window = getWindow();
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Slide-in pair for entering; onBackPressed plays the reverse pair.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Observers are registered once here and removed only in onDestroy, so they stay active
        // while the activity is paused.
        registerObservers();
        setupViews();
    }

    private void registerObservers() {
        observer = new BriefingObserver(this);

        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        // notifyForDescendants is true, so changes under any child URI of either authority also
        // reach the observer.
        contentResolver.registerContentObserver(CompatibleCalendarContract.Events.CONTENT_URI, true, observer);
        contentResolver.registerContentObserver(Uri.parse("content://" + Contract.AUTHORITY), true, observer);

        TaskAlertDao.registerObserver(observer);
    }

    private void unregisterObservers() {
        if (observer != null) {
            // One unregister call detaches the observer from every URI it was registered for. It
            // uses the application context's resolver, matching registerObservers.
            getApplicationContext().getContentResolver().unregisterContentObserver(observer);
            TaskAlertDao.unregisterObserver(observer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // dataSource is created in setupViews during onCreate, so it exists by now. Its thread is
        // stopped again in onPause.
        dataSource.startBackgroundThread();

        // Determine current day
        Time time = new Time(TimeZoneUtils.getTimeZone(getApplicationContext()));
        time.set(System.currentTimeMillis());
        // The day number comes from local wall time plus the zone offset, so day boundaries follow
        // the app's time zone rather than UTC.
        todayJulianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);

        // Clears the earlier results so the adapter waits for a fresh round of all three parts.
        if (adapter != null) {
            adapter.reset();
        }
        loadBriefingData(true); // loads events
        loadBriefingData(false); // loads tasks
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataSource.stopBackgroundThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterObservers();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the event write screen
        if (requestCode == CLOSE_REQUEST) {
            finish();
        }
    }

    private void setupViews() {
        String source = null;
        Intent intent = getIntent();
        source = intent.getStringExtra("briefing");
        trackSource((source == null) ? "메뉴" : source);

        // data source
        dataSource = new EventLoader(getApplicationContext());

        // load adapter with empty data
        adapter = new BriefingAdapter(this, intent.getBooleanExtra("goal_mode", false));
        adapter.setOnLoadListener(new AdapterLoadListener(this));

        briefingList = (PullToRefreshListView) findViewById(R.id.briefing_list);
        briefingList.setAdapter(adapter);
        briefingList.setOnItemClickListener(this);

        briefingList.setOnScrollListener(scrollListener);
        // empty view
        View emptyView = findViewById(android.R.id.empty);
        // The weather is bound into the empty view before it is attached, so a day with no rows
        // shows today's weather instead of a blank list.
        loadWeather(emptyView);

        briefingList.setEmptyView(emptyView);

        briefingList.setOnRefreshListener(new BriefingRefreshListener(this));

        briefingList.setItemsCanFocus(true);

        homeButton = (ImageView) findViewById(R.id.home);
        homeButton.setTag(HOME_TAG);
        homeButton.setOnClickListener(this);

        writeButton = findViewById(R.id.briefing_write);
        writeButton.setOnClickListener(this);
        // Pixel sum of 17 dp and 32 dp, computed once during setup.
        listPadding = DisplayUtils.dpToPx(getApplicationContext(), 17.0F) + DisplayUtils.dpToPx(getApplicationContext(), 32.0F);
        // Read after setAdapter, so the count includes headers the pull-to-refresh view has
        // already added.
        headerCount = ((ListView) briefingList.getRefreshableView()).getHeaderViewsCount();
    }

    int listPadding;

    /**
     * Records the screen view with its launch source. One extra event flags missing location
     * consent, and another flags arrival from one specific notification source label.
     */
    private void trackSource(String source) {
        Analytics.trackScreen("브리핑화면", source);
        if (!AppWidgetPrefs.isLocationAgreed(getApplicationContext())) {
            Analytics.trackEvent("브리핑화면", "위치 동의 안함", null, null);
        }
        if ("브리핑 알림".equals(source)) {
            Analytics.trackEvent("retention", "주기", null, null);
        }
    }

    /**
     * v is the list's empty view. bindEmptyView fills it for the current time first. The
     * background is replaced only when location use is agreed and the cached weather has not
     * expired; a null weather model falls back to icon index 0.
     */
    public void loadWeather(View v) {
        long when = System.currentTimeMillis();
        Context context = getApplicationContext();
        BriefingAdapter.bindEmptyView(context, v, when);

        if (AppWidgetPrefs.isLocationAgreed(context) && !WeatherCache.getInstance().isExpired()) {
            WeatherModel weather = WeatherCache.getInstance().get(System.currentTimeMillis());
            Bitmap icon = WeatherHelper.getInstance().getBitmap(context, R.array.weather_icon_for_gnb, (weather != null) ? weather.type : 0);
            // A null return leaves the background unchanged.
            if (icon != null) {
                v.findViewById(R.id.weather_bg).setBackgroundDrawable(new BitmapDrawable(context.getResources(), icon));
            }
        }
    }

    /**
     * With true, one background query fills a fresh list with events for one day starting at
     * todayJulianDay and hands it to the callback. With false, two loads start, one for components
     * and one for tasks. One call of each therefore puts three parts in flight.
     */
    public void loadBriefingData(boolean events) {
        if (events) {
            final ArrayList<AbstractEventModel> allEvents = new ArrayList<AbstractEventModel>();
            // Each call gets its own list, so two overlapping event queries never share one.
            dataSource.loadEventsInBackground(allEvents, todayJulianDay, 1, new EventLoadCallback(this, allEvents), null);
        } else {
            TaskAlertDao.loadComponents(new ComponentLoadCallback(this));
            TaskAlertDao.loadTasks(new TaskLoadCallback(this));
        }
    }

    /** Loads today's rows again (a change seen by the observer, a pull to refresh). */
    void reload() {
        adapter.reset();
        loadBriefingData(true);
        loadBriefingData(false);
    }

    int getTodayJulianDay() {
        return todayJulianDay;
    }

    // once all parts are loaded (mask 7), the list is refreshed
    public synchronized void markPartLoaded(int part) {
        // The adapter forgets its parts at each reset, so a new load waits for all three parts.
        if (adapter.isLoaded()) {
            // Runs under the activity's lock, so completions that arrive together refresh the list
            // one at a time.
            adapter.notifyDataSetChanged();

            // A zero schedule count hides the write button and logs an analytics event; any
            // nonzero count shows the button again.
            if (adapter.getScheduleCount() == 0) {
                Analytics.trackEvent("브리핑화면", "오늘 스케줄 없음", null, null);
                writeButton.setVisibility(View.GONE);
            } else {
                writeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // get all events summary
    // [0]: events count, [1]: goals count, [2]: all-day events count, [3]: timed events count
    private int[] countByType(ArrayList<SimpleComponent> events) {
        int[] counter = new int[4];
        int countAllDay = 0;
        int countNotAllDay = 0;
        int countGoals = 0;
        int overAllCount = 0;
        for (SimpleComponent event : events) {
            if (event instanceof CalendarItem) {
                ++countGoals;
            } else {
                if (event.isAllDay()) {
                    ++countAllDay;
                } else {
                    ++countNotAllDay;
                }
                ++overAllCount;
            }
        }
        counter[0] = overAllCount;
        counter[1] = countGoals;
        counter[2] = countAllDay;
        counter[3] = countNotAllDay;
        return counter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only home and write are handled; any other view reaching this listener falls through
            // the switch and does nothing.
            case R.id.home: {
                onBackPressed();
            }
            break;
            case R.id.briefing_write: {
                // Passes no promotion URL; the string becomes the write screen's incoming source.
                startWriteEvent(this, null, "브리핑 화면 쓰기 버튼");
                Analytics.trackEvent("브리핑화면", "이벤트 쓰기 버튼", null, null);
            }
            break;
        }
    }

    /**
     * Opens the insert screen with start and end both set to the current instant. It is started
     * for a result so that the briefing closes when that screen returns.
     */
    public void startWriteEvent(Activity activity, String promotionUrl, String source) {
        final Time time = new Time(TimeZoneUtils.getTimeZone(activity));
        time.setToNow();
        final long ts = System.currentTimeMillis();
        final Intent intent = ComponentActivity.createTitledIntent(activity, Intent.ACTION_INSERT, promotionUrl, ts, ts);
        if (source != null) {
            ComponentActivity.setIncomingSource(intent, source);
        }
        activity.startActivityForResult(intent, CLOSE_REQUEST); // CLOSE_REQUEST is the requestCode, when activity close this callback called with same requestCode
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count header rows but adapter indexes do not. With one header, position 3
        // maps to index 2, and a tap on the header (position 0) is clamped to index 0.
        int index = (position - headerCount < 0) ? 0 : position - headerCount; // skip header views
        // Type 1 opens an event, type 2 a single task, type 3 the calendar screen, and type 7 the
        // goal row; any other type does nothing.
        switch (adapter.getItemViewType(index)) {
            case 1: {
                Analytics.trackEvent("브리핑화면", "이벤트 확인", null, null);

                Object item = adapter.getItem(index);
                Intent intent;
                // Holiday items get their own info-screen intent; every other item is opened by id
                // with its start and end times.
                if (item instanceof HolidayEvent) {
                    intent = EventInfoActivity.newLaunchIntent(this, (HolidayEvent) item);
                } else {
                    SimpleComponent event = (SimpleComponent) item;
                    intent = ComponentActivity.createIntentForAction(this, Intent.ACTION_VIEW, event.getId(), event.getStart(), event.getEnd());
                    ComponentActivity.setIncomingSource(intent, "브리핑화면");
                }
                startActivity(intent);
            }
            break;

            case 2: {
                Analytics.trackEvent("브리핑화면", "할일 확인", null, null);

                SimpleComponent goal = (SimpleComponent) adapter.getItem(index);
                Intent intent = ComponentActivity.createComponentIntent(this, Intent.ACTION_VIEW, goal.getId());
                ComponentActivity.setIncomingSource(intent, "브리핑화면");
                startActivity(intent);
            }
            break;
            case 3: {
                Analytics.trackEvent("브리핑화면", "할일 더보기", null, null);

                Intent goalIntent = CalendarActivity.newLaunchIntent(getApplicationContext(), 4);
                ComponentActivity.setIncomingSource(goalIntent, "브리핑화면");
                startActivity(goalIntent);
            }
            break;

            case 7: {
                CalendarItem goal = adapter.getGoal();
                // With no goal, the first tap reveals the goal list and later taps do nothing. A
                // goal that is present is opened by its id.
                if (!adapter.isGoalListVisible() && (goal == null)) { // no goal yet
                    adapter.setGoalListVisible(true);
                } else {
                    if (goal != null) {
                        Analytics.trackEvent("브리핑화면", "목표 확인", null, null);
                        Intent goalIntent = ComponentActivity.createComponentIntent(this, Intent.ACTION_VIEW, goal.getId());
                        ComponentActivity.setIncomingSource(goalIntent, "브리핑화면");
                        startActivity(goalIntent);
                    }
                }
            }
            break;
        }
    }

    // compare two goals
    final int compareGoals(CalendarItem goal1, CalendarItem goal2) {
        // Incomplete goals order before completed ones: (open, done) gives -1 and (done, open)
        // gives 1. Two goals in the same state return 0, so a stable sort keeps their earlier
        // order.
        int compare = 0;
        if (goal1.isCompleted() && goal2.isCompleted()) {
            compare = 0;
        } else if (!goal1.isCompleted() && goal2.isCompleted()) { // complete goals come later
            compare = -1;
        } else if (goal1.isCompleted() && !goal2.isCompleted()) { // complete goals come later
            compare = 1;
        }
        return compare;
    }

}
