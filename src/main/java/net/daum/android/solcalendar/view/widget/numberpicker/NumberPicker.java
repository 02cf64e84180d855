/*
 * A wrapping vertical number picker built from a layout with three rows: previous value, the
 * current one in an edit field, and next value. Every value change goes through setValueInternal,
 * which wraps the value into [min, max], redraws all three rows and optionally notifies the
 * listener. Taking over all touches, the picker turns a vertical drag into one step per row height
 * and a tap above or below the middle row into a single step. Only user gestures notify; setValue
 * and range changes stay silent.
 */
package net.daum.android.solcalendar.view.widget.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.solcalendar.R;

/**
 * Vertical picker of one value in [min, max]: the previous value, the current one (in the input
 * np__numberpicker_input) and the next one. Dragging moves one value per row, a tap on the row
 * above or below steps by one, and the range wraps around.
 */
public class NumberPicker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private final TextView mPrevText;
    private final EditText mInput;
    private final TextView mNextText;
    private int mMinValue;
    private int mMaxValue;
    /**
     * Always kept within [mMinValue, mMaxValue]; with no range set, min, max and value are all 0.
     */
    private int mValue;
    private String[] mDisplayedValues;
    private OnValueChangeListener mOnValueChangeListener;
    private int mSelectedTextSize;
    /**
     * Pixel size of the middle row saved when a drag starts, restored when the gesture ends.
     */
    private float mIdleTextSize;
    private float mDownY;
    /**
     * True once a gesture has moved at least one row; a release then counts as the end of a drag,
     * not as a tap.
     */
    private boolean mDragged;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.np__number_picker, this, true);
        mPrevText = (TextView) findViewById(R.id.np__numberpicker_prev);
        mInput = (EditText) findViewById(R.id.np__numberpicker_input);
        mNextText = (TextView) findViewById(R.id.np__numberpicker_next);
        updateViews();
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
        // Raising max along with min keeps the range non-empty, and the current value is then
        // wrapped into it.
        mMaxValue = Math.max(mMaxValue, minValue);
        setValueInternal(mValue, false);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        mMinValue = Math.min(mMinValue, maxValue);
        setValueInternal(mValue, false);
    }

    /** Labels for min..max, in order; null shows the numbers. */
    public void setDisplayedValues(String[] displayedValues) {
        mDisplayedValues = displayedValues;
        updateViews();
    }

    public int getValue() {
        return mValue;
    }

    /** Sets the value (wrapped into the range) without calling the listener. */
    public void setValue(int value) {
        setValueInternal(value, false);
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    /** Text size (sp) of the current value while it is being dragged. */
    public void setSelectedTextSize(int size) {
        mSelectedTextSize = size;
    }

    /** Text size (sp) of the previous and next values. */
    public void setDSelectedTextSize(int size) {
        mPrevText.setTextSize(size);
        mNextText.setTextSize(size);
    }

    private void setValueInternal(int value, boolean notify) {
        int range = mMaxValue - mMinValue + 1;
        // Wraps from either end. For 1..12, 13 becomes 1 + floorMod(12, 12) = 1 and 0 becomes 1 +
        // floorMod(-1, 12) = 12.
        int newValue = mMinValue + Math.floorMod(value - mMinValue, range);
        int oldValue = mValue;
        mValue = newValue;
        updateViews();
        if (notify && oldValue != newValue && mOnValueChangeListener != null) {
            mOnValueChangeListener.onValueChange(this, oldValue, newValue);
        }
    }

    private String format(int value) {
        int index = value - mMinValue;
        // Labels are indexed from min; a missing array or an index past its end falls back to the
        // plain number.
        if (mDisplayedValues != null && index >= 0 && index < mDisplayedValues.length) {
            return mDisplayedValues[index];
        }
        return String.valueOf(value);
    }

    private void updateViews() {
        // With a single value there is nothing to wrap to, so the outer rows stay blank.
        boolean wraps = mMaxValue > mMinValue;
        mPrevText.setText(wraps ? format(mValue == mMinValue ? mMaxValue : mValue - 1) : "");
        mInput.setText(format(mValue));
        mNextText.setText(wraps ? format(mValue == mMaxValue ? mMinValue : mValue + 1) : "");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claims every touch while enabled, so the edit field never receives taps or drags itself.
        return isEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = y;
                mDragged = false;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // At least 1 px, so the division is safe before layout gives the field a height.
                int rowHeight = Math.max(mInput.getHeight(), 1);
                // Dragging up gives positive steps and raises the value; the cast truncates toward
                // zero. With 40 px rows, moving 90 px up gives 2 steps.
                int steps = (int) ((mDownY - y) / rowHeight);
                if (steps != 0) {
                    if (!mDragged && mSelectedTextSize > 0) {
                        mIdleTextSize = mInput.getTextSize();
                        mInput.setTextSize(mSelectedTextSize);
                    }
                    mDragged = true;
                    // Shifts the anchor by whole rows only, so in the example the remaining 10 px
                    // counts toward the next step.
                    mDownY -= steps * rowHeight;
                    setValueInternal(mValue + steps, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragged) {
                    // A tap on the row above the edit field steps down by one, a tap below steps
                    // up; taps on the field itself change nothing.
                    if (y < mInput.getTop()) {
                        setValueInternal(mValue - 1, true);
                    } else if (y > mInput.getBottom()) {
                        setValueInternal(mValue + 1, true);
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (mDragged && mIdleTextSize > 0) {
                    // Restored in pixels because getTextSize returned pixels, whereas the drag
                    // size is set in sp.
                    mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, mIdleTextSize);
                }
                mDragged = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
