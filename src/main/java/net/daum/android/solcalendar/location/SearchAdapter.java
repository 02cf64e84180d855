package net.daum.android.solcalendar.location;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * The search field's suggestions (name and address of each place). A chosen suggestion puts its
 * name in the field.
 */
class SearchAdapter extends SimpleCursorAdapter {

  SearchAdapter(SCMapActivity activity, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
    super(context, layout, c, from, to, flags);
  }

  @Override
  public CharSequence convertToString(Cursor cursor) {
    return cursor.getString(cursor.getColumnIndex("name"));
  }
}
