/*
 * Draws the daily hour index: a faint vertical line at half the frame bitmap's width and a colored
 * dot for each hour that has events. setEvent turns a map from hour to color into a fresh list of
 * DailyIndexImgView dots, in the order given by the sorted keys. onDraw paints the line first and
 * then each dot in list order. onMeasure fixes the height at 24 row heights, one per hour of the
 * day.
 */
package net.daum.android.solcalendar.view.daily;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.model.DailyEventModel;
import net.daum.android.solcalendar.util.DebugUtils;

public class DailyIndexImgViewGroup extends View {
	private ArrayList<DailyIndexImgView> mViews;
	private ArrayList<DailyEventModel> mModels;
	
	/**
	 * Marker types passed to the dots: AM goes to the first hour of 12 or less, PM to the first
	 * hour above 12.
	 */
	public static byte TYPE_IMG_AM = 0;
	public static byte TYPE_IMG_PM = 1;
	
	private int mHeight;
	
	private Paint mLinePaint;
	private ShapeDrawable mShape;
	private Paint mShapePaint;
	private int mWidth;
	
	public DailyIndexImgViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mViews = new ArrayList<DailyIndexImgView>();
		mModels = new ArrayList<DailyEventModel>();
		
		mLinePaint = new Paint();
		mLinePaint.setStrokeWidth(4);
		// 0x004056 has a zero alpha byte, so the setAlpha(13) that follows is what makes the line
		// faintly visible.
		mLinePaint.setColor(0x004056);
		mLinePaint.setAlpha(13);
		
		mShape = new  ShapeDrawable(new OvalShape());
		// Width of the frame bitmap, decoded only to measure it; the line is drawn at half this
		// width, which passes through the dots' centers.
		mWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.detail_img_frame_am).getWidth();
		DebugUtils.d("DAILY", "width=" + mWidth);
	}
	
	public DailyIndexImgViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mViews = new ArrayList<DailyIndexImgView>();
		mModels = new ArrayList<DailyEventModel>();
		
		mLinePaint = new Paint();
		mLinePaint.setStrokeWidth(4);
		mLinePaint.setColor(0x004056);
		mLinePaint.setAlpha(13);
		
		mShape = new  ShapeDrawable(new OvalShape());
		mWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.detail_img_frame_am).getWidth();
	}
	
	public DailyIndexImgViewGroup(Context context) {
		super(context);
		
		mViews = new ArrayList<DailyIndexImgView>();
		mModels = new ArrayList<DailyEventModel>();
		
		mLinePaint = new Paint();
		mLinePaint.setStrokeWidth(4);
		mLinePaint.setColor(0x004056);
		mLinePaint.setAlpha(13);
		
		mShapePaint = new Paint();
		mShape = new  ShapeDrawable(new OvalShape());
		mWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.detail_img_frame_am).getWidth();
		DebugUtils.d("DAILY", "width=" + mWidth);
	}
	
	/**
	 * Rebuilds the dot list from scratch on each call, and a null map leaves it empty. The map's
	 * keys are hours and its values are colors.
	 */
	public void setEvent(HashMap<Integer, Integer> map) {
		mViews = new ArrayList<DailyIndexImgView>();
		DailyIndexImgView view;
		int amHour = -1;
		int pmHour = -1;
		
		if(map != null) {
			Iterator<Integer> hours = map.keySet().iterator();
			ArrayList<Integer> eventHours = new ArrayList<Integer>();
			
			while(hours.hasNext()) {
				eventHours.add(hours.next());
			}
			
			// Sorting with myComparator orders the hours by their decimal text, not by numeric
			// value.
			Collections.sort(eventHours, myComparator);
			
			for(int i = 0 ; i < eventHours.size(); i++) {
				int time = eventHours.get(i);
				byte type = -1;

				// Only the first hour above 12 in the sorted order is typed PM, and only the first
				// hour of 12 or less is typed AM; the rest keep type -1.
				if(pmHour == -1 && time > 12) {
					type = TYPE_IMG_PM;
					pmHour = time;
				} else if(amHour == -1 && time <= 12) {
					type = TYPE_IMG_AM;
					amHour = time;
				}
				
				view = new DailyIndexImgView(this.getContext());
				// map.get(time) is unboxed to the int color, and the hour itself is passed as the
				// dot's start value.
				view.setEvent(time, type, map.get(time));
				mViews.add(view);
			}
		}
	}
	
	public void setHeight(int height) {
		mHeight = height;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The line spans the view's full height, which onMeasure fixes at 24 rows.
        canvas.drawLine(mWidth / 2, 0, mWidth / 2, this.getHeight(), mLinePaint);
        for(int i = 0 ; i < mViews.size(); i++) {
        	mViews.get(i).drawDrawble(canvas);
        }
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width comes from the parent's spec unchanged, while height is forced to exactly 24 × the
		// row height; for example, 60px rows give 1440px.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)this.getContext().getResources().getDimension(R.dimen.calendar_daily_listview_row_height) * 24, MeasureSpec.EXACTLY));
    }
	
	/**
	 * Compares the hours as strings with the default-locale Collator.
	 */
	private static final Comparator<Integer> myComparator = new Comparator<Integer>() {
		private final Collator collator = Collator.getInstance();
		
		@Override
		public int compare(Integer object1, Integer object2) {
			return collator.compare(String.valueOf(object1), String.valueOf(object2));
		}
		
	};
}
