/*
 * An EditText that gives up its focus when Back is pressed while the input method has the key
 * first.
 */
package net.daum.android.solcalendar.briefing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BriefingEditTextView extends EditText {

    public BriefingEditTextView(Context context) {
        super(context);
    }

    public BriefingEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BriefingEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Focus is cleared, and the event still goes to super so the default Back handling is
        // kept.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
