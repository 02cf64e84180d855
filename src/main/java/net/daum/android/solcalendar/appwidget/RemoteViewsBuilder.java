package net.daum.android.solcalendar.appwidget;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.view.WidgetTheme;

/**
 * Draws the countdown widget: the task's day count from today (D-3, today, D+2) in the chosen
 * colour and size over its title, or a prompt to write a task when there is none.
 */
class RemoteViewsBuilder {
    private static final long DAY = 24 * 3600 * 1000L;

    private WidgetTheme theme;
    private int alpha;
    private int color;
    private float fontSize;
    private CalendarItem item;
    private int zoneOffset;
    private int displayOption;
    private int limitCount;

    RemoteViewsBuilder setTheme(WidgetTheme theme) {
        this.theme = theme;
        return this;
    }

    RemoteViewsBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    RemoteViewsBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    RemoteViewsBuilder setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    RemoteViewsBuilder setCalendarItem(CalendarItem item) {
        this.item = item;
        return this;
    }

    /** The app zone's offset in ms, which places "now" on the calendar day the due days are kept in. */
    RemoteViewsBuilder setDateFormat(int zoneOffset) {
        this.zoneOffset = zoneOffset;
        return this;
    }

    /** The widget's width and height in cells: a wider widget shows the due date, a taller one more title lines. */
    RemoteViewsBuilder setLimits(int displayOption, int limitCount) {
        this.displayOption = displayOption;
        this.limitCount = limitCount;
        return this;
    }

    RemoteViews build(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.app_widget_task_count);
        rv.setInt(R.id.root, "setBackgroundColor", (alpha << 24) | (theme.getBackgroundColor() & 0xFFFFFF));
        rv.setTextColor(R.id.count, color);
        rv.setTextViewTextSize(R.id.count, TypedValue.COMPLEX_UNIT_SP, fontSize);
        rv.setTextColor(R.id.title, theme.getTextColor());
        rv.setInt(R.id.title, "setMaxLines", limitCount);
        rv.setTextColor(R.id.due, theme.getTextColor() & 0x99FFFFFF);

        boolean hasDue = item != null && item.getStartTime() != Long.MAX_VALUE;
        rv.setTextViewText(R.id.title, item != null ? item.getTitle() : context.getString(R.string.task_write));
        rv.setTextViewText(R.id.count, hasDue ? countText(context, item.getStartTime()) : "");
        rv.setViewVisibility(R.id.count, hasDue ? View.VISIBLE : View.GONE);
        rv.setTextViewText(R.id.due, hasDue ? TimeZoneUtils.formatDateTime(context, item.getStartTime(), 0, "UTC") : "");
        rv.setViewVisibility(R.id.due, hasDue && displayOption > 1 ? View.VISIBLE : View.GONE);
        return rv;
    }

    /** Due days are kept as midnight UTC of the day; today is taken in the app's zone. */
    private String countText(Context context, long due) {
        int dday = (int) (Math.floorDiv(System.currentTimeMillis() + zoneOffset, DAY) - Math.floorDiv(due, DAY));
        // As the D-day widget writes it: D-3 before, D+2 after.
        return dday == 0 ? context.getString(R.string.task_count_today) : "D" + (dday > 0 ? "+" + dday : dday);
    }
}
