/*
 * Shows calendar events as a scrolling agenda list grouped by day, over a window of whole months
 * around a chosen date. go() sets the window from the first day of the previous month to the last
 * day of the next month. loadEvents() asks EventLoader for that range on its background thread,
 * and the callback setEvents() rebuilds the AgendaModel rows, refreshes the adapter and scrolls to
 * mSelectedJulianDay. Tapping the header or footer row widens the window by two months at the top
 * or bottom. A touch listener records raw touch coordinates that onItemLongClick uses to place a
 * PopupView overlay. The loader thread runs only between onResume and onPause.
 */
package net.daum.android.solcalendar;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.AgendaActionBar;
import net.daum.android.solcalendar.app.BaseCalendarFragment;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.model.AgendaModel;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.PopupView;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

import org.apache.commons.lang.StringUtils;

/**
 * Receives taps from the action bar, the CalendarController and the list, and turns each into a
 * reload, a jump to a date or a popup.
 */
public class AgendaFragment extends BaseCalendarFragment implements ActionBar.OnActionBarEventListener,
    CalendarController.EventActionHandler, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  /**
   * Log tag used by the DebugUtils.e calls in this class.
   */
  public static final String TAG = AgendaFragment.class.getSimpleName();

  /**
   * Argument key for the start date in millis. onViewCreated treats 0 or a negative value as
   * "now".
   */
  private static final String ARG_CALENDAR_DATE = "date";
  /**
   * Number of months loadUp and loadDown add at a time. For a window of March to May, loadUp
   * fetches January to February and loadDown fetches June to July.
   */
  private static final int    MORE_OFFSET_MONTH = 2;
  /**
   * Stores the date in the fragment arguments so it survives recreation. onViewCreated reads it
   * back before the first load.
   */
  public static AgendaFragment newInstance(long dateInMillis) {
    AgendaFragment fragment = new AgendaFragment();

    Bundle args = new Bundle();
    args.putLong(ARG_CALENDAR_DATE, dateInMillis);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Pixel offset from the list top that setEvents passes to setSelectionFromTop when it restores a
   * day.
   */
  private int mLastOffset = 0;

  /**
   * Short history kept by the touch listener. Once it reaches five entries the oldest is removed,
   * so it holds at most four. onItemLongClick clears it.
   */
  private ArrayList<float[]> mItemClickPositionMap = new ArrayList<float[]>(5);
  /**
   * Raw screen coordinates of the latest touch. onItemLongClick uses them to anchor the popup.
   */
  private float              mTouchX;
  private float              mTouchY;

  /**
   * Overlay created by makePopUpView during onCreateView. The touch, click and long-click handlers
   * use it directly, so it must exist before any of them run.
   */
  private PopupView          mPopup;
  /**
   * Raw position of the last ACTION_DOWN. A later move of more than 5 px from it closes the popup.
   */
  private float              mEventXWhenDown;
  private float              mEventYWhenDown;
  /**
   * Set by onItemLongClick so the finger movement after a long press does not dismiss the popup it
   * just opened. Reset on every ACTION_DOWN and on item click.
   */
  private boolean            mNeedToVisiblePopupView = false;

  /**
   * Pinch detector. The touch listener feeds it only events with more than one pointer.
   */
  private ScaleGestureDetector mGestureDetector;
  private StickerHelper        mStickerHelper;

  /**
   * Selects the dotted numeric date style in generateMoreText and generateEmptyText instead of
   * DateUtils formatting.
   */
  boolean              isKorean      = false;
  /**
   * Its ID is passed to TimeUtils.formatDateRange on the non-Korean formatting path.
   */
  TimeZone             mTimeZone     = null;
  /**
   * Offset from TimeUtils.getOffsetForLunar, passed to makeAgendaModel on every rebuild.
   */
  private float        mLunarOffset;

  ListView             mListView;
  BaseAdapter          mListAdapter;
  /**
   * Flat list of rows shown by the adapter. A row with a null event is a day title; any other row
   * is one event. setEvents replaces it on each load.
   */
  private List<AgendaModel> mAgendas;

  /**
   * Events per day, keyed by Julian day. SparseArray keeps keys in ascending order, which
   * findListItemPostionByJulianday depends on. It is cleared by go and refresh and is otherwise
   * kept across loadUp and loadDown.
   */
  private SparseArray<List<AbstractEventModel>> mEventMap;

  private EventLoader             mEventLoader;
  private int                     mSelectedJulianDay; // julian day to scroll to after loading; 0 keeps the position
  /**
   * Bounds of the loaded window. mFirstTime is always the 1st of a month and mLastTime the last
   * day of a month, because both are built by getStartTime and getLastTime.
   */
  private Time                    mFirstTime;
  private Time                    mLastTime;
  /**
   * Captured once in onCreate and passed to makeAgendaModel on every rebuild.
   */
  private Time                    mToday;

  /**
   * When true, the next controller action of type 1 skips refresh() and resets the flag, so one
   * refresh is suppressed per setWasCancelled(true).
   */
  private boolean                 mWasCancelled = false;

  /**
   * Single shared view returned for the VIEW_TYPE_EMPTY row. Its text is set by setEvents.
   */
  TextView mEmptyView;
  /**
   * Header and footer "more" rows. Their labels show the range the next loadUp or loadDown would
   * fetch.
   */
  View     mHeaderView;
  View     mFooterView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String locale = getResources().getConfiguration().locale.getLanguage();
    mLunarOffset = TimeUtils.getOffsetForLunar(getActivity());
    isKorean = locale.equals(Locale.KOREA.getLanguage()) || locale.equals(Locale.KOREAN.getLanguage());
    mTimeZone = TimeZone.getTimeZone(TimeUtils.getTimeZone(getActivity()));

    mToday = new Time(TimeUtils.getTimeZone(getActivity()));
    mToday.setToNow();

    mStickerHelper = StickerHelper.getInstance(getActivity());
    mEventMap = new SparseArray<List<AbstractEventModel>>();
    mAgendas = new ArrayList<AgendaModel>();
    mListAdapter = new AgendaAdapter();
    // scaleFactor is the product of the per-frame factors within one gesture and is reset to 1 at
    // begin and end. For example 0.9 × 0.85 × 0.9 gives 0.6885, which is below 0.7 and triggers
    // the send.
    mGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      float scaleFactor = 1;

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        scaleFactor *= detector.getScaleFactor();
        if (scaleFactor < 0.7f) {
          // This fires on every scale callback while the running product stays under 0.7, not only
          // once per gesture.
          getController().sendEvent(4, 2);
        }
        return true;
      }

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaleFactor = 1f;

        return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
        scaleFactor = 1f;
      }
    });

    mEventLoader = new EventLoader(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Builds the root layout. The popup is added to it later as a child, so it must inflate to a
    // ViewGroup.
    View rootView = inflater.inflate(R.layout.agenda_layout, null);

    // Inflated separately from the list so the adapter can hand back this same instance for the
    // empty row.
    mEmptyView = (TextView) (getActivity().getLayoutInflater().inflate(R.layout.agenda_list_empty_item, null));

    // Header and footer share one layout. Only their click handlers and the text set in setEvents
    // differ.
    mHeaderView = getActivity().getLayoutInflater().inflate(R.layout.agenda_list_more_item, null);
    mHeaderView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        loadUp();
      }
    });

    mFooterView = getActivity().getLayoutInflater().inflate(R.layout.agenda_list_more_item, null);
    mFooterView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        loadDown();
      }
    });

    mListView = (ListView) rootView.findViewById(R.id.agenda_list);
    // Added as not selectable so taps on them never reach onItemClick; their own listeners handle
    // taps instead. They are added before setAdapter, which older platform ListViews require.
    mListView.addHeaderView(mHeaderView, null, false);
    mListView.addFooterView(mFooterView, null, false);
    mListView.setAdapter(mListAdapter);
    mListView.setLongClickable(true);
    mListView.setOnItemClickListener(this);
    mListView.setOnItemLongClickListener(this);
    // Keeps the action bar title and mCurrent on the day of the agenda row at index
    // firstVisibleItem + 1. For example, firstVisibleItem 3 reads mAgendas[4]. Nothing happens
    // when the list is shorter than that.
    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mAgendas.size() > firstVisibleItem + 1) {
          AgendaModel model = mAgendas.get(firstVisibleItem + 1);
          Time time = new Time(TimeUtils.getTimeZone(getActivity()));
          time.setJulianDay(model.julianDay);
          ((AgendaActionBar) getActionBar()).setTitle(time.toMillis(false));

          mCurrent.setTimeInMillis(time.toMillis(false));
        }
      }
    });

    // Returns false for single-pointer events so the ListView still scrolls and fires clicks.
    mListView.setOnTouchListener(new View.OnTouchListener() {

      public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;

        // Gestures with more than one pointer go only to the scale detector, and its result is
        // returned. Any exception it throws is swallowed, and the event then falls through to the
        // single-pointer handling below.
        if (event.getPointerCount() > 1) {
          try {
            return mGestureDetector.onTouchEvent(event);
          } catch (Exception e) {
          }
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          mNeedToVisiblePopupView = false;
          mEventXWhenDown = event.getRawX();
          mEventYWhenDown = event.getRawY();
        }

        // Movement beyond 5 px on either axis counts as a drag and closes an open popup, unless a
        // long press has just opened it.
        if (Math.abs(mEventXWhenDown - event.getRawX()) > 5 || Math.abs(mEventYWhenDown - event.getRawY()) > 5) {
          if (!mNeedToVisiblePopupView && mPopup.isVisible()) {
            mPopup.dismiss();
          }
        }

        // Recorded on every event, so onItemLongClick sees the position of the most recent move.
        mTouchX = event.getRawX();
        mTouchY = event.getRawY();

        float[] line = new float[2];
        mItemClickPositionMap.add(line);
        if (mItemClickPositionMap.size() == 5) {
          mItemClickPositionMap.remove(0);
        }

        return result;
      }
    });

    // Adds the popup last so it sits above the list as a full-size overlay.
    makePopUpView(rootView);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Bundle arguments = getArguments();
    String timezone = TimeUtils.getTimeZone(getActivity());
    Time time = new Time(timezone);
    long dateInMillis = arguments.getLong(ARG_CALENDAR_DATE);
    long specifiedTime = 0L;

    if (dateInMillis > 0) {
      time.set(dateInMillis);
    } else {
      time.setToNow();
    }

    specifiedTime = time.toMillis(false);
    // Initialises mCurrent from the base class. The scroll listener later keeps it in step with
    // the visible day.
    mCurrent = new GregorianCalendar(TimeZone.getTimeZone(timezone));
    mCurrent.setTimeInMillis(specifiedTime);
    go(specifiedTime);

    ((AgendaActionBar) getActionBar()).setTitle(specifiedTime);
  }

  @Override
  public void onResume() {
    super.onResume();

    TiaraEventTrackParamsBuilder eventTrackParamBuilder = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar",
                                                            "main", "agenda", TiaraInfo.getPageUniqueIdFromFragment(this), null);
    TiaraManager.getInstance().trackEvent(eventTrackParamBuilder);

    mEventLoader.startBackgroundThread();
  }

  @Override
  public void onPause() {
    super.onPause();

    mEventLoader.stopBackgroundThread();
  }

  @Override
  public ActionBar onCreateActionBar() {
    AgendaActionBar actionBar = new AgendaActionBar(getActivity());

    actionBar.setOnActionBarEventListener(this);

    return actionBar;
  }

  /**
   * Set before a change that should not trigger a reload. handleEventAction consumes the flag on
   * the next type 1 action.
   */
  public void setWasCancelled(boolean wasCancelled) {
    mWasCancelled = wasCancelled;
  }

  /**
   * Requires mFirstTime and mLastTime to be set, since they bound the rebuild and label texts. For
   * a window of March 1 to May 31 in a non-leap year, the header reads January 1 to February 28
   * and the footer June 1 to July 31.
   */
  void setEvents(List<AbstractEventModel> events) throws IllegalStateException, NullPointerException {
    if (events == null) {
      return;
    }

    AgendaModel model = new AgendaModel();
    model.setEvent(getActivity(), mEventMap, mFirstTime, mLastTime, events);
    mAgendas.clear();
    mAgendas = model.makeAgendaModel(getActivity(), mToday, mEventMap, mLunarOffset, mFirstTime);
    mListAdapter.notifyDataSetChanged();

    // Restores the target day only when one was set. loadDown sets 0, so after loading further
    // down the list keeps its current scroll position.
    if (mSelectedJulianDay > 0) {
      mListView.setSelectionFromTop(findListItemPostionByJulianday(mSelectedJulianDay), mLastOffset);
    }

    // These ranges match exactly what loadUp and loadDown will fetch next.
    Time upFrom = getStartTime(mFirstTime, -MORE_OFFSET_MONTH);
    Time upTo = getLastTime(mFirstTime, -1);
    Time downFrom = getStartTime(mLastTime, 1);
    Time downTo = getLastTime(mLastTime, MORE_OFFSET_MONTH);

    TextView textView = (TextView) mHeaderView.findViewById(R.id.agenda_date);
    textView.setText(generateMoreText(upFrom, upTo));
    textView = (TextView) mFooterView.findViewById(R.id.agenda_date);
    textView.setText(generateMoreText(downFrom, downTo));
    mEmptyView.setText(generateEmptyText(mFirstTime, mLastTime));
  }

  /**
   * Computes the adapter position of a day's title row. It adds the header count, the index of the
   * day among the map keys, and the event count of every earlier day, treating each earlier day as
   * one title row plus one row per event. Example: with keys 10 → [a, b] and 12 → [c], day 12
   * gives pos 1 and position 1 + 1 + 2 = 4.
   */
  int findListItemPostionByJulianday(int julianday) {
    int pos = mEventMap.indexOfKey(julianday);

    // For a day with no events, the loop picks the index of the first later day. If no later day
    // exists, it ends on the last index. With an empty map the loop does not run, pos keeps the
    // negative value from indexOfKey, and the position lands on the header.
    if (pos < 0) {
      for (int i = 0; i < mEventMap.size(); ++i) {
        pos = i;
        if (mEventMap.keyAt(i) > julianday) {
          break;
        }
      }
    }

    int position = pos + mListView.getHeaderViewsCount();

    for (int i = 0; i < pos; ++i) {
      position += mEventMap.get(mEventMap.keyAt(i)).size();
    }

    return position;
  }

  /**
   * Prepends two earlier months. The old first day becomes the selected day, so after the rebuild
   * the list stays on the rows that were at the top instead of jumping. Example: with mFirstTime
   * at March 1, this loads January 1 to the end of February and moves mFirstTime to January 1.
   */
  void loadUp() {
    Time sTime = getStartTime(mFirstTime, -MORE_OFFSET_MONTH);
    Time eTime = getLastTime(mFirstTime, -1);

    mSelectedJulianDay = Time.getJulianDay(mFirstTime.toMillis(false), mFirstTime.gmtoff);

    mFirstTime = sTime;
    loadEvents(sTime, eTime, false);
  }

  /**
   * Appends two later months. Example: with mLastTime at May 31, this loads June 1 to July 31 and
   * moves mLastTime to July 31.
   */
  void loadDown() {
    Time sTime = getStartTime(mLastTime, 1);
    Time eTime = getLastTime(mLastTime, MORE_OFFSET_MONTH);

    mSelectedJulianDay = 0;
    mLastTime = eTime;
    loadEvents(sTime, eTime, false);
  }

  /**
   * Returns the 1st of the month that lies shift months from time. Example: January of year Y with
   * shift -2 gives month -2, so the year becomes Y-1 and the month (-2 + 12) % 12 = 10, that is
   * November 1 of Y-1. Only one year of carry is applied, so shifts must stay within 12 months
   * either way; the callers here pass -2 to 2.
   */
  Time getStartTime(Time time, int shift) {
    Time sTime = new Time(TimeUtils.getTimeZone(getActivity()));
    int month = time.month + shift;

    int year = time.year;
    if (month < 0) {
      --year;
    } else if (month > 11) {
      ++year;
    }

    sTime.year = year;
    sTime.month = (month + 12) % 12;
    sTime.monthDay = 1;
    // normalize(true) recomputes the remaining fields while ignoring the DST flag.
    sTime.normalize(true);

    return sTime;
  }

  /**
   * Returns the last day of the shifted month, using the same year carry as getStartTime, then
   * taking getActualMaximum for the day. Example: January with shift 1 gives February 28, or 29 in
   * a leap year.
   */
  Time getLastTime(Time time, int shift) {
    Time lTime = new Time(TimeUtils.getTimeZone(getActivity()));
    lTime.monthDay = 1;
    int month = time.month + shift;
    int year = time.year;
    if (month < 0) {
      --year;
    } else if (month > 11) {
      ++year;
    }
    lTime.year = year;
    lTime.month = (month + 12) % 12;
    lTime.monthDay = lTime.getActualMaximum(Time.MONTH_DAY);
    lTime.normalize(true);

    return lTime;
  }

  /**
   * The Korean style writes the start as yyyy.MM.dd and the end as MM.dd, repeating the year only
   * when the range crosses a year. Otherwise DateUtils prints an abbreviated month and day,
   * showing the year only in that same case. Both dates fill the agenda_more_range format string.
   */
  String generateMoreText(Time sTime, Time eTime) throws IllegalStateException {
    String start;
    String end;

    if (isKorean) {
      String endTimeFormate = "MM.dd";

      if (sTime.year != eTime.year) {
        endTimeFormate = "yyyy.MM.dd";
      }

      start = DateFormat.format("yyyy.MM.dd", sTime.toMillis(false)).toString();
      end = DateFormat.format(endTimeFormate, eTime.toMillis(false)).toString();
    } else {
      int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;

      if (sTime.year != eTime.year) {
        flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
      }

      String timeZone = null;
      if (mTimeZone != null) {
        timeZone = mTimeZone.getID();
      }
      start = TimeUtils.formatDateRange(getActivity(), sTime.toMillis(false), flags, timeZone);
      end = TimeUtils.formatDateRange(getActivity(), eTime.toMillis(false), flags, timeZone);
    }

    return String.format(getResources().getString(R.string.agenda_more_range), start, end);
  }

  /**
   * Formats a date range the same way as generateMoreText, but into the agenda_empty_message
   * string shown in the empty row.
   */
  String generateEmptyText(Time sTime, Time eTime) throws IllegalStateException {
    String start;
    String end;

    if (isKorean) {
      String endTimeFormate = "MM.dd";
      if (sTime.year != eTime.year) {
        endTimeFormate = "yyyy.MM.dd";
      }

      start = DateFormat.format("yyyy.MM.dd", sTime.toMillis(false)).toString();
      end = DateFormat.format(endTimeFormate, eTime.toMillis(false)).toString();
    } else {
      int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;

      if (sTime.year != eTime.year) {
        flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
      }

      String timeZone = null;
      if (mTimeZone != null) {
        timeZone = mTimeZone.getID();
      }
      start = TimeUtils.formatDateRange(getActivity(), sTime.toMillis(false), flags, timeZone);
      end = TimeUtils.formatDateRange(getActivity(), eTime.toMillis(false), flags, timeZone);
    }

    return String.format(getResources().getString(R.string.agenda_empty_message), start, end);
  }

  /**
   * The loader fills events on its thread and then runs the callback, which calls setEvents. The
   * day count passed is endDay - startDay; for example March 1 to May 31 gives 91. With clear set,
   * the map is emptied inside the callback, right before the rebuild, so old days are dropped only
   * once new data is in hand.
   */
  void loadEvents(final Time sTime, final Time eTime, final boolean clear) {
    final ArrayList<AbstractEventModel> events = new ArrayList<AbstractEventModel>();

    int startDay = Time.getJulianDay(sTime.toMillis(false), sTime.gmtoff);
    int endDay = Time.getJulianDay(eTime.toMillis(false), eTime.gmtoff);

    mEventLoader.loadEventsInBackground(events, startDay, endDay - startDay, new Runnable() {
      @Override
      public void run() {
        if (clear) {
          mEventMap.clear();
        }
        // Skips the rebuild once the fragment is detached. Exceptions from setEvents are logged
        // rather than thrown.
        if (!isDetached())
          try {
            setEvents(events);
          } catch (IllegalStateException ex) {
            DebugUtils.e(TAG, ex.getCause(), "illeagalexception");
          } catch (NullPointerException ex) {
            DebugUtils.e(TAG, ex.getCause(), "NullPointerException");
          }
      }
    }, null);
  }

  /**
   * Reloads the current window from scratch. The map is cleared here and again in the callback.
   */
  public void refresh() {
    // do things here that will refresh the view if a change occurred
    mEventMap.clear();

    loadEvents(mFirstTime, mLastTime, true);
  }

  /**
   * Centres the window on the given time, from the 1st of the previous month to the last day of
   * the next month. Example: April 15 loads March 1 to May 31 and selects April 15's Julian day,
   * so the list scrolls there.
   */
  public void go(long timeInMills) {
    mEventMap.clear();

    Time go = new Time(TimeUtils.getTimeZone(getActivity()));
    go.set(timeInMills);
    mSelectedJulianDay = Time.getJulianDay(go.toMillis(false), go.gmtoff);

    mFirstTime = getStartTime(go, -1);
    mLastTime = getLastTime(go, 1);
    loadEvents(mFirstTime, mLastTime, true);
  }

  @Override
  public void onAction(int actionId, Object... arguments) {
    if (mPopup != null && mPopup.isVisible()) {
      mPopup.dismiss();
    }

    switch (actionId) {
    case 2:
      getController().sendEvent(4, 5, -1L, -1L, -1L);
      break;

    case 12: {
      // A zero-distance smooth scroll stops a fling in progress, so the later setSelectionFromTop
      // is not overridden.
      mListView.smoothScrollBy(0, 0);
      Time time = new Time(TimeUtils.getTimeZone(getActivity()));
      time.setToNow();
      go(time.toMillis(false));
    }
      break;
    // Arguments are year, month and day as Integers in Time field form, so the month is 0-based.
    // normalize resolves out-of-range values.
    case 11: {
      Time time = new Time(TimeUtils.getTimeZone(getActivity()));
      time.year = (Integer) arguments[0];
      time.month = (Integer) arguments[1];
      time.monthDay = (Integer) arguments[2];
      time.normalize(true);

      go(time.toMillis(false));
    }
      break;
    }
  }

  @Override
  public void handleEventAction(CalendarController.EventActionInfo eventInfo) {
    if (eventInfo.eventType == 1) {
      if (!mWasCancelled) {
        refresh();
      } else {
        mWasCancelled = false;
      }
    } else if (eventInfo.eventType == 4 && eventInfo.viewType == 0) {
      go(eventInfo.selectedTime.toMillis(false));
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long listId) {
    mNeedToVisiblePopupView = false;
    if (mPopup.isVisible()) {
      mPopup.dismiss();
    } else {
      // ListView reports positions that include the header row, so the header count is removed to
      // index mAgendas. Only event rows reach this point, because title rows are disabled.
      int index = position - mListView.getHeaderViewsCount();
      AbstractEventModel model = mAgendas.get(index).event;
      // Event objects are sent by id and time range. Any other model is passed to the controller
      // as the object itself.
      if (model instanceof Event) {
        long id = model.id;
        long startMills = model.startMillis;
        long endMills = model.endMillis;
        CalendarController.getInstance(getActivity()).sendEventWithEventId(4, 6, id, startMills,
            endMills);
      } else {
        CalendarController.getInstance(getActivity()).sendEvent(4, 6, model);
      }
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    mNeedToVisiblePopupView = true;

    int[] locationInWindow = new int[2];
    int[] locationOnScreen = new int[2];
    view.getLocationInWindow(locationInWindow);
    view.getLocationOnScreen(locationOnScreen);
    // If the recorded touch Y falls outside the pressed row, the row's vertical centre is used as
    // the anchor instead.
    if (locationOnScreen[1] > mTouchY || mTouchY > locationOnScreen[1] + view.getHeight()) {
      mTouchY = locationOnScreen[1] + view.getHeight() / 2;
    }
    AgendaModel itemInfo = (AgendaModel) mListView.getAdapter().getItem(position);
    AbstractEventModel model = itemInfo.event;

    mPopup.setEventInfo(model);
    mPopup.setClickPosition((int) mTouchX, (int) mTouchY);

    mItemClickPositionMap.clear();
    return true;
  }

  /**
   * The popup fills the root. The root view must be a ViewGroup that accepts FrameLayout
   * parameters.
   */
  private void makePopUpView(View view) {
    mPopup = new PopupView(getActivity());
    mPopup.invalidateWindow(getActivity());

    ViewGroup root = (ViewGroup) view;
    FrameLayout.LayoutParams headerViewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    root.addView(mPopup, headerViewLayout);
  }

  @Override
  public boolean onBackPressed() {
    boolean ret = false;
    if (mPopup != null && mPopup.isVisible()) {
      mPopup.dismiss();
      ret = true;
    } else {
      ret = super.onBackPressed();
    }

    return ret;
  }

  /**
   * Serves mAgendas rows. When mAgendas is empty it reports one row whose item is null, which
   * becomes the empty-message row.
   */
  class AgendaAdapter extends BaseAdapter {

    /**
     * The 24-hour setting and pixel sizes are read once, when the adapter is built in onCreate.
     */
    public AgendaAdapter() {
      is24Format = android.text.format.DateFormat.is24HourFormat(getActivity());
      m24IconSize = CommonUtils.convertDipToPixels(getActivity(), 7.0f);
      m24DecoLineHight = CommonUtils.convertDipToPixels(getActivity(), 30.0f);
    }

    @Override
    public boolean isEnabled(int position) {
      AgendaModel agendaModel = (AgendaModel) getItem(position);
      return agendaModel != null && agendaModel.event != null;
    }

    public int getCount() {
      return mAgendas.size() > 0 ? mAgendas.size() : 1;
    }

    public Object getItem(int position) {
      return mAgendas.size() > 0 ? mAgendas.get(position) : null;
    }

    public long getItemId(int position) {
      return position;
    }

    private static final int VIEW_TYPE_TITLE   = 0;
    private static final int VIEW_TYPE_TODAY   = 1;
    private static final int VIEW_TYPE_CONTENT = 2;
    private static final int VIEW_TYPE_EMPTY   = 3;

    @Override
    public int getViewTypeCount() {
      return 4;
    }

    /**
     * Null item maps to empty, an item with no event to today or title depending on model.today,
     * and anything else to content. Four types let ListView recycle each layout separately.
     */
    @Override
    public int getItemViewType(int position) {
      AgendaModel model = (AgendaModel) getItem(position);

      if (model == null) {
        return VIEW_TYPE_EMPTY;
      }

      if (model.event == null) {
        if (model.today) {
          return VIEW_TYPE_TODAY;
        }

        return VIEW_TYPE_TITLE;
      }

      return VIEW_TYPE_CONTENT;
    }

    private boolean is24Format = false;
    private int m24IconSize;
    private int m24DecoLineHight;

    /**
     * Inflates one layout per view type and caches its child views in a ViewHolder. On reuse,
     * every field that can change is reset, because a recycled view still carries the previous
     * row's state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;

      int type = getItemViewType(position);

      if (convertView == null) {
        holder = new ViewHolder();

        switch (type) {
        case VIEW_TYPE_TITLE:
          convertView = getActivity().getLayoutInflater().inflate(R.layout.agenda_list_title_item, null);
          holder.title = (TextView) convertView.findViewById(R.id.agenda_date);
          holder.moonDay = (TextView) convertView.findViewById(R.id.agenda_mondate);
          break;

        case VIEW_TYPE_TODAY:
          convertView = getActivity().getLayoutInflater().inflate(R.layout.agenda_list_title_today_item, null);
          holder.title = (TextView) convertView.findViewById(R.id.agenda_date);
          holder.moonDay = (TextView) convertView.findViewById(R.id.agenda_mondate);
          break;

        case VIEW_TYPE_CONTENT:
          convertView = getActivity().getLayoutInflater().inflate(R.layout.agenda_list_content_item, null);
          holder.icon = (ImageView) convertView.findViewById(R.id.agenda_item_icon);
          holder.time = (TextView) convertView.findViewById(R.id.agenda_item_time);
          holder.content = (TextView) convertView.findViewById(R.id.agenda_item_content);
          holder.description = (TextView) convertView.findViewById(R.id.agenda_item_description);
          holder.decoTop = convertView.findViewById(R.id.agenda_item_top_line);
          holder.decoBottom = convertView.findViewById(R.id.agenda_item_bottom_line);
          holder.sticker = (ImageView) convertView.findViewById(R.id.agenda_item_sticker);
          break;

        case VIEW_TYPE_EMPTY:
          // The empty row reuses the single mEmptyView and gets a ViewHolder with no fields
          // filled.
          convertView = mEmptyView;
          break;

        default:
          DebugUtils.e(TAG, new IllegalArgumentException("unknown type : " + type));
          break;
        }

        if (convertView != null) {
          convertView.setTag(holder);
        }
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      if (type != VIEW_TYPE_EMPTY) {
        AgendaModel model = (AgendaModel) getItem(position);

        if (getActivity() != null) {
          if (type == VIEW_TYPE_TITLE || type == VIEW_TYPE_TODAY) {
            String timeZone = TimeUtils.getTimeZone(getActivity());
            Time time = new Time(timeZone);
            // Title rows store only a Julian day, which is turned back into a date here.
            time.setJulianDay(model.julianDay);

            holder.title.setText(CommonUtils.getFullDateTime(getActivity(), time.toMillis(false), timeZone));
            // The lunar text is cleared when absent, so a recycled title does not keep the
            // previous day's value.
            if (model.luna != null) {
              holder.moonDay.setText(model.luna);
            } else {
              holder.moonDay.setText("");
            }
          } else if (type == VIEW_TYPE_CONTENT) {
            AbstractEventModel eventModel = model.event;

            if (eventModel instanceof HolidayEvent) {
              holder.icon.setImageResource(R.drawable.comm_ico_timeline_all);
              // A holiday with dayOff equal to 1 shows the holiday label; any other holiday shows
              // the anniversary label.
              if (((HolidayEvent) eventModel).dayOff == 1) {
                holder.time.setText(R.string.all_day_holiday);
              } else {
                holder.time.setText(R.string.all_day_anniversary);
              }
            } else if (eventModel.allDay) {
              holder.icon.setImageResource(R.drawable.comm_ico_timeline_all);
              holder.time.setText(R.string.all_day_simple);
            } else {
              String timeZone = TimeUtils.getTimeZone(getActivity());
              Time time = new Time(timeZone);
              time.set(eventModel.startMillis);

              String formattedTime;
              // In 24-hour mode no icon image is shown and the time uses kk:mm. In 12-hour mode,
              // an hour before 12 selects the am icon and any later hour the pm icon, with hh:mm
              // in both.
              if (is24Format) {
                holder.icon.setImageDrawable(null);
                formattedTime = DateFormat.format("kk:mm", time.toMillis(false)).toString();
              } else {
                if (time.hour < 12) {
                  holder.icon.setImageResource(R.drawable.comm_ico_timeline_am);
                  formattedTime = DateFormat.format("hh:mm", time.toMillis(false)).toString();
                } else {
                  holder.icon.setImageResource(R.drawable.comm_ico_timeline_pm);
                  formattedTime = DateFormat.format("hh:mm", time.toMillis(false)).toString();
                }
              }
              holder.time.setText(formattedTime);
            }

            if (is24Format) {
              holder.decoTop.getLayoutParams().height = m24DecoLineHight;
              holder.decoBottom.getLayoutParams().height = m24DecoLineHight;
            }
            // model.first hides the top connector line; model.last hides the bottom one and
            // switches to the last-row background.
            if (model.first) {
              holder.decoTop.setVisibility(View.INVISIBLE);
            } else {
              holder.decoTop.setVisibility(View.VISIBLE);
            }

            if (model.last) {
              holder.decoBottom.setVisibility(View.INVISIBLE);
              convertView.setBackgroundResource(R.drawable.agenda_list_last_bg);
            } else {
              holder.decoBottom.setVisibility(View.VISIBLE);
              convertView.setBackgroundResource(R.drawable.agenda_list_bg);
            }

            String orgTitle = eventModel.title;
            if (StringUtils.isEmpty(orgTitle)) {
              orgTitle = getActivity().getString(R.string.event_title_empty);
            }

            SpannableStringBuilder title = new SpannableStringBuilder(orgTitle);
            String description = null;
            int desIcon = 0;

            boolean statusDeclined = false;

            holder.content.setTypeface(null, Typeface.NORMAL);

            String sticker = null;
            if (eventModel instanceof Event) {
              Event event = (Event) eventModel;
              statusDeclined = event.selfAttendeeStatus == Attendees.ATTENDEE_STATUS_DECLINED;
              // Splits the description into memo text and sticker key. The location is shown when
              // it is not blank; otherwise the memo text is shown with the memo icon.
              Pair<String, String> descWithSticker = mStickerHelper.parseTitleWithSticker(event.description);
              sticker = descWithSticker.second;
              description = event.location;
              desIcon = R.drawable.detail_ico_place;
              if (description == null || StringUtils.isEmpty(description.trim())) {
                description = descWithSticker.first;
                desIcon = R.drawable.detail_ico_memo;
              }

              // For an invitation awaiting an answer, "_ " is inserted before the title and its
              // first character is replaced by the no-answer icon. The title is then shown in
              // bold.
              if (event.selfAttendeeStatus == Attendees.ATTENDEE_STATUS_INVITED) {
                Drawable myDrawable = getResources().getDrawable(R.drawable.detail_ico_noanswer);
                myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
                title.insert(0, "_ ", 0, 2);
                title.setSpan(new ImageSpan(myDrawable), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.content.setTypeface(null, Typeface.BOLD);
              }

              // One space separates the title from the icons. Each icon is a single "_"
              // placeholder covered by an ImageSpan, with the invite icon first and the alarm icon
              // second.
              if (event.hasAlarm || event.hasAttendee) {
                title.append(" ");
              }
              if (event.hasAttendee) {
                int start = title.length();
                title.append("_");
                title.setSpan(new ImageSpan(getActivity(), R.drawable.detail_ico_invite), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
              if (event.hasAlarm) {
                int start = title.length();
                title.append("_");
                title.setSpan(new ImageSpan(getActivity(), R.drawable.list_ico_alarm), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }

            holder.content.setText(title);
            // The description gets a "- " prefix whose first character is replaced by the place or
            // memo icon. A blank description hides the view.
            if (description != null && !StringUtils.isEmpty(description.trim())) {
              SpannableStringBuilder sps = new SpannableStringBuilder("- " + description);
              sps.setSpan(new ImageSpan(getActivity(), desIcon), 0, 1, 1);
              holder.description.setText(sps);
              holder.description.setVisibility(View.VISIBLE);
            } else {
              holder.description.setVisibility(View.GONE);
            }

            if (StringUtils.isEmpty(sticker)) {
              holder.sticker.setVisibility(View.GONE);
            } else {
              Bitmap b = mStickerHelper.getStickerBitmapByKey(22, sticker);
              BitmapDrawable d = new BitmapDrawable(getResources(), b);
              // A declined event draws its sticker at alpha 50 of 255. Every other event uses 255,
              // which also resets a recycled view.
              if (statusDeclined) {
                d.setAlpha(50);
              } else {
                d.setAlpha(255);
              }
              holder.sticker.setImageDrawable(d);
              holder.sticker.setVisibility(View.VISIBLE);
            }

            ShapeDrawable bgDrawable = new ShapeDrawable(new OvalShape());
            if (statusDeclined) {
              bgDrawable.getPaint().setColor(0x66000000 + eventModel.color);
            } else {
              bgDrawable.getPaint().setColor(CommonUtils.convertCalendarColor(eventModel.color));
            }
            // In 24-hour mode a timed row has no image in the icon view, so the oval's intrinsic
            // size sets its size.
            if (is24Format) {
              bgDrawable.setIntrinsicHeight(m24IconSize);
              bgDrawable.setIntrinsicWidth(m24IconSize);
            }
            holder.icon.setBackgroundDrawable(bgDrawable);

            // Declined events use the same colours at alpha 0x66 instead of 0xFF. Both branches
            // set all three colours, since views are recycled.
            if (statusDeclined) {
              holder.time.setTextColor(0x665A6988);
              holder.content.setTextColor(0x661E1F22);
              holder.description.setTextColor(0x668090B0);
            } else {
              holder.time.setTextColor(0xFF5A6988);
              holder.content.setTextColor(0xFF1E1F22);
              holder.description.setTextColor(0xFF8090B0);
            }
          }
        }
      }

      return convertView;
    }

    /**
     * Only the fields of the matching layout are set: title rows fill title and moonDay, content
     * rows fill the rest.
     */
    class ViewHolder {
      ImageView icon;

      TextView  time;
      TextView  content;
      TextView  moonDay;
      TextView  title;
      TextView  description;
      ImageView sticker;
      View      decoTop;
      View      decoBottom;
    }

  }
}
