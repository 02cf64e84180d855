package net.daum.android.solcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;

/**
 * The vertical scroller of the day timeline. When events lie above or below the visible hours, it
 * marks the top or bottom edge with one coloured dot per event group there.
 */
public class ThrowEventScrollView extends ScrollView {
	final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final TreeMap<Integer, Integer> mHourColors = new TreeMap<Integer, Integer>();
	int mRowHeight;
	int mDotRadius;
	boolean mShowMarkers;

	public ThrowEventScrollView(Context context) {
		this(context, null);
	}

	public ThrowEventScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalFadingEdgeEnabled(false);
	}

	/** Turns on the edge markers; sizes follow the timeline rows. */
	public void addImageView() {
		mRowHeight = (int) getResources().getDimension(R.dimen.calendar_daily_listview_row_height);
		mDotRadius = CommonUtils.convertDipToPixels(getContext(), 3f);
		mShowMarkers = true;
		invalidate();
	}

	/** hourToColor: start hour of each group of overlapping events → its colour. */
	public void setEvent(HashMap<Integer, Integer> hourToColor) {
		mHourColors.clear();
		if (hourToColor != null) mHourColors.putAll(hourToColor);
		invalidate();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!mShowMarkers || mHourColors.isEmpty()) return;
		int top = getScrollY();
		int bottom = top + getHeight();
		List<Integer> above = new ArrayList<Integer>();
		List<Integer> below = new ArrayList<Integer>();
		for (Map.Entry<Integer, Integer> e : mHourColors.entrySet()) {
			int y = e.getKey() * mRowHeight;
			if (y + mRowHeight / 2 < top) above.add(e.getValue());
			else if (y > bottom - mRowHeight / 2) below.add(e.getValue());
		}
		drawDots(canvas, above, top + mDotRadius * 2);
		drawDots(canvas, below, bottom - mDotRadius * 2);
	}

	void drawDots(Canvas canvas, List<Integer> colors, int cy) {
		// A right-aligned row of dots.
		int cx = getWidth() - mDotRadius * 3 * colors.size();
		for (int color : colors) {
			mDotPaint.setColor(color);
			canvas.drawCircle(cx, cy, mDotRadius, mDotPaint);
			cx += mDotRadius * 3;
		}
	}
}
