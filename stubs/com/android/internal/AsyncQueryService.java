// Stand-in for the platform-internal async calendar helper (not public API, not served): runs queries
// and provider batches on one shared worker thread, in the order they were started, and hands the
// results to the callbacks on the Looper of the thread that created the service.
package com.android.internal;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncQueryService extends Handler {
    private static final String TAG = "AsyncQueryService";
    private static final AtomicInteger sNextToken = new AtomicInteger();
    private static Handler sWorker;

    private final ContentResolver mResolver;

    public AsyncQueryService(Context context) {
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        mResolver = context.getContentResolver();
    }

    private static synchronized Handler worker() {
        if (sWorker == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            sWorker = new Handler(thread.getLooper());
        }
        return sWorker;
    }

    public final int getNextToken() {
        return sNextToken.incrementAndGet();
    }

    public void startQuery(final int token, final Object cookie, final Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs, final String orderBy) {
        worker().post(new Runnable() {
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = mResolver.query(uri, projection, selection, selectionArgs, orderBy);
                    if (cursor != null) {
                        cursor.getCount(); // fill the window here, off the caller's thread
                    }
                } catch (Exception e) {
                    Log.w(TAG, "query failed: " + uri, e);
                }
                final Cursor result = cursor;
                post(new Runnable() {
                    public void run() {
                        onQueryComplete(token, cookie, result);
                    }
                });
            }
        });
    }

    /**
     * Applies ops in one ContentResolver.applyBatch after delayMillis. Each result is reported: an
     * insert's Uri to onInsertComplete, an update's or delete's row count to onUpdateComplete.
     */
    public void startBatch(final int token, final Object cookie, final String authority,
            final ArrayList<ContentProviderOperation> ops, long delayMillis) {
        worker().postDelayed(new Runnable() {
            public void run() {
                ContentProviderResult[] results;
                try {
                    results = mResolver.applyBatch(authority, ops);
                } catch (Exception e) {
                    Log.w(TAG, "batch failed: " + authority, e);
                    return;
                }
                for (final ContentProviderResult r : results) {
                    post(new Runnable() {
                        public void run() {
                            if (r.uri != null) {
                                onInsertComplete(token, cookie, r.uri);
                            } else {
                                onUpdateComplete(token, cookie, r.count != null ? r.count : 0);
                            }
                        }
                    });
                }
            }
        }, delayMillis);
    }

    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    protected void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    protected void onUpdateComplete(int token, Object cookie, int result) {
    }
}
