/*
 * A ScrollView that caps the sizes passed down from its parent at maxWidth and maxHeight, keeping
 * each spec's mode. A cap of zero means no limit. Zero is the default for a missing attribute and
 * the value the code-only constructor sets.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import net.daum.android.solcalendar.Styleables;

public class MaxLengthScrollView extends ScrollView {
    private final int maxWidth, maxHeight;

    public MaxLengthScrollView(Context context) {
        super(context);
        maxWidth = maxHeight = 0;
    }

    public MaxLengthScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.MaxLengthScrollView);
        // Reads positions 0 and 1 of the Styleables.MaxLengthScrollView array; an attribute that
        // is not set gives 0.
        maxWidth = a.getDimensionPixelSize(0, 0);
        maxHeight = a.getDimensionPixelSize(1, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only ever shrinks: with a cap of 300, an offered 500 becomes 300, while an offered 200
        // is left alone. An EXACTLY spec becomes exactly the cap.
        if (maxWidth > 0 && maxWidth < width) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < height) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
