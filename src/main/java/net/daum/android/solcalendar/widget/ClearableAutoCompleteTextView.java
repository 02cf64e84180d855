/*
 * Auto-complete field whose clear button behavior lives in a shared ClearHelper. Touches are
 * offered to the helper before normal dispatch, and text changes are reported to it.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

public class ClearableAutoCompleteTextView extends AutoCompleteTextView {

	public ClearableAutoCompleteTextView(Context context) {
		super(context);
	}

	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    private ClearHelper clearHelper;

    public void setOnClearClickListener(OnClearClickListener listener) {
        getHelper().setOnClearClickListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the helper handles the event it returns true, and the normal dispatch is skipped.
        return getHelper().handleTouchEvent(this, event) || super.dispatchTouchEvent(event);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        getHelper().handleTextChanged(this, text);
    }

    /**
     * Created on first use, since the TextView constructor may call onTextChanged before this
     * class's field setup runs.
     */
    private ClearHelper getHelper() {
        if (clearHelper == null) {
            clearHelper = new ClearHelper(this);
        }

        return clearHelper;
    }
}
