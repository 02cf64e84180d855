/*
 * Plain text view with the same clear behavior delegated to a ClearHelper. Touch events go to the
 * helper first, and every text change is passed to it.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClearableTextView extends TextView {

	public ClearableTextView(Context context) {
		super(context);
	}

	public ClearableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClearableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    private ClearHelper clearHelper;

    public void setOnClearClickListener(OnClearClickListener listener) {
        getHelper().setOnClearClickListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Normal dispatch runs only if the helper does not consume the event.
        return getHelper().handleTouchEvent(this, event) || super.dispatchTouchEvent(event);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        getHelper().handleTextChanged(this, text);
    }

    /**
     * Lazy creation keeps this working when onTextChanged runs from the superclass constructor.
     */
    private ClearHelper getHelper() {
        if (clearHelper == null) {
            clearHelper = new ClearHelper(this);
        }

        return clearHelper;
    }
}
