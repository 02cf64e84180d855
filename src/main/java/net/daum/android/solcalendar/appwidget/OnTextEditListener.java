package net.daum.android.solcalendar.appwidget;

import android.widget.EditText;

/**
 * Told the new text of an EditText after each change (see ClearableTextWatcher).
 */
public interface OnTextEditListener {
    void onTextEdited(EditText editText, String text);
}
