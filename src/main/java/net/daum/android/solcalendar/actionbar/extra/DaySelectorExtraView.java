/*
 * Shows one month at a time as a DateSelectView page inside a ViewSwitcher, paged with the
 * prev/next buttons or a horizontal fling. setDate fixes both the starting month and the
 * highlighted day. move then adds months to mCurCalendar, builds a fresh page, slides it in and
 * updates the "yyyy.MM" title, while mSelectedDate stays unchanged across pages. A day tapped on a
 * page is passed on to the registered DaySelectorHandler. Fling detection only applies to gestures
 * that start inside the current page.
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

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.DateSelectView;

public class DaySelectorExtraView extends LinearLayout implements View.OnClickListener, GestureDetector.OnGestureListener {
    private final static String TAG = DaySelectorExtraView.class.getSimpleName();
    private static final int PAGE_TRANS_DURATION = 300;

    ImageButton mPrevBtn;
    ImageButton mNextBtn;
    TextView mTitleView;
    ViewSwitcher mViewSwitcher;
    DateSelectView mSelectorView;

    DaySelectorHandler mDaySelectorHandler;
    final LayoutInflater mInflater;
    final GestureDetector mGestureDetector;
    /**
     * Holds the month being shown. Its day of month and time are whatever setDate left, and
     * afterwards only the month field is moved.
     */
    final Calendar mCurCalendar;
    /**
     * Holds midnight of the day given to setDate; every new page gets it as its selection.
     */
    long mSelectedDate;
    Vibrator mVibrator;
    LinearInterpolator mScrollInterpolator;

    /**
     * Holds the touch slop and the minimum fling velocity for this display, both in pixels and
     * read once in the constructor.
     */
    private final int FLING_MIN_DISTANCE;
    private final int FLING_THRESHOLD_VELOCITY;

    public DaySelectorExtraView(Context context) {
        this(context, null);
    }

    public DaySelectorExtraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGestureDetector = new GestureDetector(getContext(), this);
        mCurCalendar = new GregorianCalendar();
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
        // Passing this as the parent attaches the layout's views directly to this LinearLayout.
        View view = inflater.inflate(R.layout.day_selector_view, parent);
        mPrevBtn = (ImageButton) view.findViewById(R.id.day_selector_prev);
        mNextBtn = (ImageButton) view.findViewById(R.id.day_selector_next);
        mTitleView = (TextView) view.findViewById(R.id.day_selector_title);
        mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.day_view_switcher);

        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
    }

    void setTitle(Calendar cal) {
        mTitleView.setText(DateFormat.format("yyyy.MM", cal));
    }

    public void setDate(long date) {
        mCurCalendar.setTimeInMillis(date);
        // Truncates to midnight so mSelectedDate is a day start. The day of month is kept, unlike
        // the month picker, which also resets it to 1.
        mCurCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCurCalendar.set(Calendar.MINUTE, 0);
        mCurCalendar.set(Calendar.SECOND, 0);
        mCurCalendar.set(Calendar.MILLISECOND, 0);
        mSelectedDate = mCurCalendar.getTimeInMillis();
        // Clearing first means move(0) adds the only page, so showNext shows that page.
        clearView();
        move(0);
    }

    public void setDaySelectorHandler(DaySelectorHandler handler) {
        this.mDaySelectorHandler = handler;
    }

    public void move(int jumpTo) {
        // Calendar.add clamps the day of month. With a day of 31, moving +1 into a 30-day month
        // leaves 30, and later moves keep 30.
        mCurCalendar.add(Calendar.MONTH, jumpTo);
        float fromXValue = 1f;
        float toXValue = 0f;
        float fromXValue2 = 0f;
        float toXValue2 = -1f;
        // A forward or zero move slides the new page in from the right, from +1 to 0 widths, while
        // the old page leaves from 0 to -1. A negative jump mirrors both.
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

        this.mSelectorView = new DateSelectView(getContext());
        mSelectorView.setDate(mCurCalendar.getTimeInMillis());
        mSelectorView.setOnDateSelectListener(mOnDateSelectListener);
        mSelectorView.setOnTouchListener(mSelectorViewTouchListener);
        mSelectorView.setSelectDate(mSelectedDate);
        // -1, -1 means MATCH_PARENT for both width and height.
        mViewSwitcher.addView(mSelectorView, -1, -1);

        // for view switcher
        mViewSwitcher.layout(mViewSwitcher.getLeft(), mViewSwitcher.getTop(), mViewSwitcher.getRight(), mViewSwitcher.getBottom());
        for (int i = 0; i < mViewSwitcher.getChildCount(); i++) {
            View c = mViewSwitcher.getChildAt(i);
            c.layout(mViewSwitcher.getLeft(), 0, mViewSwitcher.getRight(), mViewSwitcher.getBottom() - mViewSwitcher.getTop());
        }

        // The switcher keeps whatever animations were last set, so they are reset on every call. A
        // zero jump from setDate then switches with no slide.
        if (jumpTo != 0) {
            mViewSwitcher.setInAnimation(inAnimation);
            mViewSwitcher.setOutAnimation(outAnimation);
        } else {
            mViewSwitcher.setInAnimation(null);
            mViewSwitcher.setOutAnimation(null);
        }

        // Gives a short vibration only when the month actually changed.
        if (jumpTo != 0) vibrate();
        mViewSwitcher.showNext();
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
     * Passes the page's year, month and day on untouched. Taps are dropped when no handler is set.
     */
    DateSelectView.OnDateSelectListener mOnDateSelectListener = new DateSelectView.OnDateSelectListener() {
        @Override
        public void onDateSelect(int year, int month, int day) {
            if (mDaySelectorHandler != null) mDaySelectorHandler.onSelect(year, month, day);
        }
    };

    /**
     * Set on each ACTION_DOWN and kept for the rest of that gesture, so no later event of a
     * gesture that began outside the page reaches the detector.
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
                // The detector's onDown returns false, so this listener never consumes a down
                // event and the page still receives it.
                result = mGestureDetector.onTouchEvent(ev);
            }
            return result;
        }
    };

    /**
     * onSelect receives the values exactly as DateSelectView reports them.
     */
    public static interface DaySelectorHandler {
        public void onSelect(int year, int month, int date);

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
        // Example: a drag from x 300 to x 100 is 200 px leftward. If that beats the touch slop and
        // the horizontal speed beats the minimum fling velocity, the next month is shown. A fling
        // that fails both checks returns false.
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
