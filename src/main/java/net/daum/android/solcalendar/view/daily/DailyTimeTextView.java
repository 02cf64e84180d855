/*
 * Paints the 24 hour labels of the day view, one per row. Each label is offset downward from the
 * top of its row. The height is fixed to 24 row heights, so labels line up with rows that use the
 * same row-height dimension.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;

public class DailyTimeTextView extends View {

    private Paint mTextPaint = new Paint();

    public DailyTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(0xff546988);
        mTextPaint.setTextSize(CommonUtils.convertDipToPixels(getContext(), 12));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setAntiAlias(true);
    }

    /**
     * Row top plus 12 dp gives the text baseline: with a 100 px row, row 3 sits at 300 plus 12 dp.
     */
    public int getPositionY(int row) {
        int paddingBottom = (int) getContext().getResources().getDimension(R.dimen.calendar_daily_listview_row_height) * row
                + CommonUtils.convertDipToPixels(getContext(), 8)
                + CommonUtils.convertDipToPixels(getContext(), 4);
        return paddingBottom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeHeight = (int) getContext().getResources().getDimension(R.dimen.calendar_daily_listview_row_height)
                * 24;
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(sizeHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < 24; i++) {
            // In 12-hour mode, 13 to 23 show as 01 to 11, hour 0 shows as 12, and 12 stays 12; no
            // AM/PM marker is drawn. In 24-hour mode, labels run 00 to 23.
            if (!DateFormat.is24HourFormat(getContext()) && i > 12) {
                canvas.drawText(String.format("%02d", i - 12), 0, getPositionY(i), mTextPaint);
            } else if (!DateFormat.is24HourFormat(getContext()) && i == 0) {
                canvas.drawText(String.format("%02d", 12), 0, getPositionY(i), mTextPaint);
            } else  {
                canvas.drawText(String.format("%02d", i), 0, getPositionY(i), mTextPaint);
            }
        }
    }
}
