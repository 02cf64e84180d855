/*
 * Forwards only the finished edit: the two earlier TextWatcher hooks are empty, and
 * afterTextChanged passes the field and its text, as a String, to the listener.
 */
package net.daum.android.solcalendar.appwidget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher that hands the edited text to an OnTextEditListener after each change.
 */
public class ClearableTextWatcher implements TextWatcher {

    private final EditText editText;
    private final OnTextEditListener listener;

    public ClearableTextWatcher(EditText editText, OnTextEditListener listener) {
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Passing the EditText lets one listener tell several fields apart.
        listener.onTextEdited(editText, s.toString());
    }
}
