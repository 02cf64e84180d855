package net.daum.android.solcalendar.widget;

import net.daum.android.solcalendar.calendar.SimpleComponent;

/**
 * Told by an AgendaListView when a row of its AgendaAdapter is tapped.
 */
public interface AdapterListener {
    void onItemClick(SimpleComponent component);
}
