/*
 * Inflates a share card that shows a gauge image and a two-digit percentage, both picked from
 * resource arrays by a random number. updatePercentage draws the number and maps it to an index in
 * the gauge array. It then splits the number into tens and units digits to index the number-image
 * array. Each typed array is recycled in a finally block, and errors are logged except in the
 * layout editor.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.Logger;

public class GoalShareView extends FrameLayout {
    public GoalShareView(Context context) {
        super(context);
        initView();
    }

    public GoalShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GoalShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.goal_share_view, this, true);
        // Called from every constructor, so the card always starts with a non-bonus value.
        updatePercentage(false);
    }

    public void setTitle(CharSequence title) {
        ((TextView)findViewById(R.id.title)).setText(title);
    }

    public void updatePercentage(boolean bonus) {
        Resources res = getResources();
        TypedArray images = null;
        
        // 게이지 표시
        int percentage = new Random().nextInt(40) + (bonus ? 59 : 0);
        // Without bonus the value is 0 to 39, raised to at least 10; with bonus it is 59 to 98.
        // Both stay below 100, so percentage / 10 and percentage % 10 are single digits.
        percentage = Math.max(10, percentage);
        Logger.debug("percentage of possibility : " + percentage);
        
        try {
            images = res.obtainTypedArray(R.array.goal_gauges);
            // Scales 0 to 100 onto 0 to length-1 and rounds. For example, with 11 gauge images and
            // 59, the index is 10/100*59+0.5 = 6.4, which truncates to 6.
            final int i = (int)((images.length() - 1) / 100.0f * percentage + 0.5f);
            ((ImageView)findViewById(R.id.gauge)).setImageDrawable(images.getDrawable(i));
        } catch (Throwable e) {
            // isInEditMode is true inside the layout editor, and logging is skipped there.
            if (isInEditMode() == false) {
                Logger.exception(e);
            }
        } finally {
            if (images != null) {
                images.recycle();
            }
        }
        
        // 퍼센테이지 숫자
        
        try {
            // Indexed by the digit itself, so entries 0 to 9 of this array are shown as the digit
            // images.
            images = res.obtainTypedArray(R.array.goal_numbers);
            ((ImageView)findViewById(R.id.percentage1)).setImageDrawable(images.getDrawable(percentage / 10));
            ((ImageView)findViewById(R.id.percentage2)).setImageDrawable(images.getDrawable(percentage % 10));
        } catch (Throwable e) {
            if (isInEditMode() == false) {
                Logger.exception(e);
            }
        } finally {
            if (images != null) {
                images.recycle();
            }
        }
    }
}
