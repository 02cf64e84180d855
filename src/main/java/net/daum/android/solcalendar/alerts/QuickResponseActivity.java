/*
 * Shows the calendar alerts that have fired in a list that appears over the lock screen, where
 * each alert can be opened, shared, snoozed or dismissed, and a close button dismisses all of
 * them. The launch intent carries a serialized list of NotificationInfo, but each resume or new
 * intent re-queries the alerts provider through an async handler, and that result replaces the
 * shared mNotifications list. The adapter, the item actions and the count view all read this one
 * list. Each item action passes the event id and instance times to DismissAlarmsService or
 * SnoozeAlarmsService, removes the item from the list, and then refreshes the view or finishes
 * once nothing is left.
 */
package net.daum.android.solcalendar.alerts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.AsyncQueryService;
import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.ReminderHelper;
import net.daum.mf.tiara.TiaraBaseActivity;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

import org.apache.commons.lang.StringUtils;

public class QuickResponseActivity extends TiaraBaseActivity implements View.OnClickListener {
    private static final String TAG = QuickResponseActivity.class.getSimpleName();
    /**
     * The adapter reads this list directly, so every change to it must be followed by
     * refreshListView() for the rows and count to update. A query result replaces it whole, and
     * the item actions remove single entries by position.
     */
    ArrayList<NotificationInfo> mNotifications;
    QueryHandler mQueryHandler;
    ListView mListView;
    ListAdapter mAdpater;
    ImageButton mCloseAllBtn;
    TextView mCountView;

    private static final long SECOND = 1000L;
    private static final long MINITE = 60 * 1000L;
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * Holds the time of the last item click that was accepted, in milliseconds;
     * mItemOnClickListener uses it to drop repeated clicks.
     */
    long mClickedTime = 0;

    private static final String PARAM_NOTIFICATION_INFOS_KEY = "eventids";

    /**
     * The list is stored as a Serializable extra under "eventids", the same key onCreate reads.
     * NEW_TASK lets a non-activity context start it, and SINGLE_TOP with CLEAR_TOP sends a
     * relaunch to onNewIntent of a running instance rather than creating a second one.
     */
    public static Intent newLaunchIntent(Context context, ArrayList<NotificationInfo> mNotifications) {
        Intent intent = new Intent();
        long sys = System.currentTimeMillis();
        intent.putExtra(PARAM_NOTIFICATION_INFOS_KEY, mNotifications);
        // Give each launch intent a unique action
        intent.setAction(context.getPackageName() + ".QUICK." + sys);
        intent.setClass(context, QuickResponseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.quick_response_layout);
        // These flags turn the screen on, show the window above the keyguard and dismiss the
        // keyguard, so a locked device still shows the alerts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        mCountView = (TextView)findViewById(R.id.alert_count);
        mCloseAllBtn = (ImageButton)findViewById(R.id.alert_close);
        mListView = (ListView)findViewById(R.id.alert_list);
        Intent intent = getIntent();
        if (intent != null) {
            // finish() only marks the activity as finishing and onCreate carries on, so the
            // handler, adapter and listener below are still set up when the extra is null or
            // empty.
            mNotifications = (ArrayList<NotificationInfo>)intent.getSerializableExtra(PARAM_NOTIFICATION_INFOS_KEY);
            if (mNotifications == null || mNotifications.size() == 0) {
                finish();
            }
        }

        mQueryHandler = new QueryHandler(this);

        mAdpater = new ListAdapter(this);
        mListView.setAdapter(mAdpater);

        mCloseAllBtn.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extras of the new intent are not read here; the list is rebuilt from the provider
        // query.
        loadAlerts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries every time the activity returns to the foreground, so alerts handled
        // elsewhere while it was hidden drop out of the list.
        loadAlerts();
    }

    /**
     * The column order must match the INDEX_ constants below, because buildNotifications reads the
     * cursor by those positions.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",                                                      // 0
        "title",                                                    // 1
        "eventLocation",                                            // 2
        "allDay",                                                   // 3
        "begin",                                                    // 4
        "end",                                                      // 5
        "event_id",                                                 // 6
        CompatibleCalendarContract.CalendarAlerts.CALENDAR_COLOR,   // 7
        "rrule",                                                    // 8
        "hasAlarm",                                                 // 9
        "state",                                                    // 10
        "alarmTime",                                                // 11
    };

    // The index of the PROJECTION columns
    public static final int INDEX_ROW_ID = 0;
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_EVENT_LOCATION = 2;
    public static final int INDEX_ALL_DAY = 3;
    public static final int INDEX_BEGIN = 4;
    public static final int INDEX_END = 5;
    public static final int INDEX_EVENT_ID = 6;
    public static final int INDEX_COLOR = 7;
    public static final int INDEX_RRULE = 8;
    public static final int INDEX_HAS_ALARM = 9;
    public static final int INDEX_STATE = 10;
    public static final int INDEX_ALARM_TIME = 11;

    /**
     * Selects only alert rows whose state column equals 1. The value is passed as a string
     * selection argument.
     */
    private static final String SELECTION = "state=?";
    private static final String[] SELECTIONARG = new String[] {Integer.toString(1)};

    /**
     * Returns null for a null cursor, and refreshListView treats that as an empty list and
     * finishes. moveToPosition(-1) rewinds the cursor so the loop starts at the first row. Only
     * the title, location, begin, end, event_id and allDay columns are copied, and any nonzero
     * allDay value counts as true.
     */
    ArrayList<NotificationInfo> buildNotifications(Cursor cursor) {
        if (cursor == null)
            return null;

        ArrayList<NotificationInfo> notifications = new ArrayList<NotificationInfo>();

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            NotificationInfo e = new NotificationInfo();
            e.eventName = cursor.getString(INDEX_TITLE);
            e.location = cursor.getString(INDEX_EVENT_LOCATION);
            e.startMillis = cursor.getLong(INDEX_BEGIN);
            e.endMillis = cursor.getLong(INDEX_END);
            e.eventId = cursor.getLong(INDEX_EVENT_ID);
            e.allDay = cursor.getInt(INDEX_ALL_DAY) == 0 ? false : true;
            notifications.add(e);
        }

        return notifications;
    }

    void initCount() {
        if (mNotifications != null && mNotifications.size() > 0)
            mCountView.setText("" + mNotifications.size());
        else
            mCountView.setText("0");
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() already finishes the activity, and dismissAll() then sends a
        // dismissal for every alert that is still listed, so backing out clears all of them.
        super.onBackPressed();

        dismissAll();
    }

    @Override
    public void onClick(View v) {
        // Only the close-all button is registered with this listener, so any click that reaches it
        // dismisses every alert.
        dismissAll();
    }

    void loadAlerts() {
        Uri uri = CompatibleCalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE;
        // Uses token 0 and a null cookie, and sorts by start time and then title. The cursor comes
        // back in QueryHandler.onQueryComplete.
        mQueryHandler.startQuery(0, null, uri, PROJECTION, SELECTION, SELECTIONARG, "begin ASC,title ASC");
    }

    /**
     * Caches the child views of a row so a recycled convertView skips the findViewById calls.
     */
    class ViewHolder {
        TextView title;
        TextView time;
        TextView desc;
        View content;
        ImageButton shareBtn;
        Button snoozeBtn;
        Button okBtn;
    }

    class ListAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mNotifications != null ? mNotifications.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mNotifications == null ? null : mNotifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled (int position) {
            // Rows cannot be selected as a whole. Input goes only through the content area and the
            // three buttons of each row.
            return false;
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.quick_response_item, null);
                holder.title = (TextView)convertView.findViewById(R.id.alert_title);
                holder.time = (TextView)convertView.findViewById(R.id.alert_time);
                holder.desc = (TextView)convertView.findViewById(R.id.alert_desc);
                holder.content = convertView.findViewById(R.id.alert_content);
                holder.shareBtn = (ImageButton)convertView.findViewById(R.id.alert_share);
                holder.snoozeBtn = (Button)convertView.findViewById(R.id.alert_snooze);
                holder.okBtn = (Button)convertView.findViewById(R.id.alert_ok);
                // All four child views share one listener, which is attached once when the row is
                // inflated; it tells the rows apart by the position kept in each view's tag.
                holder.content.setOnClickListener(mItemOnClickListener);
                holder.shareBtn.setOnClickListener(mItemOnClickListener);
                holder.snoozeBtn.setOnClickListener(mItemOnClickListener);
                holder.okBtn.setOnClickListener(mItemOnClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Tags are reset on every bind because a recycled view can move to a different
            // position.
            holder.content.setTag(position);
            holder.shareBtn.setTag(position);
            holder.snoozeBtn.setTag(position);
            holder.okBtn.setTag(position);

            NotificationInfo notification = (NotificationInfo)getItem(position);
            String title = notification.eventName;
            // A null or whitespace-only title is shown as the empty-title string.
            if (title == null || StringUtils.isEmpty(title.trim()))
                title = getString(R.string.event_title_empty);
            holder.title.setText(title);
            String orgTime = AlertUtils.formatTime(mContext, notification.startMillis, notification.allDay);
            String remainTime = getRemainingTime(notification.startMillis,  notification.allDay);
            String time = orgTime + " " + remainTime;
            SpannableStringBuilder sps = new SpannableStringBuilder(time);
            // Colors everything from the end of the formatted start time onward, which is the
            // space plus the remaining time. For example, "10:00" followed by "in 5 min" gives
            // colored indices 5 to 14. For an all-day event the remaining text is empty, so only
            // the trailing space is colored.
            sps.setSpan(new ForegroundColorSpan(0xFF4ECDC4), orgTime.length(), time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.time.setText(sps);

            String loc = notification.location;
            // Both branches set the visibility because a recycled row may still show the previous
            // item's location.
            if (!StringUtils.isEmpty(loc)) {
                holder.desc.setText(loc);
                holder.desc.setVisibility(View.VISIBLE);
            } else
                holder.desc.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * AsyncQueryService runs the provider calls off the UI thread and reports results through the
     * callbacks below.
     */
    private class QueryHandler extends AsyncQueryService  {
        public QueryHandler(Context context) {
            super(context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            try {
                // If the activity is finishing, the views are not touched, but the finally block
                // still closes the cursor.
                if (isFinishing()) {
                    return;
                }
                mNotifications = buildNotifications(cursor);
                refreshListView();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
        }
    }

    void refreshListView() {
        // With two or more alerts the list gets a fixed height of 305dp and scrolls. With one
        // alert or none it wraps its content.
        if (mListView != null && mNotifications != null && mNotifications.size() > 1) {
            ViewGroup.LayoutParams lp = mListView.getLayoutParams();
            lp.height = CommonUtils.convertDipToPixels(getApplicationContext(), 305.0F);
            mListView.setLayoutParams(lp);
        } else {
            ViewGroup.LayoutParams lp = mListView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mListView.setLayoutParams(lp);
        }
        if (mAdpater != null)
            mAdpater.notifyDataSetChanged();

        initCount();

        // The count is updated before the empty check, so an empty result shows "0" while the
        // activity finishes.
        if (mNotifications == null || mNotifications.size() == 0)
            finish();
    }

    View.OnClickListener mItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long time = System.currentTimeMillis();
            // Drops any click that comes within 500 ms of the last accepted one. For example,
            // clicks at 1000 and 1300 leave only the first, and a click at 1600 is accepted.
            if (time - mClickedTime < 500)
                return;
            mClickedTime = time;

            // The tag holds the position set in getView. If the list has shrunk since then, the
            // position is stale, so the main calendar opens with argument 1 and every remaining
            // alert is dismissed.
            int position = (Integer)v.getTag();
            if (mNotifications == null || mNotifications.size() <= position) {
                Intent intent = CalendarActivity.newLaunchIntent(QuickResponseActivity.this, 1);
                startActivity(intent);
                dismissAll();
                return;
            }
            switch(v.getId()) {
            case R.id.alert_content:
                show(position);
                break;
            case R.id.alert_share:
                share(position);
                break;
            case R.id.alert_snooze:
                snooze(position);
                break;
            case R.id.alert_ok:
                dismiss(position);
                break;
            }
        }
    };

    /**
     * Collects every listed event id into one array under the "eventids" key, sends it with a
     * DISMISS action, and finishes. When the list is null, nothing is sent and the activity stays
     * open.
     */
    private void dismissAll() {
        if (mNotifications != null) {
            long[] eventIds = new long[mNotifications.size()];
            for (int i = 0; i < mNotifications.size(); i++)
                eventIds[i] = mNotifications.get(i).eventId;

            Intent intent = new Intent();
            intent.setClass(this, DismissAlarmsService.class);
            intent.putExtra(PARAM_NOTIFICATION_INFOS_KEY, eventIds);
            intent.setAction(getPackageName() + ".DISMISS");
            startService(intent);
            finish();
        }
    }

    /**
     * Dismisses a single instance by event id and start and end times. The item is removed from
     * the list right away instead of waiting for a re-query.
     */
    private void dismiss(int position) {
        NotificationInfo notification = mNotifications.get(position);
        Intent intent = new Intent();
        intent.setClass(this, DismissAlarmsService.class);
        intent.putExtra("eventstart", notification.startMillis);
        intent.putExtra("eventend", notification.endMillis);
        intent.putExtra("eventid", notification.eventId);
        intent.setAction(getPackageName() + ".DISMISS");
        startService(intent);
        mNotifications.remove(position);
        if (mNotifications.size() > 0) {
            refreshListView();
        } else {
            finish();
        }

    }

    /**
     * Logs an analytics event and asks DismissAlarmsService to share this instance. It then
     * removes the item and calls dismissAll(), so sharing one alert also dismisses all the others
     * and closes the screen.
     */
    private void share(int position) {

        TiaraEventTrackParamsBuilder param = TiaraEventTrackParamsBuilder.createBuilder(
                "SolCalendar","main", "alram_event_share", "",
                getPageUniqueId(), null, 0, 0);

        TiaraManager.getInstance().trackEvent(param);

        NotificationInfo notification = mNotifications.get(position);
        Intent intent = new Intent();
        intent.setClass(this, DismissAlarmsService.class);
        intent.putExtra("eventstart", notification.startMillis);
        intent.putExtra("eventend", notification.endMillis);
        intent.putExtra("eventid", notification.eventId);
        intent.putExtra("shareevent", true);
        intent.setAction(getPackageName() + ".SHARE");
        startService(intent);
        mNotifications.remove(position);
        dismissAll();
    }

    /**
     * Asks DismissAlarmsService, with a CLICK action and the showevent flag, to open this
     * instance. Like share(), it then dismisses every other alert and finishes.
     */
    private void show(int position) {
        NotificationInfo notification = mNotifications.get(position);
        Intent intent = new Intent();
        intent.setClass(this, DismissAlarmsService.class);
        intent.putExtra("eventstart", notification.startMillis);
        intent.putExtra("eventend", notification.endMillis);
        intent.putExtra("eventid", notification.eventId);
        intent.putExtra("showevent", true);
        intent.setAction(getPackageName() + ".CLICK");
        startService(intent);
        mNotifications.remove(position);
        dismissAll();
    }

    /**
     * The snooze intent sets no action, and the service tells the instance apart only by its id
     * and start and end times.
     */
    private void snooze(int position) {
        NotificationInfo notification = mNotifications.get(position);
        Intent intent = new Intent();
        intent.setClass(this, SnoozeAlarmsService.class);

        intent.putExtra("eventid", notification.eventId);
        intent.putExtra("eventstart", notification.startMillis);
        intent.putExtra("eventend", notification.endMillis);
        startService(intent);
        mNotifications.remove(position);
        if (mNotifications.size() > 0) {
            refreshListView();
        } else {
            finish();
        }
    }

    /**
     * Returns an empty string for all-day events. Otherwise it counts the whole minutes from now,
     * in the user's time zone, to the start; Java integer division truncates toward zero, so a
     * start 90 seconds ahead gives 1 and one 30 seconds past gives 0. A positive value means the
     * event is still ahead.
     */
    private String getRemainingTime(long startTimeMills, boolean allDay) {

        if (allDay) {
            return "";
        }
        final Time t = new Time(TimeUtils.getTimeZone(this));
        t.setToNow();
        int beforeOrAfter = (int) ((startTimeMills - t.toMillis(false)) / (MINITE));
        return TimeUtils.getReminderString(this, beforeOrAfter, ReminderHelper.agoStringIndex(getApplicationContext()), ReminderHelper.afterStringIndex(getApplicationContext()));

    }

}
