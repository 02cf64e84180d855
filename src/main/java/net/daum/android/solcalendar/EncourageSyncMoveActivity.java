/*
 * Lets the user pick a synced calendar to receive the calendar named by the "calendar_id" extra.
 * onCreate starts a query through EventModelHelper, which answers in onFinishQueryCalendarList;
 * that callback rebuilds a list of syncable, non-local calendars grouped under account headers. A
 * CalendarObserver built on the shared handler watches the calendars table between onStart and
 * onStop. Tapping a row records selectedCalendar and selectedView and enables the start button,
 * which hands off to MoveCalendarTask. If no eligible calendar is listed, the account-setup screen
 * opens, and result codes 0 and 2, from it or from the prev and close buttons, are passed back to
 * the caller before finishing.
 */
package net.daum.android.solcalendar;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;
import java.util.Collections;

import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.mf.tiara.TiaraBaseActivity;

public class EncourageSyncMoveActivity extends TiaraBaseActivity implements View.OnClickListener, EventModelHelper.EventModelListener {
    /**
     * What-id of the loading message; showLoadingProgress keeps at most one copy of it pending.
     */
    private static final int MESSAGE_LAODING_PROGRESS = 19790417;
    
    /**
     * Row whose check mark is on, kept in step with selectedCalendar; both are reset whenever the
     * list is rebuilt.
     */
    private View selectedView;
    private CalendarModel selectedCalendar;
    /**
     * Source calendar id, -1 when the extra is absent; it is passed unchanged to MoveCalendarTask.
     */
    private long calendarId;
    /**
     * Cleared once account setup returns RESULT_OK, so a list that is still empty afterwards does
     * not reopen the setup screen.
     */
    private boolean showAccountSetup = true;

    private Handler handler;
    private ContentObserver calendarObserver;
    
    EventModelHelper calendarLoader;
    /**
     * Last list that was shown, compared by id and position against each new load.
     */
    private ArrayList<CalendarModel> calendars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.encourage_sync_move);
        handler = new LoadingHandler(this);

        Intent intent = getIntent();
        calendarId = intent.getLongExtra("calendar_id", -1L);
        String fromCalendarName = intent.getStringExtra("calendar_name");
        findViewById(R.id.prev).setOnClickListener(this);
        ((TextView) findViewById(R.id.from_calendar_name)).setText(fromCalendarName);
        findViewById(R.id.start).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);

        calendarLoader = new EventModelHelper(this, this);

        // A delay of 0 queues the loading message at once; the list arrives later through
        // onFinishQueryCalendarList.
        showLoadingProgress(0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Object tag = v.getTag();
        if (tag != null && tag instanceof CalendarModel) {
            CalendarModel calendar = (CalendarModel) tag;
            // Identity comparison: tapping the row that is already chosen changes nothing.
            if (selectedCalendar == calendar) { // do noting to selected..
                return;
            }
            
            ((TextView) findViewById(R.id.to_calendar_name)).setText(calendar.calendarDisplayName);
            findViewById(R.id.start).setEnabled(true);
            // The previous row's check is cleared before the new one is marked, so only one row is
            // ever shown as selected.
            if (selectedView != null) {
                selectedView.findViewById(R.id.check).setSelected(false);
            }
            v.findViewById(R.id.check).setSelected(true);
            selectedCalendar = calendar;
            selectedView = v;
        } else {
            switch (id) {
                case R.id.prev:
                    // Code 0 means back and 2 means close; onActivityResult forwards the same
                    // codes from the account-setup screen.
                    setResult(0);
                    finish();
                    break;

                case R.id.close:
                    setResult(2);
                    finish();
                    break;

                case R.id.start:
                    startMove();
                    break;
            }
        }
    }


    @Override
    public void onFinishQueryMode(EventModel eventModel) {

    }

    @Override
    public void onFinishQueryCalendarList(ArrayList<CalendarModel> calendars) {
        // The progress view is hidden whether or not a list came back.
        findViewById(R.id.loading_progress).setVisibility(View.GONE);
        boolean loaded = false;
        if (calendars != null && calendars.size() > 0) {
            // The list is sorted before the comparison, so the same calendars returned in a
            // different query order count as unchanged.
            Collections.sort(calendars, new CalendarComparator(this));

            // rebuild the list only when the loaded calendars differ from the shown ones
            if (this.calendars == null || this.calendars.size() != calendars.size()) {
                loaded = true;
            } else {
                // Example: shown ids [3,5] and loaded ids [3,7] differ at index 1, so the list is
                // rebuilt; identical ids return early, which keeps the selection and skips the
                // account-setup check.
                for (int i = 0; i < this.calendars.size(); i++) {
                    CalendarModel saved = this.calendars.get(i);
                    CalendarModel loadedOne = calendars.get(i);
                    if (saved.id != loadedOne.id) {
                        loaded = true;
                        break;
                    }
                }
            }
            if (!loaded) {
                return;
            }
            this.calendars = calendars;
            // A rebuild drops the selection, so start stays disabled until a new row is tapped.
            selectedCalendar = null;
            selectedView = null;
            findViewById(R.id.start).setEnabled(false);

            final LayoutInflater inflater = LayoutInflater.from(this);
            final LinearLayout calendarListLayout = (LinearLayout) findViewById(R.id.calendar_list);
            calendarListLayout.removeAllViews();
            Account lastAccount = null;
            // loaded is reused here and now means that at least one row was added.
            loaded = false;
            for (CalendarModel calendar : calendars) {
                Account account = new Account(calendar.accountName, calendar.accountType);
                // A calendar gets a row only if its account is not the app's own local origin and
                // is syncable for the calendar authority; all others are skipped.
                if (!AccountInfo.isOriginOwnLocal(account) && ContentResolver.getIsSyncable(account, "com.android.calendar") > 0) {
                    // A divider separates each new entry from the one before it, but none is added
                    // before the first child.
                    if (calendarListLayout.getChildCount() > 0) {
                        addDivider(this, calendarListLayout);
                    }
                    // A header is added whenever the account differs from the one in the previous
                    // listed row, so an account appears once only when the sort keeps its
                    // calendars adjacent.
                    if (lastAccount == null || !lastAccount.equals(account)) {
                        TextView title = (TextView) inflater.inflate(R.layout.encourage_sync_move_title_item, calendarListLayout, false);
                        title.setText(account.name);
                        calendarListLayout.addView(title);
                        addDivider(this, calendarListLayout);
                        lastAccount = account;
                    }
                    View item = inflater.inflate(R.layout.encourage_sync_move_calendar_item, calendarListLayout, false);
                    ((TextView) item.findViewById(R.id.name)).setText(calendar.calendarDisplayName);
                    item.setTag(calendar);
                    item.setOnClickListener(this);
                    calendarListLayout.addView(item);
                    loaded = true;
                }
            }
        }
        // Reached with loaded false when the list was null or empty, or when no calendar passed
        // the filter.
        if (!loaded && showAccountSetup) {
            Intent intent = new Intent();
            intent.setClass(this, EncourageSyncAccountActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After setup succeeds, the progress view is shown and the loading message is sent after a
        // delay of 10000 ms.
        if (resultCode == RESULT_OK) {
            showAccountSetup = false;
            showLoadingProgress(10000);
        } else if (resultCode == 2) {
            setResult(2);
            finish();
        } else if (resultCode == 0) {
            setResult(0);
            finish();
        }
    }

    /**
     * Does nothing until a row is chosen. It stops observing calendar changes, disables every row,
     * starts the spinner, relabels the button, and then starts the move from calendarId to
     * selectedCalendar.
     */
    private void startMove() {
        if (selectedView != null) {
            if(calendarObserver != null) {
                ContentResolver contentResolver = getContentResolver();
                contentResolver.unregisterContentObserver(calendarObserver);
            }

            ((ImageView) selectedView.findViewById(R.id.check)).setImageResource(R.drawable.sync_btn_radio_disabled);
            View calendarListLayout = findViewById(R.id.calendar_list);
            DisplayUtils.setEnabledAll(calendarListLayout, false);
            ImageView progress = (ImageView) findViewById(R.id.progress);
            progress.setImageResource(R.drawable.sync_img_refresh);
            progress.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_around_center_point));

            Button startMoveButton = (Button) findViewById(R.id.start);
            startMoveButton.setText(R.string.encourage_sync_moving);
            // setClickable(false) blocks further taps while the button keeps its enabled look.
            startMoveButton.setClickable(false);

            new MoveCalendarTask(this).move(calendarId, selectedCalendar);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The observer is created once and reused across start and stop cycles.
        if(calendarObserver == null) {
            calendarObserver = new CalendarObserver(this, handler);
        }
        ContentResolver contentResolver = getContentResolver();
        // false limits notifications to this URI itself and excludes descendant URIs.
        contentResolver.registerContentObserver(CompatibleCalendarContract.Calendars.CONTENT_URI, false, calendarObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(calendarObserver != null) {
            ContentResolver contentResolver = getContentResolver();
            contentResolver.unregisterContentObserver(calendarObserver);
        }
    }

    private void showLoadingProgress(long delayed) {
        // The progress view is shown only when no message is pending. The remove-then-send order
        // restarts the delay instead of stacking messages: a call with 10000 followed by a call
        // with 0 leaves a single message that is due at once.
        if (!handler.hasMessages(MESSAGE_LAODING_PROGRESS)) {
            findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        }
        handler.removeMessages(MESSAGE_LAODING_PROGRESS);
        handler.sendEmptyMessageDelayed(MESSAGE_LAODING_PROGRESS, delayed);
    }

    private void addDivider(Context context, LinearLayout parent) {
        View divider = new View(context);
        // A full-width divider 0.5 dp high.
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPixel(context, 0.5f)));
        divider.setBackgroundColor(0xffe9e9e9);
        parent.addView(divider);
    }
}
