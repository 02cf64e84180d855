/*
 * Holds one colored dot of the daily hour index and draws it onto a canvas supplied by its owner;
 * it is a plain object, not a View. setEvent sets the dot's color and its bounds, centered
 * horizontally in the width of the detail_img_frame_am bitmap, and drawDrawble paints it.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;

public class DailyIndexImgView {
	private ShapeDrawable mPoint;
	private Bitmap mBackground;
	private Paint mTextPaint;
	private Context mContext;
	private int mStartHour;
	
	private int mBaseSize;
	private int mRowHeight;
	
	public DailyIndexImgView(Context context) {
		mPoint  = new ShapeDrawable(new OvalShape());
		mTextPaint = new Paint();
		mContext = context;
		
		// Dot diameter: 7dp converted to pixels.
		mBaseSize = CommonUtils.convertDipToPixels(context, 7);
		mRowHeight = (int)context.getResources().getDimension(R.dimen.calendar_daily_listview_row_height);
	}
	
	/**
	 * The dot's top edge is startTime used directly as a pixel offset, and the dot spans mBaseSize
	 * in both directions; for example, a 40px-wide frame and a 14px dot give left 13 and right 27.
	 */
	public void setEvent(int startTime, int imgType, int color) {
		mPoint.getPaint().setColor(color);
		
		mStartHour = startTime;
		mBackground = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.detail_img_frame_am);
		mPoint.setBounds((mBackground.getWidth() - mBaseSize) / 2, startTime, (mBackground.getWidth() - mBaseSize) / 2 + mBaseSize, mBaseSize + startTime);
	}
	
	/**
	 * Top of an hour row plus 4dp: startHour × mRowHeight, so hour 9 with 60px rows gives 540px
	 * plus 4dp.
	 */
	public int getPositionY(int startHour) {
		int y = startHour * mRowHeight;
		return y + CommonUtils.convertDipToPixels(mContext, 4);
	}
	
	public void drawDrawble(Canvas canvas) {
		mPoint.draw(canvas);
	}
}
