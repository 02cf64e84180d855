/*
 * An autocomplete field for entering guests one at a time: each finished entry is passed to a
 * TextChangeListener and the field is then cleared. An entry finishes when the text ends in a
 * comma or space, when Done is pressed, or when focus leaves. Picking a row from the dropdown
 * passes that row's Suggestion instead. updateSuggestions fills the adapter built in initView from
 * a cursor. The view registers itself for its own text, key, editor, item-click and focus events,
 * so all of them report through the one textChangeListener field, which may be null until
 * setOnTextChangeListener is called.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.StringUtils;
import net.daum.android.solcalendar.model.Suggestion;

public class SuggestTextView extends AutoCompleteTextView implements TextWatcher, View.OnFocusChangeListener,
        View.OnKeyListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    static final String TAG = SuggestTextView.class.getSimpleName();

    /**
     * Every callback checks this for null, so events that happen before a listener is set are
     * dropped.
     */
    TextChangeListener textChangeListener;

    /** bottom margin */
    private int bottomMarginPx;

    public SuggestTextView(Context context) {
        super(context);
        initView(context);
    }

    public SuggestTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SuggestTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        bottomMarginPx = DisplayUtils.dpToPx(context, 10.5f);

        setBackgroundColor(Color.TRANSPARENT);
        // A threshold of 1 lets the dropdown appear after a single typed character.
        setThreshold(1);
        setTextSize(16.0f);
        // Sets a single-line email-variation keyboard with sentence capitals and no keyboard
        // suggestions; the Done action is routed to onEditorAction.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setPadding(0, 0, 0, 0);
        addTextChangedListener(this);
        setOnKeyListener(SuggestTextView.this);
        setOnEditorActionListener(SuggestTextView.this);
        setOnItemClickListener(SuggestTextView.this);
        setOnFocusChangeListener(SuggestTextView.this);
        setOnClickListener(new SuggestClickListener(SuggestTextView.this));

        // Registered on the view tree, so the listener is called on every global layout pass of
        // this view's hierarchy.
        getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));

        SuggestAdapter adapter = new SuggestAdapter(context, android.R.layout.simple_dropdown_item_1line);
        setAdapter(adapter);

        setDropDownBackgroundResource(R.drawable.comm_bg_suggest);
    }

    public List<Suggestion> getSuggestions() {
        return ((SuggestAdapter) getAdapter()).getItems();
    }

    /**
     * Column 0 and column 1 of each row become the two Suggestion constructor arguments. A row
     * whose email equals a non-empty compareValue is skipped. The cursor is always closed in the
     * finally block, so callers must not use it afterwards. A null, closed or empty cursor leaves
     * the adapter with an empty list. An IllegalStateException is logged, and the rows read before
     * it are still set.
     */
    public void updateSuggestions(Cursor cursor, String compareValue) {
        List<Suggestion> suggestions = new ArrayList<Suggestion>();

        try {
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    Suggestion suggestion = new Suggestion(cursor.getString(0), cursor.getString(1));
                    if (!TextUtils.isEmpty(compareValue) && compareValue.equals(suggestion.email)) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so a
                        // skipped row still advances the cursor.
                        continue;
                    }
                    suggestions.add(suggestion);
                } while (cursor.moveToNext());
            }
        } catch (IllegalStateException e) {
            Logger.error(e.getMessage(), e.getCause());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ((SuggestAdapter) getAdapter()).setItems(suggestions);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String newNameString = s.toString();
        if (StringUtils.isEmpty(newNameString))
            return;

        // 쉼표나 공백으로 입력을 마친 경우
        if (newNameString.endsWith(",") || newNameString.endsWith(" ")) {
            if (textChangeListener != null) {
                textChangeListener.onTextEntered(newNameString.substring(0, newNameString.length() - 1));
            }
            SuggestTextView.this.setText("");
        }
    }

    /**
     * The current layout params must be RelativeLayout.LayoutParams, or the cast throws.
     * setLayoutParams requests a new layout, so it is only called when some margin actually
     * differs. The dropdown offset is updated on every call.
     */
    public void setLayoutBuilder(LayoutBuilder layoutBuilder) {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

        if (params.leftMargin != layoutBuilder.getLeftMargin() || params.topMargin != layoutBuilder.getTopMargin()
                || params.bottomMargin != bottomMarginPx) {
            params.leftMargin = layoutBuilder.getLeftMargin();
            params.topMargin = layoutBuilder.getTopMargin();
            params.bottomMargin = bottomMarginPx;

            setLayoutParams(params);
        }

        setDropDownHorizontalOffset(-(layoutBuilder.horizontalOffset));
    }

    /**
     * The hint shows only while the field has focus.
     */
    public void setClearHint(boolean hasFocus) {
        if (hasFocus) {
            setHint(R.string.event_attendees_hint);
        } else {
            setHint("");
        }
    }

    /**
     * Done is consumed (true) and clears the field even when it is empty, but only non-empty text
     * is reported. Other actions return false and get default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;

        if (EditorInfo.IME_ACTION_DONE == actionId) { // capture done key
            String textName = v.getText().toString();
            if (!StringUtils.isEmpty(textName)) {
                if (textChangeListener != null) {
                    textChangeListener.onTextEntered(textName);
                }
            }
            SuggestTextView.this.setText("");
            result = true;
        }

        return result;
    }

    // guest 지울때..
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (KeyEvent.KEYCODE_DEL == keyCode) {
                String textName = getEditableText().toString();
                if (StringUtils.isEmpty(textName)) {
                    if (textChangeListener != null) {
                        textChangeListener.onDeleteEmpty();
                    }
                }
            }
        }

        return false;
    }

    // guest 포커스 바뀔때..
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (textChangeListener != null) {
            textChangeListener.onFocusChanged(hasFocus);
        }
        if (!hasFocus && textChangeListener != null) {
            String newNameString = getText().toString();
            SuggestTextView.this.setText("");
            textChangeListener.onTextEntered(newNameString);
        }
    }

    // guest 리스트 아이템 클릭
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) {
            SuggestTextView.this.setText("");
            if (textChangeListener != null) {
                Suggestion suggestion = (Suggestion) view.getTag();
                textChangeListener.onSuggestionSelected(suggestion);
            }

        }
    }

    public void setOnTextChangeListener(TextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }
}
