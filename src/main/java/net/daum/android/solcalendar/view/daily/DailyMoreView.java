/*
 * Lays out and draws the "more" box shown at the right edge of a daily timeline cell, and reacts
 * to touches on it. makeSection works out the box from a start and end time: its top comes from
 * the start's hour and minute in the app's time zone, its height from the duration, its left edge
 * from the whole cell width, and it builds a centred label. drawText paints the box and label,
 * onClick and onRelease swap the fill colour, and onClicked passes the stored time range to the
 * controller. setWholeCellWidth has to run before makeSection, and makeSection before drawText or
 * isSelectedView.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Calendar;

import net.daum.android.solcalendar.CalendarController;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.widget.PopupView;

public class DailyMoreView implements PopupView.ShortClickListener {
    private Context mContext;
    private double mTexttop;
    private StaticLayout mLayout;
    private int mWidth;
    private int mHeight;
    private Paint mRectPaint;
    private TextPaint mTtextPaint;
    private float mRowHeight;
    private int mLeft;
    private int mTop;
    private long mStartMills;
    private long mEndMills;
    
    /**
     * Width used for right alignment until setWholeCellWidth supplies the real cell width.
     */
    private int mRootWidth = 400;

    public DailyMoreView(Context context) {
        mContext = context;

        mRectPaint = new Paint();
        mRectPaint.setColor(0xffc8cede);
        mRectPaint.setStyle(Paint.Style.FILL);

        mTtextPaint = new TextPaint();
        mTtextPaint.setColor(Color.WHITE);

        // Pixels per hour of timeline, cut to a whole number; mTop is scaled by it.
        mRowHeight = (int) (context.getResources().getDimension(R.dimen.calendar_daily_listview_row_height));
    }
    
    public void setWholeCellWidth(int width){
        mRootWidth = width;
    }
    
    public long getStartTime(){
        return mStartMills;
    }
    
    public long getEndTime(){
        return mEndMills;
    }

    public void makeSection(long startMills, long endMills, String count) {
        mStartMills = startMills;
        mEndMills = endMills;
        
        mWidth = (int) (mContext.getResources().getDimension(R.dimen.calendar_daily_more_row_width));
        
        /*이벤트의 길이(띄워야할 길이)*/
        Calendar c = TimeUtils.getTimeWithTimezone(mContext, startMills);
        // Duration in hours, e.g. 90 minutes gives 5400000 / 3600000 = 1.5.
        double length = (endMills - startMills) / 3600000.0;
        mHeight = (int) (length * mContext.getResources().getDimension(R.dimen.calendar_daily_listview_row_height));

        // Start hour plus minutes as a fraction, in row heights: 9:30 with 60 px rows gives 9.5 *
        // 60 = 570.
        mTop = (int) ((c.get(Calendar.HOUR_OF_DAY) + ((double) c.get(Calendar.MINUTE) / 60)) * mRowHeight);
        // Pins the box to the right edge, e.g. root 400 and width 100 give left 300.
        mLeft = mRootWidth - mWidth ;
        
        DebugUtils.d("DAILY", "mLeft="+mLeft+", root="+mRootWidth+", width="+mWidth);
        
        mLayout = new StaticLayout(mContext.getString(R.string.daily_more) + count.subSequence(0, count.length()), mTtextPaint, mWidth,
                Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, true);
        // Offset that centres the label vertically in the box; it goes negative when the text is
        // taller than the box.
        mTexttop = mHeight / 2.0 - mLayout.getHeight() / 2.0;
    }

    public int getSectionWidth() {
        return mWidth;
    }

    public int getSectionHeight() {
        return mHeight;
    }

    public int getPositionX() {
        return mLeft;
    }

    public int getPositionY() {
        return mTop;
    }

    @Override
    public void onClick() {
        mRectPaint.setColor(0xff7caaf7);
    }

    @Override
    public void onClicked() {
        // Highlights first, then hands the stored start and end times to the controller.
        onClick();
        CalendarController controller = CalendarController.getInstance(mContext);
        controller.sendEvent(4, 3, mStartMills, mStartMills, mEndMills);
    }

    @Override
    public boolean isSelectedView(float x, float y) {
        // Strict bounds, so a touch exactly on an edge does not select the box.
        if (x > mLeft && x < mLeft + mWidth && y > mTop && y < mTop+mHeight){
            return true;
        }
        return false;
    }

    public void drawText(Canvas canvas) {
        canvas.drawRect(mLeft, mTop, mLeft + mWidth, mTop + mHeight, mRectPaint);

        canvas.save();
        canvas.translate(mLeft , mTop + (int) mTexttop);
        mLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onRelease() {
        mRectPaint.setColor(0xffc8cede);
    }

    @Override
    public boolean isEnableLongClick() {
        return false;
    }
}
