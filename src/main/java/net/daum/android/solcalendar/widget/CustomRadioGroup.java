/*
 * Radio group that manages checked state itself instead of through RadioGroup's logic. Every
 * addView overload makes the group the click listener of the added child. A click checks the
 * CustomRadioButton children whose id matches the clicked view and unchecks the rest. check does
 * the same without notification, and the checked-change listener is kept here and called only from
 * onClick.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import net.daum.android.solcalendar.view.widget.CustomRadioButton;

public class CustomRadioGroup extends RadioGroup implements View.OnClickListener {

    OnCheckedChangeListener checkedChangeListener;
    private String tag = CustomRadioGroup.class.getSimpleName();

    public CustomRadioGroup(Context context) {
        super(context);
    }

    public CustomRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        // Setting the click listener replaces any listener the child already had, so the child's
        // own click handling no longer runs.
        super.addView(child);
        child.setOnClickListener(this);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        child.setOnClickListener(this);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        child.setOnClickListener(this);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        child.setOnClickListener(this);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(this);
    }

    @Override
    public void check(int id) {
        // Children of other types are skipped. Matching is by view id, so children that share an
        // id are all checked.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CustomRadioButton) {
                if (getChildAt(i).getId() == id) {
                    ((CustomRadioButton) getChildAt(i)).setChecked(true);
                } else {
                    ((CustomRadioButton) getChildAt(i)).setChecked(false);
                }
            }
        }
    }

    @Override
    public int getCheckedRadioButtonId() {
        // Returns 0 when no CustomRadioButton child is checked; otherwise returns the id of the
        // first checked one in child order.
        int checkId = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CustomRadioButton) {
                if (((CustomRadioButton) getChildAt(i)).isChecked()) {
                    checkId = getChildAt(i).getId();
                    break;
                }
            }
        }
        return checkId;
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The listener is called for the matching child even when it was already checked, and once
        // for each child whose id matches.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CustomRadioButton) {
                if (v.getId() != getChildAt(i).getId()) {
                    ((CustomRadioButton) getChildAt(i)).setChecked(false);
                } else {
                    ((CustomRadioButton) getChildAt(i)).setChecked(true);
                    if (checkedChangeListener != null) {
                        checkedChangeListener.onCheckedChanged(this, v.getId());
                    }
                }
            }
        }
    }

}
