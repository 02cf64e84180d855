/*
 * Shows a floating reminder for one calendar event or one task above other apps, and folds it into
 * a small icon at the screen edge. A start intent carries an event id or a task id. The matching
 * add method looks the row up, builds an SCReminderLayout and tags it with its window params, open
 * intent and id. It then wires the listeners, adds the view to the WindowManager and, five seconds
 * later, folds it unless it is touched. Folding removes the content window and adds the icon
 * window at the same gravity and y; tapping or flinging the icon reverses this. The fields
 * reminderView, iconView and trashView are null while their window is absent, and dismissReminder
 * removes all three windows and stops observing the row.
 */
package net.daum.android.solcalendar.alerts.reminder;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.internal.provider.CompatibleCalendarContract;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.provider.LocationColumns;
import net.daum.android.solcalendar.task.TaskAlertDao;
import net.daum.android.solcalendar.task.TasksContract;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.DimensionUtils;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.Logger;

public class SCReminderService extends Service {
    /**
     * Used when no "ReminderGravity" preference is saved; its horizontal part picks the edge that
     * the icon and the content shift toward.
     */
    private static final Integer defaultGravity = (Gravity.TOP | Gravity.LEFT);
    /**
     * Converted to pixels in createReminderParams when no "ReminderInitialY" preference is saved;
     * for example, 40 dp at density 3 gives y = 120 px.
     */
    private static final Integer defaultInitialYDp = 40;
    /**
     * Every window here gets x = 0, so gravity alone decides which edge a window sits against.
     */
    private static final Integer initialX = 0;
    /**
     * Raw pixel bound compared with touch x in touchListener: a drag cannot move the content
     * centre left of x = 172.
     */
    static final Integer defaultOffset = 172;
    /**
     * shouldShowGuide allows the guide while the stored count is below this, so it appears on the
     * first three showings counted across reminders.
     */
    static final Integer maxGuideShowCount = 3;
	/**
	 * Created on the thread that builds the service; it runs autoHideTask and delivers the
	 * observer's callbacks.
	 */
	Handler handler = new Handler();
    /**
     * Folded icon window; its tag holds its WindowManager.LayoutParams, and hideReminderIcon sets
     * it back to null after removal.
     */
    LinearLayout iconView;
    /**
     * Content window, or null when no reminder exists; its tags TAG_ID, TAG_PARAMS, TAG_INTENT and
     * TAG_COUNT carry per-reminder state between the methods.
     */
    SCReminderLayout reminderView;
    ImageButton trashView;
    GestureDetector trashGestureDetector;
    /**
     * Built in onCreate and fed every event by touchListener.
     */
    GestureDetector gestureDetector;
    /**
     * Posted five seconds after each start; a touch-down and every hide remove it, so it only
     * folds a reminder that is left alone.
     */
    Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug("autoHideTask execute");
            hideContent();
        }
    };
    /**
     * Rebinds the shown event or task when the observed row changes from outside, and dismisses the
     * reminder when the change is flagged as a self change. A task reminder's check holds its task;
     * an event's id comes from the TAG_ID tag as a string, so that tag must hold a numeric string.
     */
    ContentObserver contentObserver = new ContentObserver(handler) {
        public void onChange(boolean selfChange) {
            Logger.debug("contentOberser execute");
            if (reminderView == null) {

            } else {
                // Only the task paths put a CalendarItem on the check button, so this instance
                // check tells a task reminder from an event one.
                Object task = reminderView.findViewById(R.id.reminder_check).getTag();
                if (!selfChange && task instanceof CalendarItem) {
                    Logger.debug("selfChange = false, bindTaskReminder");
                    bindTaskReminder(((CalendarItem) task).getId());
                } else if (!selfChange) {
                    Long eventId = Long.parseLong((String) reminderView.getTag(R.id.TAG_ID));
                    Logger.debug("selfChange = false, bindReminder");
                    bindEventReminder(eventId);
                } else {
                    Logger.debug("selfChange, remove reminder");
                    // A change reported as a self change drops the reminder instead of rebinding
                    // it.
                    dismissReminder();
                }
            }
        }
    };
    /*
    create, update by Append to ServiceIntent
     */

    public static Intent createEventIntent(Context context, long eventId) {
        // onStartCommand reads this extra and treats -1 as absent, so an event id of -1 is never
        // shown.
        Intent intent = new Intent(context, SCReminderService.class);
        intent.putExtra("extra_event_id", eventId);
        return intent;
    }

    public static Intent createTodoIntent(Context context, long taskId) {
        // Read under its own key, so one intent could carry both an event and a task id.
        Intent intent = new Intent(context, SCReminderService.class);
        intent.putExtra("extra_todo_id", taskId);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("onCreate");
        // The detector needs a Context, so it is built here, before any reminder window can
        // deliver touches.
        gestureDetector = new GestureDetector(this, gestureListener);
    }

    /*
    1. Extract Intent Info -> check & call add
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.debug("onStartCommand : " + flags + "," + startId);
        // If both ids are present, the task reminder ends up shown, because addTaskReminder
        // dismisses the event reminder added just before.
        Long eventId = intent.getLongExtra("extra_event_id", -1L);
        if (eventId != -1L) {
            Logger.info("Has Event ID : " + eventId);
            addEventReminder(eventId);
        }
        long taskId = intent.getLongExtra("extra_todo_id", -1L);
        if (taskId != -1L) {
            Logger.info("Has Task ID : " + taskId);
            addTaskReminder(taskId);
        }
        // Each start posts the fold again; removeCallbacks later drops every pending copy of this
        // Runnable at once.
        handler.postDelayed(autoHideTask, 5000L);
        // If the process is killed, the service is not recreated, so the reminder is not restored.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes every overlay window and the observer so that none outlives the service.
        dismissReminder();
        super.onDestroy();
        Logger.debug("onDestroy");
    }

    /**
     * Refreshes the shown event's title, start, all-day flag and map button in place, without
     * re-adding the window; with no reminder, it builds one through addEventReminder.
     */
    private void bindEventReminder(Long eventId) {
        if (reminderView == null) {
            addEventReminder(eventId);
            return;
        } else {
            Uri eventUri = ContentUris.withAppendedId(CompatibleCalendarContract.Events.CONTENT_URI, eventId);
            // The getString and getInt indexes below depend on this column order.
            String[] eventProjection = new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND
                    , CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_LOCATION};
            Cursor eventCursor = getContentResolver().query(eventUri, eventProjection, null, null, null);
            if (eventCursor == null || eventCursor.getCount() == 0) {
                Logger.info("Cursor null or count=0, Wrong Event Remove Reminder");
                if (eventCursor != null) {
                    eventCursor.close();
                }
                // The event row is gone, so the reminder is removed.
                dismissReminder();
            } else {
                eventCursor.moveToFirst();
                String title = eventCursor.getString(1);
                Long dtStart = eventCursor.getLong(2);
                int allDay = eventCursor.getInt(4);
                String eventLocation = eventCursor.getString(5);
                eventCursor.close();

                // DTEND is not read, and the open intent in TAG_INTENT stays as addEventReminder
                // built it.
                reminderView.setReminder(title, dtStart, Integer.valueOf(allDay));
                bindLocationMap(eventLocation);
            }
        }
    }

    /**
     * Updates the shown task's title and completed state, or adds a new reminder when none exists;
     * a task no longer found by TaskAlertDao dismisses the reminder.
     */
    private void bindTaskReminder(Long taskId) {
        if (reminderView == null) {
            addTaskReminder(taskId);
            return;
        } else {
            CalendarItem item = TaskAlertDao.findTask(taskId.longValue());
            if (item == null) {
                Logger.info("Task null, Wrong Task Remove Reminder");
                dismissReminder();
            } else {
                reminderView.setReminder(item.getTitle(), Boolean.valueOf(item.isCompleted()));
                ImageButton checkButton = (ImageButton) reminderView.findViewById(R.id.reminder_check);
                // Re-tagging hands the fresh item to the check click handler, so it sees the
                // current completed state.
                checkButton.setTag(item);
            }
        }
    }

    /*
    1. Check Cursor -> If Valid, Check Reminder -> create params -> set params & reminder -> show Reminder
     */
    private void addEventReminder(final Long eventId) {
        // Validates the event row before touching any window, so an unknown id only calls
        // dismissReminder.
        Uri eventUri = ContentUris.withAppendedId(CompatibleCalendarContract.Events.CONTENT_URI, eventId);
        String[] eventProjection = new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND
                , CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_LOCATION};
        Cursor eventCursor = getContentResolver().query(eventUri, eventProjection, null, null, null);

        if (eventCursor == null || eventCursor.getCount() == 0) {
            Logger.info("Cursor null or count=0, Wrong Event Remove Reminder");
            if (eventCursor != null) {
                eventCursor.close();
            }
            dismissReminder();
        } else {
            eventCursor.moveToFirst();
            String title = eventCursor.getString(1);
            Long dtStart = eventCursor.getLong(2);
            Long dtEnd = eventCursor.getLong(3);
            int allDay = eventCursor.getInt(4);
            String eventLocation = eventCursor.getString(5);
            eventCursor.close();

            // Only one reminder exists at a time. Dismissing first also unregisters the observer,
            // so it must come before the register call below or it would undo it.
            if (reminderView != null) {
                dismissReminder();
            }

            // notifyForDescendants is false, so only changes to this exact event URI reach the
            // observer.
            getContentResolver().registerContentObserver(eventUri, false, contentObserver);
            reminderView = new SCReminderLayout(this, title, dtStart, Integer.valueOf(allDay));
            // Stored as a string, so the observer parses it back with Long.parseLong.
            reminderView.setTag(R.id.TAG_ID, String.valueOf(eventId));
            // Gravity and y come from the saved preferences, so the new reminder appears where the
            // last one was left.
            WindowManager.LayoutParams params = createReminderParams();
            reminderView.setTag(R.id.TAG_PARAMS, params);
            Intent intent = ComponentActivity.createIntentForAction(getApplicationContext(), Intent.ACTION_VIEW, eventId.longValue(),
                    dtStart.longValue(), dtEnd.longValue());
            ComponentActivity.setDestination(intent, 1);
            // A single tap on the content starts this intent through onSingleTapUp.
            reminderView.setTag(R.id.TAG_INTENT, intent);
            // Must follow the reminderView assignment, because bindLocationMap looks up
            // reminder_map inside it.
            bindLocationMap(eventLocation);
            // setupReminderViews reads TAG_PARAMS, so the params tag has to be set before this
            // call.
            setupReminderViews();
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(reminderView, params);
        }
    }

    /**
     * Shows the map button only when the app's location table has a row whose text equals the
     * event location exactly. The button is hidden and its tag cleared first, so a rebind whose
     * location vanished leaves no stale intent behind.
     */
    private void bindLocationMap(String eventLocation) {
        View mapView = reminderView.findViewById(R.id.reminder_map);
        mapView.setTag(null);
        mapView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(eventLocation)) {
            Logger.debug("eventLocaiton isEmpty");
            return;
        } else {
            String[] projection = new String[]{"_id", "location", "lat", "lng"};
            // Single quotes are doubled to stay inside the SQL literal; a location of O'Hare
            // becomes location='O''Hare'.
            String selection = "location='" + eventLocation.replaceAll("'", "''") + "'";
            Cursor locationCursor = getContentResolver().query(LocationColumns.CONTENT_URI, projection, selection, null, null);
            if (locationCursor != null) {
                if (locationCursor.getCount() > 0) {
                    locationCursor.moveToFirst();
                    String address = locationCursor.getString(1);
                    double lat = locationCursor.getDouble(2);
                    double lng = locationCursor.getDouble(3);
                    // The saved coordinates plus the encoded original text form a geo URI, for
                    // example geo:37.5,127.0?q=City%20Hall.
                    address = "geo:" + lat + "," + lng + "?q=" + Uri.encode(eventLocation);
                    // A Service context has no task to start into, so NEW_TASK is required here.
                    mapView.setTag(new Intent(Intent.ACTION_VIEW, Uri.parse(address)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                locationCursor.close();
            }

            // The tag is non-null only when a location row matched above.
            if (mapView.getTag() != null) {
                mapView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Disabling the button blocks a second tap while the map starts. A failed
                        // start is ignored, and the reminder folds either way.
                        v.setEnabled(false);
                        try {
                            startActivity((Intent) v.getTag());
                        } catch (Exception ex) {

                        }
                        hideContent();
                        v.setEnabled(true);
                    }
                });
                mapView.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
    1. Check Task ID Validation -> If Valid, check create reminder -> create params -> set params & reminder -> show Reminder
     */
    private void addTaskReminder(Long taskId) {
        // TaskAlertDao supplies the task. A null result means there is nothing to show, and any
        // existing reminder is removed.
        final CalendarItem item = TaskAlertDao.findTask(taskId.longValue());

        if (item == null) {
            Logger.info("Task null, Wrong Task Remove Reminder");
            dismissReminder();
        } else {
            if (reminderView != null) {
                dismissReminder();
            }

            // Watches this task's row, so edits made elsewhere rebind it through bindTaskReminder.
            getContentResolver().registerContentObserver(Uri.parse("content://net.daum.android.solcalendar.tasks/tasks/" + item.getId()), false, contentObserver);

            // A task reminder sets no TAG_ID; the observer finds its task through the check
            // button's tag instead.
            reminderView = new SCReminderLayout(this, item.getTitle(), Boolean.valueOf(item.isCompleted()));
            WindowManager.LayoutParams params = createReminderParams();
            reminderView.setTag(R.id.TAG_PARAMS, params);

            ImageButton checkButton = (ImageButton) reminderView.findViewById(R.id.reminder_check);
            checkButton.setTag(item);
            checkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Ticking the check marks the task done, then removes the reminder.
                    CalendarItem task = (CalendarItem) v.getTag();
                    // An already completed task is not written again, but it is still dismissed.
                    // COMPLETED receives the current time in milliseconds.
                    if (!task.isCompleted()) {
                        ContentValues values = new ContentValues();
                        values.put(TasksContract.Tasks.COMPLETED, System.currentTimeMillis());
                        getContentResolver().update(ContentUris.withAppendedId(TasksContract.Tasks.CONTENT_URI, task.getId()), values, null, null);
                    }
                    dismissReminder();
                }
            });
            // Built from the task id alone; a single tap on the content starts it.
            Intent contentIntent = ComponentActivity.createComponentIntent(getApplicationContext(), Intent.ACTION_VIEW, item.getId());
            ComponentActivity.setDestination(contentIntent, 1);
            reminderView.setTag(R.id.TAG_INTENT, contentIntent);

            setupReminderViews();
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Added last, once every tag and listener is in place.
            windowManager.addView(reminderView, params);
        }
    }

    /*
    Set click, touch, key and focus listeners, icons and guide.
     */
    private void setupReminderViews() {
        // Every id, including ones not listed, falls to toggleContent, so all three buttons fold
        // or unfold the content.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.reminder_icon_left:
                    case R.id.reminder_icon_right:
                    case R.id.reminder_close:
                    default:
                        toggleContent();
                        break;
                }
            }
        };
        reminderView.findViewById(R.id.reminder_icon_left).setOnClickListener(onClick);
        reminderView.findViewById(R.id.reminder_icon_right).setOnClickListener(onClick);
        reminderView.findViewById(R.id.reminder_close).setOnClickListener(onClick);

        // Reads the params set by the add method, so this must run after TAG_PARAMS is tagged.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) reminderView.getTag(R.id.TAG_PARAMS);
        // The content shifts 15 dp toward the gravity's edge; at density 2 that is 30 px, giving
        // -30 on the left and +30 on the right.
        int offset = DisplayUtils.dipToPixels(this, 15.0F);
        View contentLayout = reminderView.findViewById(R.id.reminder_whole_layout);
        if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            reminderView.findViewById(R.id.reminder_icon_left).setVisibility(View.VISIBLE);
            reminderView.findViewById(R.id.reminder_icon_right).setVisibility(View.GONE);
            contentLayout.setTranslationX(-offset);
        } else {
            reminderView.findViewById(R.id.reminder_icon_left).setVisibility(View.GONE);
            reminderView.findViewById(R.id.reminder_icon_right).setVisibility(View.VISIBLE);
            contentLayout.setTranslationX(offset);
        }

        // touchListener handles drags and hands every event to gestureDetector to catch taps and
        // flings.
        reminderView.setOnTouchListener(touchListener);
        // Focus is needed both for the key listener to get BACK and for a focus loss to fold the
        // content; the reminder params do not set FLAG_NOT_FOCUSABLE, so the window can take it.
        reminderView.setFocusableInTouchMode(true);
        reminderView.requestFocus();
        reminderView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    Logger.info("KeyDown Dismiss Reminder");
                    dismissReminder();
                    return true;
                }
                return false;
            }
        });
        reminderView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the window loses focus, the content folds to its icon.
                if (hasFocus == false) {
                    hideContent();
                }
            }
        });

        // Each showing with the guide visible raises the stored count; once it reaches three, the
        // guide is hidden.
        if (shouldShowGuide()) {
            incrementGuideCount();
        } else {
            reminderView.findViewById(R.id.reminder_guide).setVisibility(View.GONE);
        }
        // Runs for every new reminder, after all listeners are wired.
        launchFakeActivityIfLocked();
    }

    /**
     * Folds the content on a mainly horizontal fling faster than 400 px/s, in either direction.
     * Returning false on any other fling leaves the release to touchListener's ACTION_UP handling.
     */
    GestureDetector.OnGestureListener gestureListener = (new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            float deltaX = event2.getX() - event1.getX();
            final int SWIPE_THRESHOLD_VELOCITY2 = 400;

            if (Math.abs(deltaX) > Math.abs(event2.getY() - event1.getY()) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY2) {
                Logger.debug("Swipe X : " + deltaX);
            } else {
                return false;
            }
            if (deltaX > 0) {
                Logger.info("swipe to right");
                hideContent();
            } else {
                Logger.info("swipe to left");
                hideContent();
            }
            Logger.debug("Swiped");
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // A tap on the content opens the event or task, then folds the reminder.
            try {
                // Both add paths set TAG_INTENT before the window is added, so a tap always finds
                // an intent here.
                startActivity((Intent) reminderView.getTag(R.id.TAG_INTENT));
            } catch (Exception ex) {
                Logger.warn("open failed : " + ex.getMessage());
            }
            hideContent();
            return true;
        }
    });
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector sees the whole gesture, so it tells a tap and a fling from a drag.
            boolean gesture = gestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancels the pending auto-fold as soon as a finger lands, so the content
                    // cannot fold mid-drag.
                    handler.removeCallbacks(autoHideTask);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The content centre follows the finger, clamped between defaultOffset and
                    // this bound. With screen and view width 1080, maxOffset is 720, and a finger
                    // at x 900 gives a translation of 720 - 540 = 180. At x 100 it gives 172 - 540
                    // = -368, and at x 500 it gives -40.
                    int maxOffset = getScreenWidth() - (reminderView.getWidth() / 3);
                    View contentLayout = reminderView.findViewById(R.id.reminder_whole_layout);
                    if ((int)event.getX() > defaultOffset) {
                        if ((int)event.getX() < maxOffset) {
                            contentLayout.setTranslationX(event.getX() - (reminderView.getWidth() / 2));
                        } else {
                            contentLayout.setTranslationX(maxOffset - (reminderView.getWidth() / 2));
                        }
                    } else {
                        contentLayout.setTranslationX(defaultOffset - (reminderView.getWidth() / 2));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // If the detector already handled a tap or fling, the release ends here;
                    // otherwise the content folds, whatever the release x.
                    if (event.getAction() == MotionEvent.ACTION_UP && gesture) {
                        break;
                    } else if (getScreenWidth() - defaultOffset < (int)event.getX()) {
                        hideContent();
                    } else if ((int)event.getX() < defaultOffset) {
                        hideContent();
                    } else {
                        hideContent();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                default:
            }
            // Every event is consumed, so nothing passes to views behind the content.
            return true;
        }
    };

    /**
     * Uses the content view's visibility as the folded state: GONE unfolds it, anything else folds
     * it. With no reminder, it only logs.
     */
    final void toggleContent() {
        if (reminderView == null) {
            Logger.warn("toggleContent mReminder = null");
        } else if (reminderView.getVisibility() == View.GONE) {
            Logger.info("toggleContent mReminderView=null create Reminder & hideIcon");
            showContent();
        } else {
            Logger.info("toggleContent mReminderView!=null showIcon & hideIcon");
            hideContent();
        }
    }

    /**
     * Unfolds from the icon. This requires iconView, whose tag supplies the side, so it only works
     * after hideContent has shown the icon.
     */
    private void showContent() {
        if (reminderView == null) {
            Logger.info("showContent : mReminderView = null, return");
            return;
        } else if (reminderView.getVisibility() == View.GONE) {
            Object obj = (Integer) reminderView.getTag(R.id.TAG_COUNT);
            // A missing tag counts as zero, so the first unfold stores 1 in TAG_COUNT.
            Integer foldCount = (obj == null) ? 0 : ((Integer) obj);
            foldCount += 1;
            Logger.debug("foldCount=" + foldCount);
            reminderView.setTag(R.id.TAG_COUNT, foldCount);

            if (shouldShowGuide()) {
                incrementGuideCount();
            } else {
                reminderView.findViewById(R.id.reminder_guide).setVisibility(View.GONE);
            }

            // The icon params are read before hideReminderIcon nulls iconView, so this order must
            // stay.
            showReminderView((WindowManager.LayoutParams) iconView.getTag());
            hideReminderIcon();
            hideTrash();
        } else {
            Logger.debug("showContent : Already Content Visible - do nothing");
        }
    }

    /**
     * Folds visible content into the icon, placing the icon at the reminder's gravity and y.
     * Content that is already GONE is left as it is.
     */
    final void hideContent() {
        if (reminderView == null) {
            Logger.info("hideContent : mReminderView = null, return");
            return;
        }

        // Cleared here too, so a manual fold does not let the timer fire again later.
        handler.removeCallbacks(autoHideTask);
        if (reminderView.getVisibility() == View.VISIBLE) {
            Logger.info("toggleContent mReminderView!=null showIcon & hideIcon");
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) reminderView.getTag(R.id.TAG_PARAMS);
            // The icon is added before the content window is removed, so the reminder never
            // briefly disappears.
            showReminderIcon(params);
            hideReminderView();
            ReminderHelper.onReminderHidden(this);
        } else {
            Logger.debug("hideContent : Already Content inVisible - do nothing");
        }
    }

    /**
     * Re-adds the content window with fresh params from the preferences; the icon's gravity only
     * picks which side icon shows and which way the content shifts.
     */
    private void showReminderView(WindowManager.LayoutParams iconParams) {
        if (reminderView == null) {
            Logger.info("showReminderView mReminderView = null, return;");
            return;
        }
        reminderView.setVisibility(View.VISIBLE);

        WindowManager.LayoutParams reminderParams = createReminderParams();
        reminderView.setTag(R.id.TAG_PARAMS, reminderParams);
        if ((iconParams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            reminderView.findViewById(R.id.reminder_icon_left).setVisibility(View.VISIBLE);
            reminderView.findViewById(R.id.reminder_icon_right).setVisibility(View.GONE);
        } else {
            reminderView.findViewById(R.id.reminder_icon_left).setVisibility(View.GONE);
            reminderView.findViewById(R.id.reminder_icon_right).setVisibility(View.VISIBLE);
        }

        View contentLayout = reminderView.findViewById(R.id.reminder_whole_layout);
        int offset = DisplayUtils.dipToPixels(this, 15.0F);

        if ((iconParams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            contentLayout.setTranslationX(-offset);
        } else {
            contentLayout.setTranslationX(offset);
        }
        // Restores full opacity.
        contentLayout.setAlpha(1f);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // hideReminderView removed the view, so it must be added again to be seen.
        windowManager.addView(reminderView, reminderParams);
    }

    /**
     * Visibility doubles as the attached flag: only a VISIBLE view is removed, so removeView never
     * runs twice for one view.
     */
    private void hideReminderView() {
        if (reminderView == null) {
            Logger.info("hideReminderView mReminderView = null, return;");
            return;
        }

        handler.removeCallbacks(autoHideTask);
        if (reminderView.getVisibility() == View.VISIBLE) {
            reminderView.setVisibility(View.GONE);
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(reminderView);
        }
    }

    /**
     * Tears down in order: content window, icon, trash, helper notice, observer. The first three
     * steps each check for null, so it runs even when nothing is shown.
     */
    final void dismissReminder() {
        hideReminderView();
        hideReminderIcon();
        hideTrash();
        ReminderHelper.onReminderHidden(SCReminderService.this);
        getContentResolver().unregisterContentObserver(contentObserver);
        // Null marks that no reminder exists, which makes toggleContent, showContent and
        // hideContent return early.
        reminderView = null;
    }

    /**
     * Writes the same two keys that createReminderParams reads; commit writes them synchronously.
     */
    private void saveReminderPosition(WindowManager.LayoutParams params) {
        SharedPreferences prefs = AppWidgetPrefs.getPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ReminderGravity", params.gravity);
        editor.putInt("ReminderInitialY", params.y);
        editor.commit();
    }

    /**
     * Inflates the icon when none exists and keeps its params in its tag. FLAG_NOT_FOCUSABLE keeps
     * the icon from taking key focus from other apps.
     */
    private void showReminderIcon(WindowManager.LayoutParams reminderParams) {
        if (iconView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            iconView = (LinearLayout) inflater.inflate(R.layout.reminder_icon, null);
            iconView.setOnTouchListener(iconTouchListener);
            WindowManager.LayoutParams iconParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PRIORITY_PHONE
                    , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            iconParams.windowAnimations = R.style.Animation_FadeInOut;
            iconView.setTag(iconParams);
        }
        WindowManager.LayoutParams iconParams = (WindowManager.LayoutParams) iconView.getTag();

        iconParams.x = initialX;
        // Copying y and gravity puts the icon where the content was.
        iconParams.y = reminderParams.y;
        iconParams.gravity = reminderParams.gravity;
        iconView.setTag(iconParams);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // hideReminderIcon nulls iconView after removing it, so each fold after an unfold inflates
        // and adds a fresh icon.
        windowManager.addView(iconView, iconParams);
        makeHalfIcon(reminderParams.gravity);
    }

    final void hideReminderIcon() {
        if (iconView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeViewImmediate(iconView);
        }
        iconView = null;
    }

    /**
     * Shifts the icon's left image 15 dp toward the edge named by the gravity: negative on the
     * left, positive on the right.
     */
    private void makeHalfIcon(int gravity) {
        if (iconView == null) {
            Logger.info("makeHalfIcon : mIconView null return;");
            return;
        }

        View leftIcon = iconView.findViewById(R.id.reminder_icon_left);
        int offset = DisplayUtils.dipToPixels(this, 15.0F);
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            leftIcon.setTranslationX(-offset);
        } else {
            leftIcon.setTranslationX(offset);
        }
    }

    /**
     * Puts the icon's left image back at zero translation, undoing makeHalfIcon.
     */
    final void resetIconOffset() {
        if (iconView == null) {
            Logger.info("makeOrgIcon : mIconView null return;");
            return;
        }
        View leftIcon = iconView.findViewById(R.id.reminder_icon_left);
        leftIcon.setTranslationX(0.0F);
    }

    /**
     * Adds a centred, non-focusable trash window once; repeat calls do nothing until hideTrash
     * clears the field.
     */
    final void showTrash() {
        if (trashView == null) {
            LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
            trashView = (ImageButton) inflater.inflate(R.layout.reminder_trash, null);

            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams trashParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT
                    , WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            trashParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            trashView.setTag(trashParams);
            windowManager.addView(trashView, trashParams);
        }
    }

    final void hideTrash() {
        if (trashView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeViewImmediate(trashView);
        }
        trashView = null;
    }

    /**
     * The reminder spans the screen width. NOT_TOUCH_MODAL with WATCH_OUTSIDE_TOUCH lets touches
     * outside pass to the apps below, and the last two flags show the window over the lock screen
     * and turn the screen on.
     */
    private WindowManager.LayoutParams createReminderParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
                , WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, PixelFormat.TRANSLUCENT);

        // Restore the last saved gravity and vertical position of the reminder
        SharedPreferences prefs = AppWidgetPrefs.getPreferences(this);
        // With nothing saved, this gives TOP | LEFT and 40 dp converted to pixels.
        params.gravity = (Integer) prefs.getInt("ReminderGravity", defaultGravity);
        params.y = (Integer) prefs.getInt("ReminderInitialY", (int) DimensionUtils.dpToPixel(defaultInitialYDp, getResources().getDisplayMetrics()));
        params.x = initialX;

        if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            params.windowAnimations = R.style.Animation_FadeInOut;
        } else {
            params.windowAnimations = R.style.Animation_FadeInOut;
        }
        return params;
    }

    /**
     * Width of the default display in pixels; touchListener uses it to bound a drag.
     */
    final int getScreenWidth() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Counts stored as 0, 1 and 2 return true; at 3 or more the guide is hidden.
     */
    private boolean shouldShowGuide() {
        SharedPreferences prefs = AppWidgetPrefs.getPreferences(this);
        int guideCount = prefs.getInt("ReminderGuideShow", 0);
        return guideCount < maxGuideShowCount;
    }

    private void incrementGuideCount() {
        // A read-modify-write of the shared count; apply saves it asynchronously.
        saveGuideCount(AppWidgetPrefs.getPreferences(this).getInt("ReminderGuideShow", 0) + 1);
    }

    private void saveGuideCount(int count) {
        AppWidgetPrefs.getPreferences(this).edit().putInt("ReminderGuideShow", count).apply();
    }

    /**
     * Only when the keyguard restricts input, starts SCReminderFakeActivity in its own task, with
     * no animation and no history entry.
     */
    private void launchFakeActivityIfLocked() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguard.inKeyguardRestrictedInputMode()) {
            Intent intent = new Intent(this, SCReminderFakeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * A mainly horizontal fling faster than 400 px/s on the icon unfolds the content, whatever its
     * direction.
     */
    GestureDetector.OnGestureListener iconGestureListener = (new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            float deltaX = event2.getX() - event1.getX();
            final int SWIPE_THRESHOLD_VELOCITY2 = 400;
            if (Math.abs(deltaX) > Math.abs(event2.getY() - event1.getY()) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY2) {
                Logger.debug("Swipe X : " + deltaX);
            } else {
                return false;
            }
            if (deltaX > 0) {
                Logger.info("swipe to right");
                showContent();
            } else {
                Logger.info("swipe to left");
                showContent();
            }
            Logger.debug("Swiped");
            return true;
        }
    });
    View.OnTouchListener iconTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A new detector is built for every event, so it sees only the event passed to it
            // below.
            GestureDetector detector = new GestureDetector(getApplicationContext(), iconGestureListener);
            View iconCenterView = v.findViewById(R.id.reminder_icon_center);

            switch (event.getAction()) {
                default:
                // The default label shares this case, so any action not listed dims the centre
                // image as a touch-down does.
                case MotionEvent.ACTION_DOWN:
                    iconCenterView.setAlpha((float) 0.6);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    iconCenterView.setAlpha(1f);
                    // On release, the content unfolds whenever the detector does not report the
                    // event as handled.
                    if (!detector.onTouchEvent(event)) {
                        showContent();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    iconCenterView.setAlpha(1f);
                    break;
            }

            // Every event is consumed by the icon window.
            return true;
        }
    };

}
