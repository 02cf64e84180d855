package net.daum.android.solcalendar;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * A change of the events or tasks searches again while the screen is shown; otherwise the next
 * resume does.
 */
class SearchContentObserver extends ContentObserver {
    private final SearchActivity activity;

    SearchContentObserver(SearchActivity activity) {
        super(new Handler(Looper.getMainLooper()));
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (activity.resumed) {
            activity.searchController.search(activity.keywordView.getText().toString());
        } else {
            activity.dataDirty = true;
        }
    }
}
