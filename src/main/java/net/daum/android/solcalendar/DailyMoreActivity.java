/*
 * Lists one day's events. Tapping one opens it in ComponentActivity, and a move result coming back
 * from there is passed on only when it points somewhere other than the tapped event's start.
 */
package net.daum.android.solcalendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.DefaultPopupActionBar;
import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.util.CommonUtils;

/**
 * Lists one day's events passed in by createIntent. Back or the bar's up button (action 5)
 * returns a move intent for that date.
 */
public class DailyMoreActivity extends BasePopupCalendarActivity implements AdapterView.OnItemClickListener,
        ActionBar.OnActionBarEventListener {
    public static final String TAG = DailyMoreActivity.class.getSimpleName();

    /**
     * Day being listed, in milliseconds; used for the title and for the move result when leaving.
     */
    long date;
    ArrayList<SimpleComponent> events;
    /**
     * Start of the event tapped last, compared with the moveDate that comes back.
     */
    private long lastStartTime;

    public static Intent createIntent(Context context, long date, ArrayList<SimpleComponent> events) {
        Intent intent = new Intent(context, DailyMoreActivity.class);
        intent.putExtra("date", date);
        intent.putExtra("EVENT", events);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_more_list);

        Intent intent = getIntent();
        // A missing date falls back to now.
        date = intent.getLongExtra("date", System.currentTimeMillis());
        events = intent.getParcelableArrayListExtra("EVENT");

        final DefaultPopupActionBar actionBar = new DefaultPopupActionBar(this);
        getActionBarController().registActionBar(actionBar);
        actionBar.setOnActionBarEventListener(this);
        actionBar.setTitle(CommonUtils.getFullDateTime(this, date, null));

        ListView listView = (ListView)findViewById(R.id.daily_list);
        listView.setAdapter(new DailyEventAdapter(this, events));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.setScreen("일뷰 더보기");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears the analytics screen name set in onResume.
        Analytics.setScreen((String) null);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        Intent result = new Intent();
        // The result code and data come from CalendarActivity for date, using the application
        // context.
        setActivityResult(CalendarActivity.getMoveCurrentResultCodeAndBindData(getApplicationContext(), result, date),
                result);
        finish();
    }

    @Override
    public void onAction(int id, Object... extras) {
        if (id == ActionBar.ACTION_DONE) {
            finishWithResult();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request 0 from onItemClick with result code 2. If moveDate equals the
        // tapped event's start, the list stays open; otherwise the result is forwarded and the
        // list closes. For example, tapping a 09:00 event and getting back moveDate 09:00 keeps
        // the list.
        if (resultCode == 2 && requestCode == 0) {
            if (data.getLongExtra("moveDate", 0) != lastStartTime) {
                setResult(resultCode, data);
                finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes events directly, because the adapter is built from the same list.
        SimpleComponent model = events.get(position);

        lastStartTime = model.getStart();

        Intent intent = ComponentActivity.createIntentForAction(this, Intent.ACTION_VIEW,
                model.getId(), model.getStart(), model.getEnd());
        ComponentActivity.setIncomingSource(intent, "일뷰 더보기");
        startActivityForResult(intent, 0);
    }

}
