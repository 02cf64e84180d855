package net.daum.android.solcalendar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.DebugUtils;

/**
 * Loads event instances by Julian day on one background thread. Only the newest request is
 * served: an older one still queued is dropped and gets its cancel callback. Callbacks run on the
 * main thread. Requests made while the thread is stopped wait for the next start.
 */
public class EventLoader {
    private static final String TAG = EventLoader.class.getSimpleName();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger mSequenceNumber = new AtomicInteger();
    private final LinkedBlockingDeque<LoadRequest> mQueue = new LinkedBlockingDeque<LoadRequest>();
    private LoaderThread mLoaderThread;

    public EventLoader(Context context) {
        mContext = context;
    }

    public void startBackgroundThread() {
        if (mLoaderThread == null) {
            mLoaderThread = new LoaderThread();
            mLoaderThread.start();
        }
    }

    public void stopBackgroundThread() {
        if (mLoaderThread != null) {
            mLoaderThread.mDone = true;
            mLoaderThread.interrupt();
            mLoaderThread = null;
        }
    }

    /**
     * The events list is filled on the loader thread before onLoaded runs.
     */
    public void loadEventsInBackground(ArrayList<AbstractEventModel> events, int startDay, int numDays,
            Runnable onLoaded, Runnable onCancelled) {
        LoadRequest request = new LoadRequest();
        request.id = mSequenceNumber.incrementAndGet();
        request.events = events;
        request.startDay = startDay;
        request.numDays = numDays;
        request.onLoaded = onLoaded;
        request.onCancelled = onCancelled;
        mQueue.add(request);
    }

    private static class LoadRequest {
        int id;
        ArrayList<AbstractEventModel> events;
        int startDay;
        int numDays;
        Runnable onLoaded;
        Runnable onCancelled;
    }

    private class LoaderThread extends Thread {
        volatile boolean mDone;

        LoaderThread() {
            super(TAG);
        }

        @Override
        public void run() {
            while (!mDone) {
                LoadRequest request;
                try {
                    request = mQueue.take();
                } catch (InterruptedException e) {
                    continue;
                }
                if (mDone) {
                    // Stopped while waiting: the request is kept for the next thread.
                    mQueue.addFirst(request);
                    break;
                }
                Runnable callback = null;
                try {
                    Event.loadEvents(mContext, request.events, request.startDay, request.numDays, request.id, mSequenceNumber);
                    callback = request.id == mSequenceNumber.get() ? request.onLoaded : request.onCancelled;
                } catch (Exception e) {
                    DebugUtils.e(TAG, e);
                    callback = request.onCancelled;
                }
                if (callback != null) mHandler.post(callback);
            }
        }
    }
}
