/*
 * A centred text view of at most two lines that starts at 48sp and drops to 25sp when its lines
 * are taller than the measured height. The drop is checked after every measure but only fires
 * while the size is still exactly 48sp, so it happens at most once.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class GoalTextView extends TextView {
    public GoalTextView(Context context) {
        super(context);
        initView();
    }

    public GoalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GoalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setMaxLines(2);
        setGravity(Gravity.CENTER);
        // setTextSize(float) uses SP units, which onMeasure matches through applyDimension with
        // COMPLEX_UNIT_SP.
        setTextSize(48);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int lines = getLineCount();
        final int lh = getLineHeight();
        final int h = lh * lines;
        final int measuredHeight = getMeasuredHeight();

        Context c = getContext();
        DisplayMetrics dm = c == null ? Resources.getSystem().getDisplayMetrics() : c.getResources().getDisplayMetrics();
        // getTextSize returns pixels, so the 48sp value is converted the same way before
        // comparing. Changing the size in initView means changing this literal too.
        if (h > measuredHeight && getTextSize() == TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48, dm)) {
            setTextSize(25);
        }
    }
}
