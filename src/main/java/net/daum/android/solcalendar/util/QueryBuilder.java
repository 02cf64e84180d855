/*
 * Collects a projection, an AND-joined selection string and its argument list in three fields. A
 * terminal call hands them to the ContentResolver and then resets them. For example,
 * whereColumnEquals("a", 1).whereColumnIsNotNull("b") builds "a=? AND b IS NOT NULL" with the args
 * ["1"].
 */
package net.daum.android.solcalendar.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Fluent builder for content provider calls: select(..), whereColumn..(..) conditions joined
 * with AND, values passed as selection arguments. Each terminal call (query, insert, delete)
 * clears the state, so one instance can be reused.
 */
public class QueryBuilder {

    private String[] projection;
    /**
     * The selection text and args grow together, one arg per "?" placeholder, in append order.
     */
    private final StringBuilder where = new StringBuilder();
    private final ArrayList<String> args = new ArrayList<String>();

    public QueryBuilder select(String[] projection) {
        this.projection = projection;
        return this;
    }

    /** A null value matches NULL. */
    public QueryBuilder whereColumnEquals(String column, Object value) {
        // IS NULL adds no placeholder, so no arg is added either.
        return value == null ? where(column + " IS NULL", null) : where(column + "=?", value);
    }

    public QueryBuilder whereColumnNotEquals(String column, Object value) {
        return where(column + "<>?", value);
    }

    public QueryBuilder whereColumnGreaterThanOrEqual(String column, Object value) {
        return where(column + ">=?", value);
    }

    public QueryBuilder whereColumnIsNotNull(String column) {
        return where(column + " IS NOT NULL", null);
    }

    private QueryBuilder where(String condition, Object value) {
        where.append(where.length() == 0 ? "" : " AND ").append(condition);
        if (value != null) {
            args.add(String.valueOf(value));
        }
        return this;
    }

    public Cursor query(Context context, Uri uri) {
        try {
            // The finally block resets even when the query throws, which leaves the builder empty
            // for the next use.
            return context.getContentResolver().query(uri, projection, selection(), selectionArgs(), null);
        } finally {
            reset();
        }
    }

    public Uri insert(Context context, ContentValues values, Uri uri) {
        // insert uses no selection, so any conditions built up so far are discarded.
        reset();
        return context.getContentResolver().insert(uri, values);
    }

    public int delete(Context context, Uri uri) {
        try {
            return context.getContentResolver().delete(uri, selection(), selectionArgs());
        } finally {
            reset();
        }
    }

    private String selection() {
        // A null selection makes the resolver match every row.
        return where.length() == 0 ? null : where.toString();
    }

    private String[] selectionArgs() {
        return args.isEmpty() ? null : args.toArray(new String[args.size()]);
    }

    private void reset() {
        projection = null;
        where.setLength(0);
        args.clear();
    }
}
