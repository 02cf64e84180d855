package net.daum.android.solcalendar;

import net.daum.android.solcalendar.widget.AgendaDelegate;

/**
 * The search list is not pageable (no header, footer or paging buttons), and one search covers
 * the whole range, so there is nothing before or after it to load.
 */
class SearchDelegate implements AgendaDelegate {
    SearchDelegate(SearchActivity activity) {
    }

    @Override
    public void onPrevious() {
    }

    @Override
    public void onNext() {
    }
}
