/*
 * A ListView for the agenda that hands its scroll, touch, item click and long-click events, and
 * the header, footer and empty-view clicks, to one AgendaListListener, which also holds the
 * adapter and delegate. setPageable decides the decoration: either a previous-range header, a
 * next-range footer and an empty view with previous and next buttons, or just a plain empty
 * message. setDecorationText fills those views with 28-day ranges around the shown period, using a
 * Korean numeric pattern or DateUtils flags for other languages. scrollToTime positions the list
 * on a given day and, outside day mode, also moves further down by the hour.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CalendarDateUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.Logger;

public class AgendaListView extends ListView {
    private TextView previousDateHeader;
    private TextView nextDateFooter;
    private TextView emptyPreviousDate;
    private TextView emptyNextDate;
    private TextView emptyText;

    private View headerView;
    View footerView;
    private View emptyView;

    /**
     * Set by setPageable; when false, setDecorationText leaves every text unchanged.
     */
    private boolean isPageable;
    private String timeZoneId;
    /**
     * Chosen once at construction from the device language; a later language change is not picked
     * up by this view.
     */
    private boolean isKorean;

    private AgendaListListener listener;

    public AgendaListView(Context context) {
        super(context);
        init();
    }

    public AgendaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AgendaListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Time zone and language are read here, before any formatting, because formatDateRange uses
     * both fields.
     */
    private void init() {
        timeZoneId = CalendarDateUtils.getTimeZone(getContext());
        isKorean = TextUtils.equals(DeviceUtils.getLanguage(getContext()),
                Locale.KOREAN.getLanguage());
        listener = new AgendaListListener(this);
        setLongClickable(true);

        setOnScrollListener(listener);
        setOnTouchListener(listener);
        setOnItemClickListener(listener);
        setOnItemLongClickListener(listener);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only an AgendaAdapter is accepted, since scrollToTime calls its day lookups through the
        // listener; any other adapter, including null, throws before the list is changed.
        if (!(adapter instanceof AgendaAdapter)) {
            throw new IllegalArgumentException("the given adapter must be an AgendaListAdapter");
        }

        super.setAdapter(adapter);
        // listener.adapter stays null until this runs, and scrollToTime returns early while it is.
        listener.adapter = (AgendaAdapter) adapter;
    }

    public void setDelegate(AgendaDelegate delegate) {
    	listener.delegate = delegate;
    }

    public void refresh() {
        listener.refresh();
    }

    public void adjustForLastItem() {
        // Takes the last child currently on screen, not the last adapter item; with no children
        // the call does nothing.
        View view = getChildAt(getChildCount() - 1);

        if (view != null) {
            int lastViewHeight = view.getBottom() - view.getTop();

            listener.adjustLastItem(lastViewHeight, this);
        }
    }

    /**
     * 이동할 날짜로 스크롤 이동.
     */
    public void scrollToTime(Time timestamp) {
        AgendaAdapter adapter = listener.adapter;
        if (adapter == null) {
            Logger.error("adapter is null");
            return;
        }

        final Context context = getContext();
        // Julian day of the timestamp in its own GMT offset, used as the key for the adapter's day
        // lookups.
        final int julianDay = Time.getJulianDay(timestamp.toMillis(false), timestamp.gmtoff);

        if (!adapter.isDayMode()) {
            int headerViewCount = getHeaderViewsCount();
            // findDayPosition is given the header count, so header rows are counted in the
            // position; the target row is that position plus the event index plus one.
            final int julianDayIndex = adapter.findDayPosition(julianDay, headerViewCount);
            final int eventIndex = adapter.findEventIndex(julianDay);

            // At 3 o'clock or earlier the row is pinned to the top with no extra offset.
            if (timestamp.hour <= 3) {
                setSelectionFromTop(julianDayIndex + eventIndex + 1, 0);
            } else {
                setSelection(julianDayIndex + eventIndex + 1);

                // scroll further down by one row height per hour past 3 o'clock
                Resources resources = context.getResources();
                int hourHeight = resources.getDimensionPixelOffset(R.dimen.calendar_daily_listview_row_height);
                // Example: at 7 o'clock with a 48 px row height the offset is 48 * (7 - 3) = 192
                // px.
                int hourOffset = hourHeight * (timestamp.hour - 3);
                // The extra scroll is posted so it runs on a later pass of the UI thread, after
                // the setSelection call above has taken effect.
                post(new AgendaScrollRunnable(this, hourOffset));
            }
        } else {
            // Day mode skips the jump when the day is not positive or the adapter has no rows.
            if ((julianDay > 0) && (adapter.getCount() > 0)) {
                int headerViewCount = getHeaderViewsCount();
                int index = adapter.findDayPosition(julianDay, headerViewCount);
                setSelectionFromTop(index, 0);
            }
        }
    }

    /**
     * Rebuilds the empty view, header and footer from scratch, removing the old ones first so
     * repeated calls never stack duplicates in the list or in parent. parent must be the container
     * showing the list, because the empty view is added to it at full size. Call this before
     * setDecorationText or setEmptyMessageText, whose text views are null until then.
     */
    public void setPageable(ViewGroup parent, boolean isPageable) {
        if (emptyView != null) {
            parent.removeView(emptyView);
        }

        if (headerView != null) {
            removeHeaderView(headerView);
            headerView.setOnClickListener(null);
            headerView = null;
        }

        if (footerView != null) {
            removeFooterView(footerView);
            footerView.setOnClickListener(null);
            footerView = null;
        }

        Context context = getContext();
        Typeface typeface = DisplayUtils.getTypeface(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        this.isPageable = isPageable;

        if (isPageable) {
            headerView = inflater.inflate(R.layout.agenda_list_header, null);
            headerView.setOnClickListener(listener);

            previousDateHeader = (TextView) headerView.findViewById(R.id.agenda_more_previous_date);
            previousDateHeader.setTypeface(typeface);

            // Added as not selectable, so the header is not treated as a selectable list item;
            // taps reach the click listener set above.
            addHeaderView(headerView, null, false);

            footerView = inflater.inflate(R.layout.agenda_list_footer, null);
            footerView.setOnClickListener(listener);

            nextDateFooter = (TextView) footerView.findViewById(R.id.agenda_more_next_date);
            nextDateFooter.setTypeface(typeface);

            addFooterView(footerView, null, false);

            emptyView = inflater.inflate(R.layout.agenda_list_empty_view, null);
            parent.addView(emptyView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            emptyView.findViewById(R.id.agenda_more_previous).setOnClickListener(listener);
            emptyView.findViewById(R.id.agenda_more_next).setOnClickListener(listener);

            emptyPreviousDate = (TextView) emptyView.findViewById(R.id.agenda_more_previous_date);
            emptyPreviousDate.setTypeface(typeface);

            emptyNextDate = (TextView) emptyView.findViewById(R.id.agenda_more_next_date);
            emptyNextDate.setTypeface(typeface);

            emptyText = (TextView) emptyView.findViewById(R.id.agenda_list_empty_text);
            emptyText.setTypeface(typeface);

            // setEmptyView makes the list show this view in its place while the adapter has no
            // rows.
            setEmptyView(emptyView);
        } else {
            // previousDateHeader and nextDateFooter keep their old references here, but
            // setDecorationText returns before touching them when not pageable.
            emptyPreviousDate = null;
            emptyNextDate = null;

            emptyView = inflater.inflate(R.layout.agenda_list_empty_message, null);
            parent.addView(emptyView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // In this layout the root view is the message TextView itself, so it is cast directly.
            emptyText = (TextView) emptyView;
            emptyText.setTypeface(typeface);
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);

            setEmptyView(emptyView);
        }
    }

    public void setDecorationText(Time previousTime, Time nextTime) {
        if (isPageable) {
            // The previous range is the 28 days ending the day before previousTime, and the next
            // range is the 28 days starting the day after nextTime. Example: a nextTime of March
            // 31 gives April 1 to April 28.
            String previousDate = formatMoreRange(
                    CalendarDateUtils.addDays(previousTime, -28),
                    CalendarDateUtils.addDays(previousTime, -1));
            String nextDate = formatMoreRange(
                    CalendarDateUtils.addDays(nextTime, 1),
                    CalendarDateUtils.addDays(nextTime, 28));

            if (previousDateHeader != null) {
                previousDateHeader.setText(previousDate);
            }

            if (nextDateFooter != null) {
                nextDateFooter.setText(nextDate);
            }

            if (emptyPreviousDate != null) {
                emptyPreviousDate.setText(previousDate);
            }

            if (emptyNextDate != null) {
                emptyNextDate.setText(nextDate);
            }

            if (emptyText != null) {
                // The empty message covers the shown period itself, previousTime to nextTime, not
                // the 28-day ranges.
                emptyText.setText(formatEmptyText(previousTime, nextTime));
            }
        }
    }

    public void setEmptyMessageText(CharSequence text) {
        if (emptyText != null) {
            emptyText.setText(text);
        }
    }

    private String formatMoreRange(Time startTime, Time endTime) {
        return formatDateRange(startTime, endTime, R.string.agenda_more_range);
    }

    private String formatEmptyText(Time startTime, Time endTime) {
        return formatDateRange(startTime, endTime, R.string.agenda_empty_message);
    }

    private String formatDateRange(Time startTime, Time endTime, int stringFormatResId) {
        String dateRange;

        // The start always carries a year and the end drops it within one year. Example: 2014.3.3
        // and 2014.3.30 give "2014.3.3" and "3.30"; 2013.12.30 and 2014.1.26 both keep the year.
        if (isKorean) {
            String nextDatePattern = "M.d";
            if (startTime.year != endTime.year) {
                nextDatePattern = "yyyy.M.d";
            }

            String previousDatePattern = "yyyy.M.d";

            CharSequence previousDate = DateFormat.format(previousDatePattern, startTime.toMillis(false));
            CharSequence nextDate = DateFormat.format(nextDatePattern, endTime.toMillis(false));

            // The string resource must take two string arguments, start first and end second.
            dateRange = String.format(getResources().getString(stringFormatResId), previousDate, nextDate);
        } else {
            // Same year rule with DateUtils flags: abbreviated month, year always on the start,
            // year on the end only when the years differ, formatted in the user's calendar time
            // zone.
            int nextDateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

            if (startTime.year != endTime.year) {
                nextDateFlags |= DateUtils.FORMAT_SHOW_YEAR;
            } else {
                nextDateFlags |= DateUtils.FORMAT_NO_YEAR;
            }

            int previousDateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR;

            CharSequence previousDate = CalendarDateUtils.formatDateTime(getContext(), startTime.toMillis(false), previousDateFlags, timeZoneId);
            CharSequence nextDate = CalendarDateUtils.formatDateTime(getContext(), endTime.toMillis(false), nextDateFlags, timeZoneId);

            dateRange = String.format(getResources().getString(stringFormatResId), previousDate, nextDate);
        }

        return dateRange;
    }
}
