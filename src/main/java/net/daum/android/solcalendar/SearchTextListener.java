/*
 * Routes the search screen's keyword input to SearchController, which delays the query until
 * typing pauses, and handles the delete and back buttons by view id.
 */
package net.daum.android.solcalendar;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyword field and its buttons: a changed keyword or the keyboard's search key searches, the
 * delete button (shown while there is a keyword) clears it, the back button leaves.
 */
class SearchTextListener implements TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {
    private final SearchActivity activity;

    SearchTextListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either the keyboard's search action or an Enter key event counts; the null check is
        // needed because event can be null for editor actions.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            activity.searchController.search(v.getText().toString());
            // Returning true consumes the action; any other action falls through to default
            // handling.
            return true;
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit, even one that clears the field, resets the delayed search with the new text.
        activity.deleteButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        activity.searchController.search(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than delete and back do nothing.
        if (v.getId() == R.id.delete) {
            activity.keywordView.setText("");
        } else if (v.getId() == R.id.back) {
            activity.finish();
        }
    }
}
