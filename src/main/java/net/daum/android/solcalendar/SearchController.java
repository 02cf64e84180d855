package net.daum.android.solcalendar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the search screen's search a moment after the last request, so typing a word searches
 * once rather than at every letter.
 */
class SearchController {
    private static final long DELAY_MILLIS = 300;

    private final SearchActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String keyword;
    private final Runnable search = new Runnable() {
        @Override
        public void run() {
            activity.search(keyword);
        }
    };

    SearchController(SearchActivity activity) {
        this.activity = activity;
    }

    void search(String text) {
        keyword = text;
        handler.removeCallbacks(search);
        handler.postDelayed(search, DELAY_MILLIS);
    }
}
