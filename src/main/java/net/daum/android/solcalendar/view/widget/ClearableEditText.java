/*
 * Shows a clear icon at the right end of an edit field while it is enabled, focused and not empty,
 * and empties the field when a touch is released on that icon. The view is its own touch and focus
 * listener, and outside listeners set later are stored and called after its own handling. Focus
 * changes, text edits and setEnabled all end in updateClearIcon, which swaps only the right
 * compound drawable.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import net.daum.android.solcalendar.appwidget.ClearableTextWatcher;
import net.daum.android.solcalendar.appwidget.OnTextEditListener;

public class ClearableEditText extends EditText implements View.OnFocusChangeListener, View.OnTouchListener,
        OnTextEditListener {

    /** Told after the clear icon emptied the text. */
    public interface ClearListener {
        void onClear();
    }

    public void setListener(ClearListener listener) {
        this.clearListener = listener;
    }

    private Drawable clearDrawable;
    private ClearListener clearListener;
    private OnFocusChangeListener focusListener;
    private OnTouchListener touchListener;

    /**
     * Last value given to setEnabled. updateClearIcon ANDs it with the wanted visibility, so a
     * disabled field never shows the icon.
     */
    private boolean enabledState = true;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Index 2 of the compound drawables is the right one (left, top, right, bottom), and a
        // platform drawable is used when none is set. Bounds are set here because
        // setCompoundDrawables draws with the drawable's own bounds.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(android.R.drawable.presence_offline);
        }
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(),
                clearDrawable.getIntrinsicHeight());
        updateClearIcon(false);
        // super is called directly because the overrides below only store outside listeners, so
        // registering through them would never attach this view.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new ClearableTextWatcher(this, this));
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.focusListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean flag = false;
        // Clears only on release, and only while the icon is shown. Hit test example: width 400,
        // right padding 10 and icon 40 give x > 350. flag stays false after clearing, so
        // onTouchEvent still runs.
        if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > (getWidth() - getPaddingRight() - clearDrawable
                        .getIntrinsicWidth())) {
            setText("");
            if (clearListener != null) {
                clearListener.onClear();
            }
        } else if (touchListener != null) {
            flag = touchListener.onTouch(v, event);
        }
        return flag;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            updateClearIcon(isNotEmpty(getText()));
        } else {
            updateClearIcon(false);
        }
        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onTextEdited(EditText editText, String text) {
        if (isFocused()) {
            updateClearIcon(isNotEmpty(text));
        }
    }

    /**
     * Set on ACTION_DOWN inside the icon area and kept until the next ACTION_DOWN. Every event of
     * that gesture is then consumed here and never reaches the editor's own handling.
     */
    boolean clearPressed = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCompoundDrawables()[2] != null
                    && event.getX() > (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth())) {
                clearPressed = true;
            } else {
                clearPressed = false;
            }
        }

        return !clearPressed ? super.onTouchEvent(event) : true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabledState = enabled;
        if (enabled) {
            updateClearIcon(isNotEmpty(getText()));
        } else {
            updateClearIcon(enabled);
        }
    }

    protected void updateClearIcon(boolean visible) {
        visible = enabledState && visible;
        Drawable rightDrawable = visible ? clearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], rightDrawable,
                getCompoundDrawables()[3]);
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static boolean isEmpty(CharSequence str) {
        return (str == null || str.length() == 0);
    }

}
