package net.daum.android.solcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import net.daum.android.solcalendar.util.CommonUtils;

/**
 * A drawn grid of tappable labels, the page of the action bar's date and month pickers. The
 * selected cell gets a filled circle, today's cell an outline.
 */
abstract class SelectGridView extends View {
	static final int MARK_COLOR = 0xFF5C95F3;

	final int mRows;
	final int mColumns;
	final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final int mTouchSlop;
	int mHeaderHeight;
	float mDownX, mDownY;

	SelectGridView(Context context, int rows, int columns) {
		super(context);
		mRows = rows;
		mColumns = columns;
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(CommonUtils.convertDipToPixels(context, 14f));
		mMarkPaint.setColor(MARK_COLOR);
		mMarkPaint.setStrokeWidth(CommonUtils.convertDipToPixels(context, 1.5f));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	abstract String getLabel(int cell);

	abstract int getTextColor(int cell);

	abstract boolean isSelected(int cell);

	abstract boolean isToday(int cell);

	abstract void onCellClick(int cell);

	void drawHeader(Canvas canvas, float cellWidth) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cw = (float) getWidth() / mColumns;
		float ch = (float) (getHeight() - mHeaderHeight) / mRows;
		drawHeader(canvas, cw);
		float radius = Math.min(cw, ch) * 0.4f;
		for (int cell = 0; cell < mRows * mColumns; cell++) {
			float cx = cw * (cell % mColumns + 0.5f);
			float cy = mHeaderHeight + ch * (cell / mColumns + 0.5f);
			int color = getTextColor(cell);
			if (isSelected(cell)) {
				mMarkPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(cx, cy, radius, mMarkPaint);
				color = 0xFFFFFFFF;
			} else if (isToday(cell)) {
				mMarkPaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(cx, cy, radius, mMarkPaint);
			}
			mTextPaint.setColor(color);
			canvas.drawText(getLabel(cell), cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
		}
	}

	/** A tap (no move past the touch slop) on a cell picks it. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
			float x = ev.getX(), y = ev.getY();
			if (Math.abs(x - mDownX) <= mTouchSlop && Math.abs(y - mDownY) <= mTouchSlop && y >= mHeaderHeight
					&& x >= 0 && x < getWidth() && y < getHeight()) {
				int col = (int) (x * mColumns / getWidth());
				int row = (int) ((y - mHeaderHeight) * mRows / (getHeight() - mHeaderHeight));
				onCellClick(row * mColumns + col);
			}
			return true;
		}
		return true;
	}
}
