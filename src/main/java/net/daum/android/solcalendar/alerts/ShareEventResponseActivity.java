/*
 * Builds a text message with a shared link for one event instance and opens the system share
 * chooser. onCreate reads the event id and instance times from the intent; a positive id starts
 * SharedEventUriLoader, and anything else opens the calendar and finishes. The loader callback
 * shows a progress dialog while it works, sends the finished message to a chooser on success, and
 * shows a popup on failure. Cancelling the progress dialog or closing the failure popup opens the
 * event detail screen, or the calendar when there is no id.
 */
package net.daum.android.solcalendar.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.EventInfoActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.shared.SharedEventUriLoader;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;
import net.daum.android.solcalendar.view.widget.CustomProgressDialog;

public class ShareEventResponseActivity extends Activity {
    private static final String TAG = ShareEventResponseActivity.class.getSimpleName();

    public static final String PARAM_EVENT_ID_KEY = "eventid";
    public static final String PARAM_EVENT_START_KEY = "eventstart";
    public static final String PARAM_EVENT_END_KEY = "eventend";
    long mEventId;
    long mEventStart;
    long mEventEnd;

    /**
     * Only the title, location and allDay columns feed the message. The index constants must keep
     * this column order.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
        "_id",
        "title",
        "description",
        "eventLocation",
        "allDay",
        "dtstart",
        "dtend",
        "duration",
        "eventTimezone",
    };

    private static final int EVENT_INDEX_ID = 0;
    private static final int EVENT_INDEX_TITLE = 1;
    private static final int EVENT_INDEX_DESCRIPTION = 2;
    private static final int EVENT_INDEX_EVENT_LOCATION = 3;
    private static final int EVENT_INDEX_ALL_DAY = 4;
    private static final int EVENT_INDEX_DTSTART = 5;
    private static final int EVENT_INDEX_DTEND = 6;
    private static final int EVENT_INDEX_DURATION = 7;
    private static final int EVENT_INDEX_TIMEZONE = 8;

    SharedEventUriLoader mSharedEventUriLoader;
    CustomProgressDialog mDialog;

    /**
     * start and end are the instance times, which are used only to format the time line of the
     * message. NEW_TASK lets a service or other non-activity context launch it.
     */
    public static Intent newLaunchIntent(Context context, long eventId, long start, long end) {
        Intent intent = new Intent();
        intent.setClass(context, ShareEventResponseActivity.class);
        intent.putExtra(PARAM_EVENT_ID_KEY, eventId);
        intent.putExtra(PARAM_EVENT_START_KEY, start);
        intent.putExtra(PARAM_EVENT_END_KEY, end);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedEventUriLoader = new SharedEventUriLoader(this);
        mSharedEventUriLoader.setCallback(mCallback);
        Intent intent = getIntent();
        // Missing extras default to -1, and only a positive id starts the loader. The early return
        // keeps the activity alive until a loader callback finishes it.
        if (intent != null && intent.hasExtra(PARAM_EVENT_ID_KEY)) {
            mEventId = intent.getLongExtra(PARAM_EVENT_ID_KEY, -1L);
            mEventStart = intent.getLongExtra(PARAM_EVENT_START_KEY, -1L);
            mEventEnd = intent.getLongExtra(PARAM_EVENT_END_KEY, -1L);
            if (mEventId > 0) {
                mSharedEventUriLoader.load(mEventId);
                return;
            }
        }
        Intent pcalendar = CalendarActivity.newLaunchIntent(this, 1);
        startActivity(pcalendar);
        finish();
    }

    SharedEventUriLoader.SharedEventUriLoaderCallback mCallback = new SharedEventUriLoader.SharedEventUriLoaderCallback() {
        @Override
        public void onStart() {
            mDialog = CustomProgressDialog.show(ShareEventResponseActivity.this, null, getString(R.string.loading), true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Stops the pending link request before leaving, then takes the same route as
                    // the failure popup.
                    if (mSharedEventUriLoader != null) {
                        mSharedEventUriLoader.cancel();
                    }

                    if (mEventId > 0) {
                        Intent launchIntent = EventInfoActivity.newLaunchIntent(ShareEventResponseActivity.this,
                                mEventId, mEventStart, mEventEnd);
                        // The parent stack is built so that Back from the event detail screen
                        // leads to its declared parent inside the app.
                        TaskStackBuilder.create(ShareEventResponseActivity.this).addParentStack(EventInfoActivity.class)
                                .addNextIntent(launchIntent).startActivities();
                    } else {
                        Intent pcalendar = CalendarActivity.newLaunchIntent(ShareEventResponseActivity.this, 1);
                        startActivity(pcalendar);
                    }
                    finish();
                }
            });
        }

        @Override
        public void onFinish() {
            if (mDialog != null){
                mDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(String uri) {
            // The chooser runs in its own task, so this activity can finish right after starting
            // it.
            openSharedEventActivity(uri);
            finish();
        }

        @Override
        public void onFailed(int reason, String errorCode) {
            // The failure reason and error code are not used; the popup's listener handles all
            // navigation.
            new CustomPopupDialogBuilder(ShareEventResponseActivity.this)
                .setMessage(R.string.error_get_shared_event_uri_failed)
                .setCustomPopupDialogOnClickListener(mFiledPopupDissmissListener)
                .setPositiveButtonText(R.string.ok)
                .create()
                .show();
        }
    };

    CustomPopupDialogBuilder.CustomPopupDialogOnClickListener mFiledPopupDissmissListener = new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
        @Override
        public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
            // finish() only marks the activity as finishing, so the startActivity calls after it
            // still run.
            finish();
            if (mEventId > 0) {
                Intent launchIntent = EventInfoActivity.newLaunchIntent(ShareEventResponseActivity.this,
                        mEventId, mEventStart, mEventEnd);
                TaskStackBuilder.create(ShareEventResponseActivity.this).addParentStack(EventInfoActivity.class)
                        .addNextIntent(launchIntent).startActivities();
            } else {
                Intent pcalendar = CalendarActivity.newLaunchIntent(ShareEventResponseActivity.this, 1);
                startActivity(pcalendar);
            }
        }
    };

    private void openSharedEventActivity(String sharedUrl) {
        Intent msgIntent = new Intent(Intent.ACTION_SEND);
        msgIntent.setType("text/plain");
        msgIntent.putExtra(Intent.EXTRA_TEXT, getShareSendMessage(mEventId, mEventStart, mEventEnd, sharedUrl));
        Intent sendIntent = Intent.createChooser(msgIntent, getString(R.string.sender_chooser));
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sendIntent);
    }

    /**
     * Reads the event row by id and builds the lines title, formatted instance time, location
     * (only if not empty), postscript string and link, then joins them with newlines. For example,
     * an event with no location gives four lines. messages is cleared for each row, so only the
     * last row's lines are kept. When no row is found or an exception is logged, whatever was
     * collected is joined, which can be an empty string.
     */
    private String getShareSendMessage(long eventId, long instanceStart, long instanceEnd, String uri) {
        Uri copyUri = ContentUris.withAppendedId(CompatibleCalendarContract.Events.CONTENT_URI, eventId);
        Cursor c = null;
        ArrayList<String> messages = new ArrayList<String>();

        try {
            c = getContentResolver().query(copyUri, EVENT_PROJECTION, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    messages.clear();

                    String title = c.getString(EVENT_INDEX_TITLE);
                    String desc = c.getString(EVENT_INDEX_DESCRIPTION);
                    String location = c.getString(EVENT_INDEX_EVENT_LOCATION);
                    boolean allDay = (c.getInt(EVENT_INDEX_ALL_DAY) != 0) ? true : false;
                    String timeInfo = TimeUtils.getDisplayedDatetime(instanceStart, instanceEnd, System.currentTimeMillis(), 
                            TimeUtils.getTimeZone(this), allDay, this);

                    messages.add(title);
                    messages.add(timeInfo);
                    if (!TextUtils.isEmpty(location)) { messages.add(location); }
                    messages.add(getResources().getString(R.string.send_event_msg_postscript));
                    messages.add(uri);
                }
            }
        } catch (Throwable e) {
            DebugUtils.d(TAG, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return TextUtils.join("\n", messages);
    }
}
