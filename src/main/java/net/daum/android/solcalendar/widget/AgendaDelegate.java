package net.daum.android.solcalendar.widget;

/**
 * Loads the 28 days before or after the range an AgendaListView shows, when its header, footer
 * or empty-view buttons are tapped.
 */
public interface AgendaDelegate {
    void onPrevious();

    void onNext();
}
