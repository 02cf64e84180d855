/*
 * Exposes a read-only content provider that forwards one URI shape to the system calendar's
 * instances-by-day table. query matches the incoming URI against a single pattern, and
 * queryInstances copies its two numeric path segments onto
 * CalendarContract.Instances.CONTENT_BY_DAY_URI before querying through the app's ContentResolver.
 * Projection, selection, arguments and sort order pass through unchanged. Insert, update, delete
 * and getType do nothing and report no rows or no result.
 */
package net.daum.android.solcalendar.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.List;

import net.daum.android.solcalendar.util.Logger;

public class SupportProvider extends ContentProvider {
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int INSTANCES = 0x0001;

    static {
        // Matches paths such as instances/whenbyday/2456000/2456006; each # accepts only a numeric
        // segment, so a URI with non-digit days falls through to NO_MATCH.
        uriMatcher.addURI("net.daum.android.solcalendar.support", "instances/whenbyday/#/#", INSTANCES);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = null;

        int uriType = uriMatcher.match(uri);
        switch (uriType) {
        case INSTANCES:
            cursor = queryInstances(uri, projection, selection, selectionArgs, sortOrder);
            break;
        }

        // Any URI other than the instances pattern yields a null cursor.
        return cursor;
    }

    private Cursor queryInstances(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        if (context == null) {
            Logger.error("context is null");
            return null;
        }

        List<String> paths = uri.getPathSegments();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();

        // Segments 0 and 1 are the fixed instances and whenbyday words, so indexes 2 and 3 are the
        // start and end day, and the matcher guarantees both exist. Example:
        // .../instances/whenbyday/2456000/2456006 becomes CONTENT_BY_DAY_URI/2456000/2456006.
        String startDay = paths.get(2);
        String endDay = paths.get(3);
        builder.appendPath(startDay);
        builder.appendPath(endDay);

        return context.getContentResolver().query(builder.build(), projection, selection,
                selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

}
