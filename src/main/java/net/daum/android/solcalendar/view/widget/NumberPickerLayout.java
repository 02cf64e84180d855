/*
 * A compound view that inflates a NumberPicker between two image buttons and passes value access
 * and listener registration through to that picker. Text sizes come from the
 * CustomPickerButtonField attributes, with defaults 19 and 16, and are applied once in initUI.
 * Each button moves the value by one step and then calls the optional OnChangePickerListener.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.view.widget.numberpicker.NumberPicker;

public class NumberPickerLayout extends LinearLayout {

    private ImageView upButton, downButton;
    private NumberPicker picker;

    private OnChangePickerListener mChangePickerListener;

    public NumberPickerLayout(Context context) {
        super(context);
        // Without attributes, this uses the same defaults the other constructors fall back to.
        initUI(19, 16);
    }

    public NumberPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomPickerButtonField);
        // Indexes 0 and 1 are positions in the CustomPickerButtonField styleable array. A missing
        // attribute yields 19 or 16.
        int selectedTextSize = mTypedArray.getInteger(0, 19);
        int dSelectedTextSize = mTypedArray.getInteger(1, 16);
        // The values were already read into ints, so the TypedArray can be handed back before
        // initUI.
        mTypedArray.recycle();
        initUI(selectedTextSize, dSelectedTextSize);
    }

    public NumberPickerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomPickerButtonField);
        int selectedTextSize = mTypedArray.getInteger(0, 19);
        int dSelectedTextSize = mTypedArray.getInteger(1, 16);
        mTypedArray.recycle();
        initUI(selectedTextSize, dSelectedTextSize);
    }

    public void initUI(int selectedTextSize, int dSelectedTextSize) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout, and
        // findViewById on this view finds them.
        mInflater.inflate(R.layout.edit_event_reminder_picker, this, true);

        upButton = (ImageView) findViewById(R.id.picker_up);
        downButton = (ImageView) findViewById(R.id.picker_down);
        picker = (NumberPicker) findViewById(R.id.picker);
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);

        // Blocking descendant focus lets the picker take focus itself instead of its inner input
        // field.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        EditText input = (EditText) picker.findViewById(R.id.np__numberpicker_input);
        // The input text is 3 larger than the selected size; with the default of 19 it becomes 22.
        input.setTextSize(selectedTextSize + 3);

        picker.setSelectedTextSize(selectedTextSize);
        picker.setDSelectedTextSize(dSelectedTextSize);

        upButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The up button lowers the value, for example from 5 to 4. The listener is called
                // after setValue, so it sees the new value.
                picker.setValue(picker.getValue() - 1);
                if (mChangePickerListener != null) {
                    // In this class, changePicker is called only from the two button handlers.
                    mChangePickerListener.changePicker();
                }
            }
        });
        downButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The down button raises the value by one, the mirror of the up handler.
                picker.setValue(picker.getValue() + 1);
                if (mChangePickerListener != null) {
                    mChangePickerListener.changePicker();
                }
            }
        });
    }

    public void setChangePickerListener(OnChangePickerListener listener) {
        mChangePickerListener = listener;
    }

    /**
     * The parameters come as max then min, but min is applied first.
     */
    public void setPicker(int max, int min, String[] displayedValues) {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDisplayedValues(displayedValues);
    }

    public int getValue() {
        return picker.getValue();
    }

    public void setValue(int value) {
        picker.setValue(value);
    }

    public void setOnValueChangedListener(NumberPicker.OnValueChangeListener listener) {
        picker.setOnValueChangedListener(listener);
    }

    public static interface OnChangePickerListener {
        public void changePicker();
    }
}
