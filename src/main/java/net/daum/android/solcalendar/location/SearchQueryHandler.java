package net.daum.android.solcalendar.location;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.widget.Toast;

import net.daum.android.solcalendar.R;

/**
 * Hands the place provider's answers back to the map screen: token 0 is a full search (results
 * dialog), 1 the suggestions of the typed text, 2 the details of one place, which is then shown.
 */
class SearchQueryHandler extends AsyncQueryHandler {
  private final SCMapActivity activity;

  SearchQueryHandler(SCMapActivity activity, ContentResolver cr) {
    super(cr);
    this.activity = activity;
  }

  @Override
  protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    if (activity.isFinishing()) {
      if (cursor != null) {
        cursor.close();
      }
      return;
    }
    switch (token) {
    case 0:
      activity.hideProgress();
      activity.showSearchResults(cookie, cursor);
      break;
    case 1:
      activity.onSearchResult(cookie, cursor);
      break;
    case 2:
      activity.hideProgress();
      if (cursor != null && cursor.moveToFirst()) {
        activity.showLocation(cursor.getDouble(4), cursor.getDouble(5), cursor.getString(2));
      } else {
        Toast.makeText(activity, R.string.write_location_search_no_result, Toast.LENGTH_SHORT).show();
      }
      if (cursor != null) {
        cursor.close();
      }
      break;
    default:
      break;
    }
  }
}
