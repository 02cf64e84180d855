/*
 * Shrinks this RelativeLayout to fit the space its parent offers while keeping the aspect ratio of
 * its fixed layout width and height. After the normal measure, it compares the declared pixel size
 * with the size the measure specs allow. If either side is too large, it scales both sides down so
 * the larger overflow fits. Otherwise it keeps the size from super.onMeasure.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FixedRatioRelativeLayout extends RelativeLayout {
    public FixedRatioRelativeLayout(Context context) {
        super(context);
    }

    public FixedRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedRatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            // Only positive pixel sizes take part; MATCH_PARENT and WRAP_CONTENT are negative
            // constants, so they keep the normal measurement.
            if (params.width > 0 && params.height > 0) {
                final int measuredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
                final int measuredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

                int finalWidth, finalHeight;
                if (params.width > measuredWidth) {
                    if (params.height > measuredHeight) {
                        // Cross-multiplying compares the two ratios without division. Example:
                        // declared 400x200 and offered 300x300 give 200*300=60000 <
                        // 400*300=120000, so width is the tighter side: 300 wide and
                        // 300*200/400=150 high.
                        int horizontalRatio = params.height * measuredWidth;
                        int verticalRatio = params.width * measuredHeight;
                        if (horizontalRatio < verticalRatio) {
                            finalWidth = measuredWidth;
                            finalHeight = measuredWidth * params.height / params.width;
                        } else if (horizontalRatio > verticalRatio) {
                            finalHeight = measuredHeight;
                            finalWidth = measuredHeight * params.width / params.height;
                        } else {
                            // A -1 marker makes the check below keep the dimensions from
                            // super.onMeasure.
                            finalWidth = -1;
                            finalHeight = -1;
                        }
                    } else {
                        finalWidth = measuredWidth;
                        finalHeight = measuredWidth * params.height / params.width;
                    }
                } else {
                    if (params.height > measuredHeight) {
                        finalHeight = measuredHeight;
                        finalWidth = measuredHeight * params.width / params.height;
                    } else {
                        finalWidth = -1;
                        finalHeight = -1;
                    }
                }

                // Only positive results replace the measured size.
                if (finalWidth > 0 && finalHeight > 0) {
                    setMeasuredDimension(finalWidth, finalHeight);
                }
            }
        }
    }
}
