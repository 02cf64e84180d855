package net.daum.android.solcalendar;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Reloads the move screen's calendar list (through its loading message) when the calendars change,
 * e.g. once a new account has synced its calendars.
 */
class CalendarObserver extends ContentObserver {
    private static final int MESSAGE_LOADING_PROGRESS = 19790417;

    private final EncourageSyncMoveActivity activity;
    private final Handler handler;

    CalendarObserver(EncourageSyncMoveActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (!activity.isFinishing() && !handler.hasMessages(MESSAGE_LOADING_PROGRESS)) {
            handler.sendEmptyMessage(MESSAGE_LOADING_PROGRESS);
        }
    }
}
