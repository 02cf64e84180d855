/*
 * Builds a column of 24 equal hour rows, one per hour of the day. The rows share the click and
 * long-click listeners and report their hour through the view tag. Its measured height is locked
 * to 24 row heights, whatever the parent offers.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import net.daum.android.solcalendar.R;

public class DailyTimeLineView extends LinearLayout {

    private DailyMainView.OnActivityChangeEvent activityCallEvent;
    private OnClickListener mClickedListener;
    private boolean mIsClicked = false;
    private OnLongClickListener mLongClickedListener;

    public DailyTimeLineView(Context context) {
        super(context);
    }

    public DailyTimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListenerFromView (OnClickListener onClickListener) {
        mClickedListener = onClickListener;
    }

    public void setOnLongClickListenerFromView (OnLongClickListener onClickListener) {
        mLongClickedListener = onClickListener;
    }

    /**
     * The listeners are read when each row is created, so set them before calling this. Each row's
     * tag is its hour, 0 to 23, for the shared listeners to tell rows apart.
     */
    public void makeTimeView(Context context) {
        LayoutParams param = new LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.calendar_daily_listview_row_height));
        for (int i = 0; i < 24; i++) {
            View view = new View(context);
            view.setTag(i);
            view.setOnLongClickListener(mLongClickedListener);
            view.setOnClickListener(mClickedListener);

            view.setBackgroundResource(R.drawable.background_bottom_daily_time_row_selector);
            addView(view, param);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the same row-height dimension as each row, so the total matches the 24 rows
        // exactly.
        int sizeHeight = (int) getContext().getResources().getDimension(R.dimen.calendar_daily_listview_row_height)
                * 24;
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(sizeHeight, MeasureSpec.EXACTLY));
    }

    public void setOnActivityChangeEvent(DailyMainView.OnActivityChangeEvent act) {
        activityCallEvent = act;
    }
}
