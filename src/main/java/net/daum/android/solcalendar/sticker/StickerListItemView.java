/*
 * Draws a grid of sticker icons as a single View and turns taps into selections. setStickers loads
 * one bitmap per key and requests layout. onMeasure derives the column count, row count and
 * spacing from the available width, and onDraw and getTouchedPosition both place cell i at the
 * same column and row offsets inside the padding. A tap selects the cell under it, marks it with a
 * stroked circle that grows through an overshooting animation (or with a pressed image for the
 * no-selection entry), and notifies the listener. getViewHeight repeats the measuring arithmetic
 * so a height can be known before layout.
 */
package net.daum.android.solcalendar.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.CommonUtils;

import org.apache.commons.lang.StringUtils;

public class StickerListItemView extends View implements ValueAnimator.AnimatorUpdateListener{

	private static final float ITEM_MIN_MARGIN_HORIZONTAL_DP = 10;
	private static final float ITEM_PADDING_HORIZONTAL_DP = 12;
	private static final float ITEM_PADDING_VERTICAL_DP = 11;
	private static final float ITEM_WIDTH_DP = 59;

	/**
	 * A list entry with this key is shown as the no-sticker button; choosing it reports null to
	 * the listener.
	 */
	public static final String NO_SELECT_KEY = "noselect";

	int mItemWidth;
	int mItemHeight;
	int mMinMarginHorizontal;
	/**
	 * Set from the same minimum as the horizontal margin; onMeasure uses it as the upper bound for
	 * the vertical gap.
	 */
	int mMinMarginVertical;

	/**
	 * The actual gaps, computed in onMeasure and used by both drawing and hit testing.
	 */
	int mMarginHorizontal;
	int mMarginVertical;

	int mRowSize;
	int mColumnSize;

	String mSelectedSticker;
	List<String> mStickers;
	/**
	 * Parallel to mStickers: entry i is the icon for key i, or null when none could be loaded.
	 */
	List<Bitmap> mStickerIcons;
	Paint mSelectedCirclePaint;
	Bitmap mNoSelectPressBitmap;

	boolean mIsRecent;
	OnStickerItemSelectListener mOnStickerItemSelectListener;

	private final GestureDetector mGestureDetector;
    private ValueAnimator mValueAnimator;
    /**
     * 0 means the selection circle is drawn at full size; during the animation it holds the
     * animator's fraction.
     */
    private float mAnimationFraction = 0;

	final StickerHelper mHelper = StickerHelper.getInstance(getContext());

	public StickerListItemView(Context context) {
		this(context, null);
	}

	public StickerListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(
				context, new StickerGestureListener());
		// Only the animation fraction is read, in onAnimationUpdate, to scale the selection
		// circle.
		mValueAnimator = ValueAnimator.ofInt(0, 100);
        mValueAnimator.setDuration(200);
        mValueAnimator.setInterpolator(new OvershootInterpolator());
        mValueAnimator.addUpdateListener(this);
        mNoSelectPressBitmap =
        		BitmapFactory.decodeResource(getResources(), R.drawable.comm_btn_nosticker_pressed);
		initView(attrs);
	}

	void initView(AttributeSet attrs) {
		mItemWidth = mItemHeight = CommonUtils.convertDipToPixels(
				getContext(), ITEM_WIDTH_DP);
		mMinMarginHorizontal = mMinMarginVertical =
				CommonUtils.convertDipToPixels(getContext(), ITEM_MIN_MARGIN_HORIZONTAL_DP);
		int paddingHorizontal = CommonUtils.convertDipToPixels(
				getContext(), ITEM_PADDING_HORIZONTAL_DP);
		int paddingVertical = CommonUtils.convertDipToPixels(
				getContext(), ITEM_PADDING_VERTICAL_DP);
		setPadding(paddingHorizontal, paddingVertical,
				paddingHorizontal, paddingVertical);

		mSelectedCirclePaint = new Paint();
		mSelectedCirclePaint.setAntiAlias(true);
		mSelectedCirclePaint.setColor(0xFF5C95F3);
		mSelectedCirclePaint.setStrokeWidth(
				CommonUtils.convertDipToPixels(getContext(), 1.5f));
		mSelectedCirclePaint.setStyle(Paint.Style.STROKE);
	}

	public void setRecentRow(boolean isRecent) {
		mIsRecent = isRecent;
	}

	public void setStickers(List<String> stickers) {
		mStickers = stickers;
		// Old icons are recycled before the new ones load, so nothing else may draw or hold them
		// after this call.
		if (mStickerIcons != null) {
			for (int i = 0; i < mStickerIcons.size(); i++) {
				Bitmap b = mStickerIcons.get(i);
				if (b != null) {
					b.recycle();
				}
			}
			mStickerIcons.clear();
		} else {
			mStickerIcons = new ArrayList<Bitmap>();
		}

        for (int i = 0; i < mStickers.size(); i++) {
            String key = stickers.get(i);
            Bitmap bitmap = null;
            if (NO_SELECT_KEY.equals(key)) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.comm_btn_nosticker_normal);
            } else {
                // Null or empty keys still add a null icon, so indices stay aligned with
                // mStickers.
                if (!StringUtils.isEmpty(key)) {
                    bitmap = mHelper.getStickerBitmapByKey(StickerHelper.IMAGME_TYPE_LARGE, key);
                }
            }
            mStickerIcons.add(bitmap);
        }

		// A different sticker count can change the row count and therefore the measured height.
		requestLayout();
	}

	public void setSelectSticker(String key) {
		setSelectSticker(key, false);
	}
	
	public void setSelectSticker(String key, boolean animate) {
		mSelectedSticker = key;
		// Resetting to 0 makes a non-animated selection draw the full circle at once; an animated
		// one then grows through the animator's updates.
		mAnimationFraction = 0;
		if(animate) {
			mValueAnimator.start();
		} else {
			invalidate();
		}
	}
	
	private void selection(int position) {
		String key = mStickers.get(position);
		if(!NO_SELECT_KEY.equals(key)) {
			setSelectSticker(key, true);
		} else {
			setSelectSticker(key);
			key = null;
		}
		if(mOnStickerItemSelectListener != null) {
			mOnStickerItemSelectListener.onStickerItemSelect(key);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	w = MeasureSpec.getSize(widthMeasureSpec);
        } else {
        	w = resolveSizeAndState(minw, widthMeasureSpec, 1);
        }
		// getSize strips the measured-state bits that resolveSizeAndState may have set in w.
		int viewWidth = MeasureSpec.getSize(w);
		// Columns are computed from the full width, padding included: 720 px with 118 px items and
		// a 20 px minimum margin gives 720 / 138 = 5.
		mColumnSize = viewWidth / (mItemWidth + mMinMarginHorizontal);

		int size = 0;
		// Rows are (count - 1) / columns + 1, which is count divided by columns rounded up, and
		// one row for an empty or null list; 10 stickers in 5 columns make 2 rows.
		if(mStickers != null && mStickers.size()-1 > 0) {
			size = mStickers.size()-1 ;
		}
		mRowSize = size / mColumnSize + 1;

		// The width left after items and padding is shared among the columns - 1 gaps, so at least
		// two columns must fit; with 24 px padding per side, (720 - 590 - 48) / 4 = 20.
		mMarginHorizontal = (w
				- mItemWidth * mColumnSize
				- getPaddingLeft() - getPaddingRight())
				/ (mColumnSize - 1);

		// Vertical gaps never exceed the minimum margin, even when the horizontal gaps are wider.
		mMarginVertical = Math.min(mMarginHorizontal, mMinMarginVertical);

		// Row height times rows, minus the gap after the last row, plus padding: (118 + 20) * 2 -
		// 20 + 22 + 22 = 300 with 22 px vertical padding.
		final int minh = (mItemHeight + mMarginVertical) * mRowSize - mMarginVertical
				+ getPaddingBottom() + getPaddingTop();
        int h;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			h = minh;
		} else {
			h = resolveSizeAndState(minh, heightMeasureSpec, 0);
		}
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 원의 반지름
		int innerCircleRadius = mItemWidth / 2;
		int i, l, t, il, it, w, h;
		Bitmap bitmap;

		if (mStickers != null) {
			// Cell offsets below are relative to the padded area, matching getTouchedPosition.
			canvas.translate(getPaddingLeft(), getPaddingTop());

			for (i = 0; i < mStickers.size(); i++) {
				String key = mStickers.get(i);
				l = i % mColumnSize * (mItemWidth + mMarginHorizontal);
				t = (i / mColumnSize) * (mItemHeight + mMarginVertical);

				if (!StringUtils.isEmpty(mSelectedSticker)
						&& mSelectedSticker.equals(key)) {
					
					// A selected no-selection entry shows the pressed image instead of its normal
					// icon, so the rest of the loop body is skipped.
					if(NO_SELECT_KEY.equals(key)) {
						bitmap = mNoSelectPressBitmap;
						w = bitmap.getWidth();
						h = bitmap.getHeight();
						il = l + (mItemWidth - w) / 2;
						it = t + (mItemHeight - h) / 2;
						canvas.drawBitmap(bitmap, il, it, null);
						continue;
					} else {
						int cx = l + (mItemWidth / 2);
						int cy = t + (mItemHeight / 2);
						
						// Drawn before the icon so the icon sits on top; the radius is half the
						// item width, scaled by the fraction while animating.
						canvas.drawCircle(cx,
								cy,
								mAnimationFraction > 0 ? innerCircleRadius * mAnimationFraction : innerCircleRadius,
										mSelectedCirclePaint);
					}
				}

				bitmap = mStickerIcons.get(i);
				if (bitmap != null) {
					w = bitmap.getWidth();
					h = bitmap.getHeight();

					il = l + (mItemWidth - w) / 2;
					it = t + (mItemHeight - h) / 2;
					canvas.drawBitmap(bitmap, il, it, null);
				}
			}
		}
	}

	class StickerGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture; without it the detector would not go on to report
			// the tap up.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean ret = false;
			int position = getTouchedPosition(e);
			if (position > -1) {
				selection(position);
				ret = true;
			}
			return ret;
		}
	}

	/**
	 * Scans cells in order and returns the first whose square, edges included, contains the point
	 * once the padding is removed; taps in the gaps or past the last item give -1.
	 */
	public int getTouchedPosition(MotionEvent event) {
		int x, y, i, l, t;
		for (i = 0; i < mStickers.size(); i++) {
			l = i % mColumnSize * (mItemWidth + mMarginHorizontal);
			t = (i / mColumnSize) * (mItemHeight + mMarginVertical);
			// items are laid out inside the padding, as in onDraw
			x = (int) event.getX() - getPaddingLeft();
			y = (int) event.getY() - getPaddingTop();

			if (x >= l && x <= l + mItemWidth && y >= t && y <= t + mItemHeight) {
				return i;
			}
		}

		return -1;
	}
	
	public void setOnStickerItemSelectListener(OnStickerItemSelectListener lis) {
		mOnStickerItemSelectListener = lis;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through the detector, so only single taps have an effect.
        return mGestureDetector.onTouchEvent(event);
    }

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
       // Each frame stores the fraction and redraws, which scales the selection circle in onDraw.
       mAnimationFraction = animation.getAnimatedFraction();
       invalidate();
	}

	public static interface OnStickerItemSelectListener {
		void onStickerItemSelect(String sticker);
	}
	
	/**
	 * Repeats onMeasure's arithmetic for a given item count and width, using the padding set in
	 * initView; 10 items in 720 px with the sizes from the onMeasure example give 2 * 118 + 20 +
	 * 44 = 300.
	 */
	public static int getViewHeight(Context context, int size, int viewWidth) {
		int itemWidth = CommonUtils.convertDipToPixels(context, ITEM_WIDTH_DP);
		int itemHeight = CommonUtils.convertDipToPixels(context, ITEM_WIDTH_DP);;
		int minMarginHorizontal = 
				minMarginHorizontal = CommonUtils.convertDipToPixels(context, ITEM_MIN_MARGIN_HORIZONTAL_DP);
		int minMarginVertical = minMarginHorizontal;
		int paddingHorizontal = CommonUtils.convertDipToPixels(context, ITEM_PADDING_HORIZONTAL_DP);
		int paddingVertical = CommonUtils.convertDipToPixels(context, ITEM_PADDING_VERTICAL_DP);
		int paddingTop = paddingVertical;
		int paddingBottom = paddingVertical;
		
		int columnSize = viewWidth / (itemWidth + minMarginHorizontal);

		// Same row formula as onMeasure: zero or one item still takes one row.
		int sizeCursor = size - 1 > 0 ? size - 1 : 0;
		int rowSize = sizeCursor / columnSize + 1;

		int marginHorizontal = (viewWidth
				- itemWidth * columnSize
				- paddingHorizontal * 2)
				/ (columnSize - 1);
		int marginVertical = Math.min(marginHorizontal, minMarginVertical);
		
		return (itemHeight * rowSize) + (rowSize -1) * marginVertical + paddingTop + paddingBottom;
	}
}
