/*
 * A TextView that picks the largest text size whose measured width fits the width it is given,
 * then sets its measured height to one line. It applies the app typeface when created.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import net.daum.android.solcalendar.util.DisplayUtils;

public class ResizedTextView extends TextView {
    /**
     * Scratch copy of the view's paint, so trial sizes in the search leave the real paint
     * untouched.
     */
    private Paint paint;

    public ResizedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public ResizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ResizedTextView(Context context) {
        super(context);
        initPaint();
    }

    public void initPaint() {
        paint = new Paint();
        paint.set(getPaint());
        setTypeface(DisplayUtils.getTypeface(getContext()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width comes straight from the spec size, whatever its mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();

        String text = getText().toString();
        fitTextToWidth(text, width);

        // Height is one line height, read after fitTextToWidth has applied the new size.
        setMeasuredDimension(width, getLineHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Binary search between 2 and 100 px until the bounds are within 0.5. The lower bound, which
     * last fit or is still 2, is applied. Example: text that fits up to 30px tries 51 (too big),
     * 26.5 (fits), 38.75 (too big) and ends near 30. A width of zero or less leaves the size
     * unchanged.
     */
    private void fitTextToWidth(String text, int width) {
        if (width > 0) {
            int availableWidth = width - getPaddingLeft() - getPaddingRight();
            float trySize = 100;
            float small = 2;

            paint.set(getPaint());
            // binary search for the largest text size that fits the width
            while (trySize - small > 0.5) {
                float size = (small + trySize) / 2;
                paint.setTextSize(size);
                if (paint.measureText(text) >= availableWidth) {
                    trySize = size; // too big
                } else {
                    small = size; // too small
                }
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, small);
        }
    }
}
