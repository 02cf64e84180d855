// Stand-in for the phone's contacts provider (authority "com.android.contacts"; Robolectric has none):
// the e-mail rows of ContactsContract.CommonDataKinds.Email (data/emails) in an in-memory SQLite table.
// The tests register it and insert the rows; queries answer from them as the platform's provider does.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // "display_name" is the joined contact name the callers ask for (Email.DISPLAY_NAME is another column).
        mDb.execSQL("CREATE TABLE emails (" + Email._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, "
                + Email.PHOTO_ID + " INTEGER, " + Email.DATA + " TEXT, " + Email.CONTACT_ID + " INTEGER)");
        return true;
    }

    private static void check(Uri uri) {
        if (!Email.CONTENT_URI.getPath().equals(uri.getPath())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return mDb.query("emails", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        return ContentUris.withAppendedId(uri, mDb.insertOrThrow("emails", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
