/*
 * Year-paged counterpart of the day selector. It shows one year at a time as a MonthSelectView
 * page inside a ViewSwitcher, paged with the prev/next buttons or a horizontal fling, and passes a
 * picked year and month to the registered MonthSelectorHandler. setDate fixes the highlighted
 * month and the starting year. move adds years to mCurCalendar, builds a fresh page, slides it in
 * and sets a four-digit year title, while mSelectedDate stays unchanged across pages.
 * MonthlyActionBar calls setDate when a title is tapped, and its handler turns a pick into
 * ACTION_MOVE_MONTH.
 */
package net.daum.android.solcalendar.actionbar.extra;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.MonthSelectView;

public class MonthSelectorExtraView extends LinearLayout implements View.OnClickListener, GestureDetector.OnGestureListener {
    private final static String TAG = DaySelectorExtraView.class.getSimpleName();
    /**
     * Sets the page slide time in milliseconds, shorter than the day selector's 300.
     */
    private static final int PAGE_TRANS_DURATION = 200;

    ImageButton mPrevBtn;
    ImageButton mNextBtn;
    TextView mTitleView;
    ViewSwitcher mViewSwitcher;
    MonthSelectView mSelectorView;

    MonthSelectorHandler mMonthSelectorHandler;
    final LayoutInflater mInflater;
    final GestureDetector mGestureDetector;
    /**
     * Works in the zone returned by TimeUtils.getTimeZone, so the first-of-month midnight computed
     * by setDate is midnight in that zone, not necessarily the device zone.
     */
    final Calendar mCurCalendar;
    /**
     * Holds the first instant of the month passed to setDate; every new page gets it as its
     * selection.
     */
    long mSelectedDate;
    Vibrator mVibrator;
    LinearInterpolator mScrollInterpolator;

    /**
     * Holds the touch slop and the minimum fling velocity for this display, in pixels, read once
     * in the constructor.
     */
    private final int FLING_MIN_DISTANCE;
    private final int FLING_THRESHOLD_VELOCITY;

    public MonthSelectorExtraView(Context context) {
        this(context, null);
    }

    public MonthSelectorExtraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGestureDetector = new GestureDetector(getContext(), this);
        mCurCalendar = new GregorianCalendar(TimeZone.getTimeZone(TimeUtils.getTimeZone(getContext())));
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        FLING_MIN_DISTANCE = vc.getScaledTouchSlop();
        FLING_THRESHOLD_VELOCITY = vc.getScaledMinimumFlingVelocity();
        initView(attrs);
        onCreateView(mInflater, this);
    }

    void initView(AttributeSet attrs) {
        mScrollInterpolator = new LinearInterpolator();
        setOrientation(LinearLayout.VERTICAL);
    }

    void onCreateView(LayoutInflater inflater, ViewGroup parent) {
        // Reuses the day selector's view ids, so month_selector_view must declare its buttons,
        // title and switcher under those same ids.
        View view = inflater.inflate(R.layout.month_selector_view, parent);
        mPrevBtn = (ImageButton) view.findViewById(R.id.day_selector_prev);
        mNextBtn = (ImageButton) view.findViewById(R.id.day_selector_next);
        mTitleView = (TextView) view.findViewById(R.id.day_selector_title);
        mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.day_view_switcher);

        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
    }

    void setTitle(Calendar cal) {
        mTitleView.setText(DateFormat.format("yyyy", cal));
    }

    public void setDate(long date) {
        mCurCalendar.setTimeInMillis(date);
        // Example: a timestamp in the middle of a month becomes 00:00:00.000 on the first of that
        // month. With the day fixed at 1, adding years never clamps the day.
        mCurCalendar.set(Calendar.DATE, 1);
        mCurCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCurCalendar.set(Calendar.MINUTE, 0);
        mCurCalendar.set(Calendar.SECOND, 0);
        mCurCalendar.set(Calendar.MILLISECOND, 0);
        mSelectedDate = mCurCalendar.getTimeInMillis();
        // Clearing first makes move(0) add the only page, which is then shown without animation.
        clearView();
        move(0);
    }

    public void setMonthSelectorHandler(MonthSelectorHandler handler) {
        this.mMonthSelectorHandler = handler;
    }

    public void move(int jumpTo) {
        // Pages step by whole years, matching the year-only title.
        mCurCalendar.add(Calendar.YEAR, jumpTo);
        float fromXValue = 1f;
        float toXValue = 0f;
        float fromXValue2 = 0f;
        float toXValue2 = -1f;
        // A forward or zero move brings the new page from +1 to 0 widths while the old one goes
        // from 0 to -1. A negative jump mirrors both.
        if (jumpTo < 0) {
            fromXValue = -1;
            toXValue = 0f;
            fromXValue2 = 0f;
            toXValue2 = 1f;
        }
        TranslateAnimation inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXValue, Animation.RELATIVE_TO_SELF, toXValue,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        TranslateAnimation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXValue2, Animation.RELATIVE_TO_SELF, toXValue2,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        inAnimation.setDuration(PAGE_TRANS_DURATION);
        inAnimation.setInterpolator(mScrollInterpolator);
        outAnimation.setDuration(PAGE_TRANS_DURATION);
        outAnimation.setInterpolator(mScrollInterpolator);

        // Keeps at most two pages: the one on screen and the one being added.
        if (mViewSwitcher.getChildCount() > 1) {
            mViewSwitcher.removeViewAt(0);
        }

        this.mSelectorView = new MonthSelectView(getContext());
        mSelectorView.setDate(mCurCalendar.getTimeInMillis());
        mSelectorView.setSelectDate(mSelectedDate);
        mSelectorView.setOnMonthSelectListener(mOnMonthSelectListener);
        mSelectorView.setOnTouchListener(mSelectorViewTouchListener);
        // -1, -1 means MATCH_PARENT for both width and height.
        mViewSwitcher.addView(mSelectorView, -1, -1);

        // for view switcher
        mViewSwitcher.layout(mViewSwitcher.getLeft(), mViewSwitcher.getTop(), mViewSwitcher.getRight(), mViewSwitcher.getBottom());
        for (int i = 0; i < mViewSwitcher.getChildCount(); i++) {
            View c = mViewSwitcher.getChildAt(i);
            c.layout(mViewSwitcher.getLeft(), 0, mViewSwitcher.getRight(), mViewSwitcher.getBottom() - mViewSwitcher.getTop());
        }

        // The switcher keeps the last animations set, so they are reset on every call and
        // setDate's zero jump does not slide.
        if (jumpTo != 0) {
            mViewSwitcher.setInAnimation(inAnimation);
            mViewSwitcher.setOutAnimation(outAnimation);
        } else {
            mViewSwitcher.setInAnimation(null);
            mViewSwitcher.setOutAnimation(null);
        }
        mViewSwitcher.showNext();

        // Gives a short vibration only when the year actually changed.
        if (jumpTo != 0) vibrate();
        setTitle(mCurCalendar);
    }

    private void clearView() {
        mViewSwitcher.removeAllViewsInLayout();
    }

    private void vibrate() {
        mVibrator.vibrate(10);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.day_selector_prev:
                move(-1);
                break;
            case R.id.day_selector_next:
                move(1);
                break;
        }
    }

    /**
     * Forwards the page's year and month unchanged. A pick is ignored when no handler is set.
     */
    MonthSelectView.OnMonthSelectListener mOnMonthSelectListener = new MonthSelectView.OnMonthSelectListener() {
        @Override
        public void onMonthSelect(int year, int month) {
            if (mMonthSelectorHandler != null) mMonthSelectorHandler.onSelect(year, month);
        }
    };

    /**
     * Set on each ACTION_DOWN by whether the touch lies inside the current page's hit rectangle,
     * and held for the rest of that gesture.
     */
    boolean mEnableFling = false;
    OnTouchListener mSelectorViewTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            boolean result = false;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                Rect hitRect = new Rect();
                mSelectorView.getHitRect(hitRect);
                if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                    mEnableFling = true;
                } else {
                    mEnableFling = false;
                }
            }

            if (mEnableFling) {
                // A false return lets the page handle the event itself. The detector's onDown
                // returns false, so down events always reach the page.
                result = mGestureDetector.onTouchEvent(ev);
            }
            return result;
        }
    };

    /**
     * onSelect gets the page's year and month as reported. In MonthlyActionBar, both methods end
     * by returning the bar to mode 1.
     */
    public static interface MonthSelectorHandler {
        public void onSelect(int year, int month);

        public void onCancel();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Example: a drag from x 100 to x 350 moves 250 px rightward. If that exceeds the touch
        // slop and the horizontal speed exceeds the minimum fling velocity, the previous year is
        // shown. Anything else returns false, leaving the fling unhandled.
        boolean result = true;
        // represents that the motion had moved from right to left
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_THRESHOLD_VELOCITY) {
            move(1);
        }
        // represents that the motion had moved from left to right
        else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_THRESHOLD_VELOCITY) {
            move(-1);
        } else {
            result = false;
        }

        return result;
    }

}
