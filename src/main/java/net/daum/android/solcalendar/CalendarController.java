package net.daum.android.solcalendar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.TimeUtils;

/**
 * Event bus of one screen: one instance per Context (the Activity), so two activities never see
 * each other's events. Events reach every registered handler on the UI thread.
 * Event types: 1 events changed, 3 edit finished, 4 view/navigate, 5 weather updated, 6 month
 * events loaded.
 */
public class CalendarController {
    private static final Map<Context, CalendarController> sInstances = new WeakHashMap<Context, CalendarController>();

    private final Context mContext;
    private final ArrayList<EventActionHandler> mHandlers = new ArrayList<EventActionHandler>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized CalendarController getInstance(Context context) {
        CalendarController controller = sInstances.get(context);
        if (controller == null) {
            controller = new CalendarController(context);
            sInstances.put(context, controller);
        }
        return controller;
    }

    private CalendarController(Context context) {
        // Not the key itself, or the weak map would never let the activity go.
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    public void registerEventHandler(EventActionHandler handler) {
        synchronized (mHandlers) {
            if (!mHandlers.contains(handler)) mHandlers.add(handler);
        }
    }

    public void unregisterEventHandler(EventActionHandler handler) {
        synchronized (mHandlers) {
            mHandlers.remove(handler);
        }
    }

    public void sendEvent(int eventType) {
        sendEvent(eventType, 0, -1L, -1L, -1L);
    }

    /**
     * No time given (the menu's pane switches): the pane opens on now, not on millis -1 (1969).
     */
    public void sendEvent(int eventType, int viewType) {
        sendEvent(eventType, viewType, System.currentTimeMillis());
    }

    /**
     * The time is both the selected and the start time; the end is one hour later.
     */
    public void sendEvent(int eventType, int viewType, long time) {
        sendEvent(eventType, viewType, time, time, time < 0 ? -1L : time + DateUtils.HOUR_IN_MILLIS);
    }

    public void sendEvent(int eventType, int viewType, long selectedMillis, long startMillis, long endMillis) {
        EventActionInfo info = newInfo(eventType, viewType, startMillis, endMillis);
        info.selectedTime = toTime(selectedMillis);
        dispatch(info);
    }

    public void sendEvent(int eventType, int viewType, AbstractEventModel event) {
        EventActionInfo info = newInfo(eventType, viewType, event.startMillis, event.endMillis);
        info.selectedTime = toTime(event.startMillis);
        info.eventId = event.id;
        info.event = event;
        dispatch(info);
    }

    public void sendEventWithEventId(int eventType, int viewType, long eventId, long startMillis, long endMillis) {
        EventActionInfo info = newInfo(eventType, viewType, startMillis, endMillis);
        info.selectedTime = toTime(startMillis);
        info.eventId = eventId;
        dispatch(info);
    }

    private EventActionInfo newInfo(int eventType, int viewType, long startMillis, long endMillis) {
        EventActionInfo info = new EventActionInfo();
        info.eventType = eventType;
        info.viewType = viewType;
        info.startTime = toTime(startMillis);
        info.endTime = toTime(endMillis);
        return info;
    }

    /**
     * Negative millis mean "no time" and give null.
     */
    private Time toTime(long millis) {
        if (millis < 0) return null;
        Time time = new Time(TimeUtils.getTimeZone(mContext));
        time.set(millis);
        return time;
    }

    private void dispatch(final EventActionInfo info) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(info);
                }
            });
            return;
        }
        ArrayList<EventActionHandler> handlers;
        synchronized (mHandlers) {
            handlers = new ArrayList<EventActionHandler>(mHandlers);
        }
        for (EventActionHandler handler : handlers) {
            // A handler removed by an earlier one in this round gets nothing.
            if (mHandlers.contains(handler)) handler.handleEventAction(info);
        }
    }

    public interface EventActionHandler {
        void handleEventAction(EventActionInfo event);
    }

    public static class EventActionInfo {
        public int eventType;
        public int viewType;
        public Time selectedTime;
        public Time startTime;
        public Time endTime;
        /** -1 means a new event. */
        public long eventId = -1;
        public AbstractEventModel event;
    }
}
