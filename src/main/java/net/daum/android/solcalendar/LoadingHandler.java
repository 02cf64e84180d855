/*
 * A Handler for the move screen: on its loading message it starts the calendar-list query of the
 * screen's loader.
 */
package net.daum.android.solcalendar;

import android.os.Handler;
import android.os.Message;

import net.daum.android.solcalendar.model.EventModelHelper;

/**
 * Loads the calendar list of the move screen when its loading message comes.
 */
class LoadingHandler extends Handler {
    private static final int MESSAGE_LOADING_PROGRESS = 19790417;

    private final EncourageSyncMoveActivity activity;

    LoadingHandler(EncourageSyncMoveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other code are ignored, and a screen that is already finishing gets no
        // new query.
        if (msg.what == MESSAGE_LOADING_PROGRESS && !activity.isFinishing()) {
            activity.calendarLoader.startQuery(EventModelHelper.QueryType.CALENDAR_LIST, null);
        }
    }
}
