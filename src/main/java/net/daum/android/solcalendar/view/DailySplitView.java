/*
 * Shows the events of one selected day as a timeline list, with click and long-click handling tied
 * to a popup owned elsewhere. setDate must run before setEvent, because setEvent sorts events
 * using the stored date and its Julian day. setEvent fills one shared list that the inner adapter
 * reads directly. getView classifies each event again to draw its time label, icons, title spans,
 * description and sticker. Clicks and long clicks are forwarded to CalendarController, and the
 * touch listeners dismiss the popup. The popup listener must be set before any touch, because the
 * touch listeners and onItemLongClick use it without a null check.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.MonthlyFragment;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 월간 하단 분할 화면<br/>
 * 리스트 형태로 선택된 날자의 스케줄을 보여준다.
 * */
public class DailySplitView extends FrameLayout implements IEventCalendar,
        OnItemClickListener, OnItemLongClickListener {
    /**
     * Log tag used by the debug output in onItemClick.
     */
    private static final String TAG = "DailySplitView";

    ListView mListView;

    View mEmptyView;

    /**
     * Backing list for the adapter, in display order; null until the first setEvent call, and the
     * adapter reports zero rows while it is null.
     */
    List<AbstractEventModel> mEvents;

    /**
     * Millisecond date passed to setDate, used when deciding whether a timed event is shown as all
     * day.
     */
    long mCurrentDate;

    /**
     * Julian day of mCurrentDate in the app's time zone, compared with each event's startDay to
     * find events that began on an earlier day.
     */
    int mCurrentDay;

    final Calendar mCurrentCal = new GregorianCalendar();

    /**
     * Splits sticker keys out of event descriptions and loads sticker bitmaps for the rows.
     */
    final StickerHelper mStickerHelper;

    /**
     * Inflates both this view's layout and every list row.
     */
    final LayoutInflater mInflater;

    /**
     * Built in the constructor before initView runs, because initView attaches it to the list.
     */
    final BaseAdapter mListAdapter;

    public DailySplitView(Context context) {
        this(context, null);
    }

    public DailySplitView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The inflater and adapter are assigned before initView because initView dereferences
        // both.
        mStickerHelper = StickerHelper.getInstance(getContext());

        mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        mListAdapter = new EventListAdapter();

        initView(attrs);
    }

    void initView(AttributeSet attrs) {
        // Inflates the layout into this FrameLayout itself, so the list and empty view become its
        // children.
        mInflater.inflate(R.layout.monthly_split_list_view, this);

        mListView = (ListView) findViewById(R.id.split_view_list);

        mEmptyView = (View) findViewById(R.id.split_view_empty);

        // The ListView shows this view whenever the adapter count is zero, for example before
        // setEvent or for a day without events.
        mListView.setEmptyView(mEmptyView);

        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(DailySplitView.this);
        mListView.setOnItemLongClickListener(DailySplitView.this);

        // Returns false so the ListView still scrolls and still fires item clicks after this
        // listener has looked at the event.
        mListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN clears the long-click flag, so only a long click within the current
                // gesture can keep the popup open. Example: a press at y 200 that moves to y 210
                // is 10 pixels off, more than 5, so the popup closes unless onItemLongClick has
                // set the flag.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    mNeedToVisiblePopupView = false;
                    mEventXWhenDown = event.getRawX();
                    mEventYWhenDown = event.getRawY();
                }

                // a drag beyond the touch slop closes the popup unless a long click opened it
                if((Math.abs(mEventXWhenDown - event.getRawX()) > 5
                         || Math.abs(mEventYWhenDown - event.getRawY()) > 5)) {
                    if(!mNeedToVisiblePopupView) {
                        if(mPopupViewListener.isVisibled()) {
                            mPopupViewListener.dismiss();
                        }
                    }
                }

                return false;
            }
        });
        
        // Any touch that reaches this frame closes a visible popup; returning false leaves the
        // event to other handlers.
        setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if ( mPopupViewListener.isVisibled()){
					mPopupViewListener.dismiss();
				}
				return false;
			}
		});
    }

    @Override
    public void setDate(long date) {
        mCurrentDate = date;
        mCurrentCal.setTimeInMillis(mCurrentDate);

        mCurrentCal.set(Calendar.HOUR, 0);
        mCurrentCal.set(Calendar.MINUTE, 0);
        mCurrentCal.set(Calendar.SECOND, 0);
        mCurrentCal.set(Calendar.MILLISECOND, 0);

        mListAdapter.notifyDataSetChanged();
        Time time = new Time(TimeUtils.getTimeZone(getContext()));
        time.set(mCurrentDate);
        mCurrentDay = Time.getJulianDay(mCurrentDate, time.gmtoff);
    }

    @Override
    public long getDate() {
        return mCurrentDate;
    }

    @Override
    public void setEvent(List<AbstractEventModel> events) {
        if (mEvents == null) {
            mEvents = new ArrayList<AbstractEventModel>();
        } else {
            mEvents.clear();
        }

        // A null argument leaves the list empty, and the later notify then shows the empty view.
        if (events != null) {
            
            List<AbstractEventModel> allDaylist = new ArrayList<AbstractEventModel>();
            List<AbstractEventModel> notAllDaylist = new ArrayList<AbstractEventModel>();
            List<AbstractEventModel> zeroStartTimeDaylist = new ArrayList<AbstractEventModel>();
            for(AbstractEventModel event : events) {
                if ( event.allDay) {
                    allDaylist.add(event);
                    continue;
                }
                // A timed event is moved into the all-day group when this TimeUtils check returns
                // true for the selected date; getView repeats the same check so its label matches.
                if ( TimeUtils.makeAllDayByNotStartTimeAndEndTime(getContext(), event.startMillis, event.endMillis, mCurrentDate)) {
                    allDaylist.add(event);
                    continue;
                }else {
                	// Example: with mCurrentDay 100 and startDay 99 the event began the day
                	// before, so it goes in the middle group.
                	if(mCurrentDay > event.startDay) {
                        zeroStartTimeDaylist.add(event);
                    } else {
                        notAllDaylist.add(event);
                    }
                }
            }
            // The order of these three addAll calls sets the order of the rows on screen.
            mEvents.addAll(allDaylist);
            mEvents.addAll(zeroStartTimeDaylist);
            mEvents.addAll(notAllDaylist);
        }

        // Notifies even for null input so that stale rows disappear.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        // Left empty; week layout has no effect on this list.
        ;
    }

    @Override
    public void setShowWeekOfYear(boolean showWeekOfYear) {
        // Left empty; week numbers have no effect on this list.
        ;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
		// When a popup is visible, a tap only dismisses it and does not open the event.
		mNeedToVisiblePopupView = false;
		DebugUtils.d(DailySplitView.TAG, "onItemClick mPopupViewListener.isVisibled()= " + (mPopupViewListener != null && mPopupViewListener.isVisibled()));
		if ( mPopupViewListener != null && mPopupViewListener.isVisibled() ) {
			mPopupViewListener.dismiss();
			return;
		}
        
        // position indexes mEvents directly, since the adapter shows that list in order and uses
        // the position as the id.
        AbstractEventModel event = mEvents.get(position);
        DebugUtils.d(TAG, "onItemClick","event id = " , event.id);

        // Event instances are sent by id and time range, and any other model type is sent whole.
        if (event instanceof Event) {
            long time = event.startMillis;
            long endTime = event.endMillis;
            CalendarController controller = CalendarController
                    .getInstance(getContext());
            controller.sendEventWithEventId(4, 6, event.id, time,
                    endTime);
        } else {
            CalendarController controller = CalendarController
                    .getInstance(getContext());
            controller.sendEvent(4, 6, event);
        }
    }

    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared with later move events to detect a
     * drag.
     */
    private float mEventXWhenDown;
    private float mEventYWhenDown;
    
    /**
     * Set through setDialogQuickButtonViewListnener; only onItemClick checks it for null.
     */
    private MonthlyFragment.InvokePopupViewListener mPopupViewListener;
	/**
	 * True from a long click until the next ACTION_DOWN or item click; while it is true, dragging
	 * does not dismiss the popup.
	 */
	private boolean mNeedToVisiblePopupView = false;
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        
        mNeedToVisiblePopupView = true;
        AbstractEventModel event = mEvents.get(position);

        // The popup's recorded touch y is kept only if it lies within the row's screen bounds;
        // otherwise the row centre is used. Example: a row at screen y 400 with height 100 and a
        // touch y of 550 gives a new anchor y of 450.
        final float evnetY = mPopupViewListener.getTouchPositionY();
        final int[] widowcoord = new int[2];
        final int[] rootcoord = new int[2];
        view.getLocationInWindow(widowcoord);
        view.getLocationOnScreen(rootcoord);
        // keep the popup anchored to the pressed row
        if(rootcoord[1] > evnetY || evnetY > (rootcoord[1] + view.getHeight())) {
            mPopupViewListener.setTouchPosition(mPopupViewListener.getTouchPositionX(), rootcoord[1] + view.getHeight() / 2);
        }

        CalendarController controller = CalendarController
                .getInstance(getContext());
        controller.sendEvent(4, 12, event);

        return true;
    }

    /**
     * Renders mEvents using the outer view's mCurrentDay and mCurrentDate. The 24-hour setting and
     * pixel sizes are read once at construction, so a later change to the system time format only
     * shows up in a newly built view.
     */
    class EventListAdapter extends BaseAdapter {

        private boolean is24Format = false;

        private int m24IconSize;
        private int mIconSize;
        private int m24DecoLineHight;

        public EventListAdapter() {
            // The three sizes are converted from dip to pixels once, using the context's display
            // metrics.
            is24Format = DateFormat.is24HourFormat(getContext());
            // 7dip
            m24IconSize = CommonUtils.convertDipToPixels(getContext(), 7f);
            // 22dip
            mIconSize = CommonUtils.convertDipToPixels(getContext(), 22f);
            // 26dip
            m24DecoLineHight = CommonUtils.convertDipToPixels(getContext(), 26f);
        }

        @Override
        public int getCount() {
            return mEvents != null ? mEvents.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mEvents != null ? mEvents.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, which matches how onItemClick indexes mEvents.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.monthly_split_list_item, null);
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.agenda_item_icon);
                holder.time = (TextView) convertView
                        .findViewById(R.id.agenda_item_time);
                holder.content = (TextView) convertView
                        .findViewById(R.id.agenda_item_content);
                holder.description = (TextView) convertView
                        .findViewById(R.id.agenda_item_description);
                holder.decoTop = convertView
                        .findViewById(R.id.agenda_item_top_line);
                holder.decoBottom = convertView
                        .findViewById(R.id.agenda_item_bottom_line);
                holder.sticker = (ImageView) convertView
                        .findViewById(R.id.agenda_item_sticker);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AbstractEventModel event = (AbstractEventModel) getItem(position);

            boolean demoAllDayEvent;

            // Uses the same test as setEvent, so the events labelled all day are the ones sorted
            // into the first group.
            if (event.allDay || TimeUtils.makeAllDayByNotStartTimeAndEndTime(getContext(), event.startMillis, event.endMillis, mCurrentDate)) {
                demoAllDayEvent = true;
            } else {
                demoAllDayEvent = false;
            }

            // events continuing from an earlier day are shown as starting at midnight
            Calendar cal = event.getStartTimeWithTimezone(getContext());
            if(!demoAllDayEvent && mCurrentDay > event.startDay) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
            }

            // A dayOff value of 1 picks the holiday label, and any other value picks the
            // anniversary label.
            if (event instanceof HolidayEvent) {
                holder.icon.setImageResource(R.drawable.comm_ico_timeline_all);

                if (((HolidayEvent) event).dayOff == 1) {
                    holder.time.setText(R.string.all_day_holiday);
                } else {
                    holder.time.setText(R.string.all_day_anniversary);
                }
            } else if (demoAllDayEvent) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.comm_ico_timeline_all);
                holder.time.setText(R.string.all_day_simple);
            } else {

                String time;
                // The 24-hour mode shows "kk:mm" with no icon image. The 12-hour mode shows
                // "hh:mm" and picks the am or pm icon by HOUR_OF_DAY. Example: 13:05 becomes
                // "01:05" with the pm icon.
                if (is24Format) {
                    time = DateFormat.format("kk:mm", cal).toString();
                    holder.icon.setImageDrawable(null);
                } else {
                    if (cal.get(Calendar.HOUR_OF_DAY) < 12) {
                        time = DateFormat.format("hh:mm", cal).toString();
                        holder.icon
                                .setImageResource(R.drawable.comm_ico_timeline_am);
                    } else {
                        time = DateFormat.format("hh:mm", cal).toString();
                        holder.icon
                                .setImageResource(R.drawable.comm_ico_timeline_pm);
                    }
                }
                holder.time.setText(time);
            }

            // In 24-hour mode the connecting lines get the taller 26 dip height.
            if (is24Format) {
                holder.decoTop.getLayoutParams().height = m24DecoLineHight;
                holder.decoBottom.getLayoutParams().height = m24DecoLineHight;
            }

            // The first row hides its top line and the last row hides its bottom line, so the
            // timeline only joins neighbouring rows. A single row hides both lines.
            if (position == 0) {
                holder.decoTop.setVisibility(View.INVISIBLE);
            } else {
                holder.decoTop.setVisibility(View.VISIBLE);
            }

            if (position == getCount() - 1) {
                holder.decoBottom.setVisibility(View.INVISIBLE);
                convertView
                        .setBackgroundResource(R.drawable.daily_split_list_item_last_bg);
            } else {
                holder.decoBottom.setVisibility(View.VISIBLE);
                convertView
                        .setBackgroundResource(R.drawable.daily_split_list_item_bg);
            }

            String orgTitle = event.title;
            // A null or whitespace-only title is replaced by the placeholder string.
            if (orgTitle == null || StringUtils.isEmpty(orgTitle.trim())) {
                orgTitle = getContext().getString(R.string.event_title_empty);
            }
            SpannableStringBuilder title = new SpannableStringBuilder(orgTitle);

            String description = null;
            int desIcon = 0;
            String sticker = null;
            boolean isDeclined = false;
            // Reset on every bind, because bold is applied only in the status 3 branch below.
            holder.content.setTypeface(null, Typeface.NORMAL);
            if (event instanceof Event) {
                Pair<String, String> stringPair;

                Event e = (Event) event;
                final boolean hasAttendee = e.hasAttendee;
                final boolean hasAlarm = e.hasAlarm;

                // A status of 2 sets isDeclined, which later dims the sticker, the dot and the
                // text colours.
                if (e.selfAttendeeStatus == 2) {
                    isDeclined = true;
                } else {
                    isDeclined = false;
                }
                // first is the description text without the sticker, and second is the sticker
                // key, if any.
                stringPair = mStickerHelper.parseTitleWithSticker(e.description);
                sticker = stringPair.second;

                // The location is shown with the place icon. When it is blank, the parsed
                // description text is shown instead with the memo icon.
                description = e.location;
                desIcon = R.drawable.detail_ico_place;

                if (description == null
                        || StringUtils.isEmpty(description.trim())) {
                    description = stringPair.first;
                    desIcon = R.drawable.detail_ico_memo;
                }

                // Status 3 inserts "_ " at the front, covers the underscore at index 0 with the
                // no-answer icon, and makes the title bold.
                if (e.selfAttendeeStatus == 3) {
                    Drawable drawable;
                    drawable = getContext().getResources().getDrawable(
                            R.drawable.detail_ico_noanswer);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());
                    if (isDeclined) {
                        drawable.setAlpha(50);
                    } else {
                        drawable.setAlpha(0xFF);
                    }
                    title.insert(0, "_ ", 0, 2);
                    title.setSpan(new ImageSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.content.setTypeface(null, Typeface.BOLD);
                }

                // One space separates the title from the trailing icons. Each icon is an appended
                // underscore covered by an ImageSpan at its own index. Example: "Lunch" has length
                // 5, the space makes it 6, the invite icon goes at index 6 and the alarm icon at
                // index 7.
                if (hasAlarm || hasAttendee) {
                    title.append(" ");
                }

                if (hasAttendee) {
                    int length = title.length();
                    title.append("_");
                    title.setSpan(new ImageSpan(getContext(),
                            R.drawable.detail_ico_invite), length, length + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (hasAlarm) {
                    int length = title.length();
                    title.append("_");
                    title.setSpan(new ImageSpan(getContext(),
                            R.drawable.list_ico_alarm), length, length + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }

            holder.content.setText(title);

            if (description == null
                    || StringUtils.isEmpty(description.trim())) {
                holder.description.setVisibility(View.GONE);
            } else {
                // The span on index 0 draws desIcon in place of the dash. Non-Event models leave
                // description null, so their description line is hidden.
                SpannableStringBuilder sps = new SpannableStringBuilder("- "
                        + description);
                sps.setSpan(new ImageSpan(getContext(), desIcon), 0, 1, 1);
                holder.description.setText(sps);
                holder.description.setVisibility(View.VISIBLE);
            }

            // Only Event models can carry a sticker key; the bitmap is requested at size 22 and
            // dimmed to alpha 50 for declined events.
            if (StringUtils.isEmpty(sticker)) {
                holder.sticker.setVisibility(View.GONE);
            } else {
                Bitmap bitmap = mStickerHelper.getStickerBitmapByKey(
                        22, sticker);

                Drawable resource = new BitmapDrawable(getResources(), bitmap);

                if (isDeclined) {
                    resource.setAlpha(50);
                } else {
                    resource.setAlpha(0xFF);
                }

                holder.sticker.setImageDrawable(resource);

                holder.sticker.setVisibility(View.VISIBLE);
            }
            // A coloured oval is drawn behind the time icon. Declined events add 0x66000000 to the
            // raw colour, and other events convert it with convertCalendarColor.
            ShapeDrawable iconrect = new ShapeDrawable(new OvalShape());

            if (isDeclined) {
                iconrect.getPaint().setColor(0x66000000 + event.color);
            } else {
                iconrect.getPaint().setColor(
                        CommonUtils.convertCalendarColor(event.color));
            }

            // The oval is given an intrinsic size only in 24-hour mode, where no icon image is
            // drawn over it.
            if (is24Format) {
                iconrect.setIntrinsicHeight(m24IconSize);
                iconrect.setIntrinsicWidth(m24IconSize);
            }

            holder.icon.setBackgroundDrawable(iconrect);

            // The declined colours keep the same low 24 bits as the normal ones and only change
            // the top byte from 0xFF to 0x66.
            if (isDeclined) {
                holder.time.setTextColor(0x665A6988);
                holder.content.setTextColor(0x661E1F22);
                holder.description.setTextColor(0x668090B0);
            } else {
                holder.time.setTextColor(0xFF5A6988);
                holder.content.setTextColor(0xFF1E1F22);
                holder.description.setTextColor(0xFF8090B0);
            }
            return convertView;
        }

    }

    /**
     * Child views of one row, looked up once when the row is inflated and kept in the row's tag.
     */
    class ViewHolder {
        ImageView icon;
        TextView moonDay;
        TextView time;
        TextView title;
        TextView content;
        TextView description;
        ImageView sticker; // 22
        View decoTop;
        View decoBottom;
    }
    

    /**
     * Replaces any earlier listener; it must be set before the list gets touches or long clicks.
     */
    public void setDialogQuickButtonViewListnener(MonthlyFragment.InvokePopupViewListener popupViewListener) {
        mPopupViewListener = popupViewListener;
    }
}
