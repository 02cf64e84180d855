/*
 * A frame whose height is forced to a computed value. calculateSizes reads the screen height and
 * the row dimensions, updateHeight works out the height, and onMeasure applies it exactly.
 * calculateSizes must run before updateHeight, because until then all sizes are zero and the
 * fallback in updateHeight would give a height of zero.
 */
package net.daum.android.solcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import net.daum.android.solcalendar.R;

public class TaskListCompletedView extends FrameLayout {

    private int maxHeight;
    private int quickInputHeight;
    private int rowHeight;
    private int dividerHeight;
    private int titleRowHeight;
    private int currentHeight;
    private String TAG = TaskListCompletedView.class.getSimpleName();

    public TaskListCompletedView(Context context) {
        super(context);
    }

    public TaskListCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaskListCompletedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void calculateSizes(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // 25dp rounded up to pixels; it is added to the action-bar height to get the space taken
        // above this view.
        int _25dp = (int)Math.ceil(25 * dm.density);
        int actionBarHeight = (int)getResources().getDimension(R.dimen.calendar_gnb_actionbar_height);
        int taskListTabHeight = _25dp + actionBarHeight;

        this.dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.task_divider_height);
        this.maxHeight = dm.heightPixels - taskListTabHeight;
        this.currentHeight = maxHeight;
        this.quickInputHeight = context.getResources().getDimensionPixelSize(R.dimen.task_quick_input_height);
        // Each row height includes one divider, so the row counts in updateHeight need no separate
        // divider term.
        this.rowHeight = context.getResources().getDimensionPixelSize(R.dimen.task_row_height) + dividerHeight;
        this.titleRowHeight = context.getResources().getDimensionPixelSize(R.dimen.task_title_row_height) + dividerHeight;
    }

    public void updateHeight(int completedRows, int totalRows, int titleRows) {
        // The space left after the quick input, the non-title rows and the title rows, with the
        // completed rows and one title row added back. Example: maxHeight 1000, quick input 100,
        // row 50, title row 40, 10 total rows with 2 titles and 3 completed:
        // 1000-100-400-80+150+40 = 610.
        currentHeight = maxHeight - quickInputHeight - (totalRows - titleRows) * rowHeight - titleRowHeight * titleRows + rowHeight * completedRows + titleRowHeight;
        // A zero or negative result falls back to the height of one row.
        if (currentHeight <= 0) {
            currentHeight = rowHeight;
        }
        invalidate();
        requestLayout();
    }

    /**
     * Does not request layout; the new value takes effect at the next measure.
     */
    public void setHeight(int height) {
        currentHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec passes through unchanged, while the height is always exactly
        // currentHeight, whatever the parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
    }
}
