/*
 * Draws the current-time marker of the daily timeline as a filled rectangle over the view, and
 * computes where the marker belongs as a vertical offset of one row height per hour. getPositionY
 * recomputes and caches that offset, and getPositonPrevY returns the cached value.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.TimeUtils;

public class DailyCurrentTimeView extends View {
	private Paint mLinePaint;
	private int mYPosition;
	/**
	 * Pixel height of one hour row, from the same dimension the all-day list uses.
	 */
	private int mRowHeight;
	
	public DailyCurrentTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLinePaint = new Paint();
		mLinePaint.setColor(0xff5c95f3);
		mLinePaint.setStrokeWidth(2);
		
		mRowHeight = (int)context.getResources().getDimension(R.dimen.calendar_daily_listview_row_height);
	}
	
	public DailyCurrentTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLinePaint = new Paint();
		mLinePaint.setColor(0xff5c95f3);
		mLinePaint.setStrokeWidth(2);
		
		mRowHeight = (int)context.getResources().getDimension(R.dimen.calendar_daily_listview_row_height);
	}
	
	public DailyCurrentTimeView(Context context){
		super(context);
		mLinePaint = new Paint();
		mLinePaint.setColor(0xff5c95f3);
		mLinePaint.setStrokeWidth(2);
		
		mRowHeight = (int)context.getResources().getDimension(R.dimen.calendar_daily_listview_row_height);
	}
	
	/**
	 * Converts the current time in the app's time zone to fractional hours times the row height;
	 * for example, 14:30 with 60px rows gives 14.5 × 60 = 870. The result is also stored in
	 * mYPosition.
	 */
	public int getPositionY(){
		Calendar time = TimeUtils.getTimeWithTimezone(getContext(), System.currentTimeMillis());
		int hour = time.get(Calendar.HOUR_OF_DAY);
		int min = time.get(Calendar.MINUTE);
		mYPosition = (int) ((hour + ((double)min / 60))*mRowHeight);
		
		return mYPosition;
	}
	
	/**
	 * Returns the last value computed by getPositionY, or 0 if it has never been called.
	 */
	public int getPositonPrevY(){
		return mYPosition;
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// Fills a rectangle from the top-left corner, across the view width and the canvas height,
		// with the line color.
		canvas.drawRect(0, 0, getWidth(), canvas.getHeight(), mLinePaint);
	}
}
