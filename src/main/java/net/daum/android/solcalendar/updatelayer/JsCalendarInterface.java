package net.daum.android.solcalendar.updatelayer;

import android.app.Activity;

/**
 * The notice page's "JsSolCalendar" bridge. No page of the app names a call on it, so it offers
 * none.
 */
class JsCalendarInterface {
    JsCalendarInterface(Activity activity) {
    }
}
