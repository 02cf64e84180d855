/*
 * Scales its drawable to cover the whole view and crops the overflow. offsetX and offsetY choose
 * which part stays visible: 0 keeps the left or top edge, 1 keeps the right or bottom edge, and
 * 0.5 keeps the center. The matrix is rebuilt on each setFrame, so setOffset takes effect at the
 * next layout.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
	public CropImageView(Context context) {
		super(context);
		setup();
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		setScaleType(ScaleType.MATRIX);
	}

	float offsetX = 1.0f;
	float offsetY = 0.0f;

	public void setOffset(float offsetX, float offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	protected boolean setFrame(int frameLeft, int frameTop, int frameRight, int frameBottom) {
		// The matrix is computed only when a drawable is set, because its intrinsic size is read.
		if (getDrawable() == null) {
			return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
		}
		Matrix matrix = getImageMatrix();
		int viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getMeasuredHeight()- getPaddingTop() - getPaddingBottom();
		int drawableWidth = getDrawable().getIntrinsicWidth();
		int drawableHeight = getDrawable().getIntrinsicHeight();
		float scale;
		// Compares aspect ratios without division. A drawable wider than the view is scaled to the
		// view height, otherwise it is scaled to the view width, so both sides are covered.
		if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
			scale = (float) viewHeight / (float) drawableHeight;
		} else {
			scale = (float) viewWidth / (float) drawableWidth;
		}
		float scaledViewWidth = (float) viewWidth / scale;
		float scaledViewHeight = (float) viewHeight / scale;

		// Example: a 200x100 drawable in a 100x100 view gives scale 1 and a visible area of
		// 100x100. dx is 100 with the default offsetX of 1.0, so the right half shows.
		float dx = (drawableWidth - scaledViewWidth) * offsetX;
		float dy = (drawableHeight - scaledViewHeight) * offsetY;

		matrix.setRectToRect(new RectF(dx, dy, scaledViewWidth + dx, scaledViewHeight + dy), new RectF(0, 0, viewWidth,
				viewHeight), Matrix.ScaleToFit.FILL);

		setImageMatrix(matrix);

		return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
	}

}
