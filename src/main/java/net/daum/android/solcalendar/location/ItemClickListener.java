package net.daum.android.solcalendar.location;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import net.daum.android.solcalendar.location.provider.PlaceCursor;

/**
 * A suggestion picked from the search field is shown like a picked search result. The row is
 * copied, since the suggestion cursors stay cached while the current result cursor is closed when
 * it is replaced.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
  private final SCMapActivity activity;

  ItemClickListener(SCMapActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Cursor row = (Cursor) parent.getItemAtPosition(position);
    PlaceCursor picked = new PlaceCursor();
    picked.add(row.getString(1), row.getString(2), row.getString(3), row.isNull(4) ? null : row.getDouble(4),
        row.isNull(5) ? null : row.getDouble(5));
    if (activity.currentCursor != null) {
      activity.currentCursor.close();
    }
    activity.currentCursor = picked;
    activity.selectSearchResult(0);
  }
}
