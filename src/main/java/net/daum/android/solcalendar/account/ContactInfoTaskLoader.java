/*
 * Loads every contact e-mail row off the main thread into a list of AttendeeModel, each built from
 * a display name and an address. The loader caches the last list in mData: starting delivers that
 * cache at once, and reloads only when content changed or nothing is cached. When a new list
 * replaces the cache, or a load is reset or cancelled, the dropped list is cleared in place. A
 * receiver must therefore not keep using a list after it has been replaced.
 */
package net.daum.android.solcalendar.account;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.model.AttendeeModel;
import net.daum.android.solcalendar.util.DebugUtils;

public class ContactInfoTaskLoader extends AsyncTaskLoader<List<AttendeeModel>> {

    private List<AttendeeModel> mData = null;
    private Context mContext;

    public ContactInfoTaskLoader(final Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public List<AttendeeModel> loadInBackground() {

        final ContentResolver cr = mContext.getContentResolver();
        final String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                "display_name",
                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
        };
        // contacts whose name is not an e-mail address come first
        final String SORT_ORDER = "CASE WHEN " + "display_name" + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + "display_name" + ", " + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";

        final String SELECTION = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";

        final List<AttendeeModel> result = new ArrayList<AttendeeModel>();

        Cursor cur = null;

        try {
            cur = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    PROJECTION,
                    SELECTION,
                    null,
                    SORT_ORDER
                       );
            if (cur != null) {
                if(cur.moveToFirst()) {
                    do {
                        // Indexes 1 and 3 follow PROJECTION order (display name, then address), so
                        // reordering the projection changes what is read here.
                        AttendeeModel contactModel = new AttendeeModel(cur.getString(1), cur.getString(3));

                        result.add(contactModel);
                    } while (cur.moveToNext());
                }
            }
        } catch(IllegalStateException ex) {
            // Logs and falls through, so the caller gets whatever rows were read before the
            // failure, possibly an empty list.
            DebugUtils.e(ContactInfoTaskLoader.class.toString(), ex.getCause(), new Object[]{ex.getMessage()});
        } finally {
            // The cursor is closed on every path, including after a failure.
            if(cur != null) {
                cur.close();
            }
        }

        return result;
    }

    @Override
    public void deliverResult(List<AttendeeModel> data) {
        // After a reset, the new list is cleared and is neither cached nor delivered.
        if (isReset()) {
            releaseResources(data);
            return;
        }

        List<AttendeeModel> oldApps = mData;
        mData = data;

        // A stopped loader still caches the list so that the next start can deliver it.
        if (isStarted()) {
            super.deliverResult(data);
        }

        // The old list is cleared only after the new one is delivered, and not when the same list
        // is delivered again, as onStartLoading does with mData.
        if (oldApps != null && oldApps != data) {
            releaseResources(oldApps);
        }
    }

    private void releaseResources(List<AttendeeModel> data) {
        if (data != null) {
            data.clear();
        }
    }

    @Override
    protected void onReset() {

        // Any running load is cancelled before the cache is cleared and dropped, so the next start
        // loads afresh.
        onStopLoading();

        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if(mData != null) {
            deliverResult(mData);
        }

        // takeContentChanged also clears the changed flag, so one content change triggers one
        // reload.
        if(takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<AttendeeModel> data) {
        super.onCanceled(data);

        // A cancelled load's list is never delivered, so it is cleared here.
        releaseResources(data);
    }
}
