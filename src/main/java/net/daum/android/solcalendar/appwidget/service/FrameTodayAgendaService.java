/*
 * Keeps the frame agenda home-screen widgets drawn, rebuilding each widget's RemoteViews with the
 * current time, a media-store photo, the current weather icon and up to four agenda rows. Update
 * intents render at once and start asynchronous event and weather loads whose callbacks render
 * again. Screen on/off intents start, wake or stop a ClockThread, which posts a message to a
 * main-thread Handler whenever the minute changes, and that message re-renders every widget. The
 * lock guards handing the single mTherad reference between the main thread and the clock thread.
 */
package net.daum.android.solcalendar.appwidget.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.SparseArray;
import android.widget.RemoteViews;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.FrameTodayAgenda;
import net.daum.android.solcalendar.appwidget.agenda.data.AgendaModelSet;
import net.daum.android.solcalendar.model.AgendaModel;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherLoader;
import net.daum.android.solcalendar.weather.WeatherModel;

public class FrameTodayAgendaService extends Service {
    private static final String TAG = FrameTodayAgendaService.class.getSimpleName();
    private static final boolean DEBUG = true;

    FrameTodayAgendaLayoutHelper mHelper;
    /**
     * One AgendaModelSet per appWidgetId, created on the first update request for that id and
     * reused afterwards; renderWidget reads it, and a missing entry leaves the list area empty.
     */
    SparseArray<AgendaModelSet> mAgendaModelSets;

    private static final int NEED_TO_UPDATE_TIME_MESSAGE = 0;
    /**
     * Maximum rows drawn per widget; date header models count toward it as well as events.
     */
    private static final int MAX_SIZE = 4;

    /**
     * These three are set by reqeustUpdateWidget and its weather callback and read by
     * renderWidget; while null, the matching image view is left unset.
     */
    private String mImagePath;
    private WeatherLoader mWeatherLoader;
    private WeatherModel mWeatherModel;
    
    Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        mHelper = new FrameTodayAgendaLayoutHelper(this);
        mAgendaModelSets = new SparseArray<AgendaModelSet>();
        mWeatherLoader = new WeatherLoader(this);
    }

    @Override
    public void onDestroy() {
        // Shutdown only sets a flag; the clock thread acts on it after its current wait ends, up
        // to about a minute later.
        super.onDestroy();
        synchronized (lock) {
            if (mTherad != null) {
                mTherad.shutdown();
                mTherad = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Screen intents only flip mScreenOn; any other action renders widgets. Then, under the lock:
     * screen on with no thread starts a new ClockThread; screen on with a thread clears its
     * shutdown flag and interrupts it so it ticks at once; screen off tells a running thread to
     * stop. The Handler is created here on the main thread, so its messages run on the main
     * looper. START_REDELIVER_INTENT makes the system redeliver the last intent if the process is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugUtils.d(TAG, "onStartCommand in Service...");

        if (intent != null) {
            String action = intent.getAction();
            DebugUtils.d(TAG, "Intent Action : ", action);
            
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                mScreenOn = false;
                DebugUtils.d(TAG, "Intent Action : ACTION_SCREEN_OFF");
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                mScreenOn = true;
                DebugUtils.d(TAG, "Intent Action : ACTION_SCREEN_ON");
            } else {
                handleUpdateWidgets(intent);
            }
            
            synchronized (lock) {
                if(mScreenOn && mTherad == null) {
                    mTherad = new ClockThread(new UpdateClockHandler());
                    mTherad.start();
                } else if(mScreenOn) {
                    mTherad.shutdown = false;
                    mTherad.wakeUp();
                } else if(mTherad != null) {
                    mTherad.shutdown();
                }
            }
        }
        return START_REDELIVER_INTENT;
    }

    private void handleUpdateWidgets(Intent intent) {
        int[] appWidgetIds;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(FrameTodayAgendaService.this);
        
        // An intent naming one widget requests an update for only that id; otherwise every
        // FrameTodayAgenda widget is requested.
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetIds = new int[] {
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
            };
        } else {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                    FrameTodayAgendaService.this, FrameTodayAgenda.class));
        }
        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            for (int id : appWidgetIds) {
                sb.append(id).append(" ");
            }
            DebugUtils.d(TAG, "Rendering widgets with appWidgetId(s): " + sb);
        }
        for(int appWidgetId:appWidgetIds) {
            reqeustUpdateWidget(FrameTodayAgendaService.this, appWidgetId);
        }
    }
    
    /**
     * Renders first with whatever is already cached, so a new id's first render has no list. It
     * then creates the model set on first use, with setAfterDay(1), refreshes the image path, and
     * starts event and weather loads whose callbacks render all widgets again. The single
     * WeatherLoader's listener is replaced on each call, and the weather callback keeps the cache
     * entry for the current moment.
     */
    private void reqeustUpdateWidget(final Context context, int appWidgetId) {

        AgendaModelSet agendaModelSet = mAgendaModelSets.get(appWidgetId);
        
        renderWidgets(context);

        if (agendaModelSet == null) {
            agendaModelSet = new AgendaModelSet(this, appWidgetId);
            agendaModelSet.setAfterDay(1);
            mAgendaModelSets.put(appWidgetId, agendaModelSet);
        }

        mImagePath = mHelper.loadImage();
        agendaModelSet.setEvent(context, new AgendaModelSet.NotificationDataLoadListener() {

            @Override
            public void notifyData() {
                FrameTodayAgendaService.this.renderWidgets(context);
            }
        }, null);

        mWeatherLoader.setOnWeatherListener(new WeatherLoader.OnWeatherListener() {
            @Override
            public void onWeatherLoaded(WeatherCache cache) {
                Time time = new Time(TimeUtils.getTimeZone(FrameTodayAgendaService.this
                        .getApplicationContext()));
                time.setToNow();
                mWeatherModel = cache.get(time.toMillis(false));
                
                FrameTodayAgendaService.this.renderWidgets(context);
            }
        }).load(false);
    }
    
    /**
     * Renders every FrameTodayAgenda widget, not just the requested one, so one update request
     * refreshes all instances.
     */
    private void renderWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(FrameTodayAgendaService.this);
        ComponentName name = new ComponentName(FrameTodayAgendaService.this, FrameTodayAgenda.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);
        for (int i = 0; i < appWidgetIds.length; i++) {
            renderWidget(context, appWidgetIds[i]);
        }
    }

    /**
     * A fresh root is built each time, so every render replaces the widget's whole layout. Hour
     * and minute are drawn as separate 80dp text bitmaps, the hour in semi-transparent white.
     */
    private void renderWidget(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        AgendaModelSet agendaModelSet = mAgendaModelSets.get(appWidgetId);
        RemoteViews root = new RemoteViews(context.getPackageName(), R.layout.app_widget_frame_agenda);

        // draw time
        Time time = new Time(TimeUtils.getTimeZone(context));
        time.setToNow();
        
        int fontSize = CommonUtils.convertDipToPixels(context, 80);
        root.setImageViewBitmap(R.id.widget_time_hour, mHelper.getTextBitmap(
                DateFormat.format("hh", time.toMillis(false)).toString(), fontSize, 0x99FFFFFF));
        root.setImageViewBitmap(R.id.widget_time_min, mHelper.getTextBitmap(
                DateFormat.format("mm", time.toMillis(false)).toString(), fontSize, 0xffffffff));
        
        // draw image 
        if(mImagePath != null) {
            // The photo is decoded, scaled and rounded again on every render, including each
            // minute tick.
            int width = CommonUtils.convertDipToPixels(context, 309);
            int height = CommonUtils.convertDipToPixels(context, 206);
            int round = CommonUtils.convertDipToPixels(context, 15);
            
            Bitmap bitmap = mHelper.getImageBitmap(mImagePath, width, height, round);
            if(bitmap != null) {
                root.setImageViewBitmap(R.id.widget_img_background, bitmap);
            }
        }
        
        // draw weather image
        if(mWeatherModel != null) {
            Bitmap bitmap = WeatherHelper.getInstance().getBitmap(context, R.array.weather_icon_for_widget_px140, mWeatherModel.type);
            if(bitmap != null) {
                root.setImageViewBitmap(R.id.widget_weather_ico, bitmap);
            }
        }

        // draw event(s)
        root.removeAllViews(R.id.widget_list);
        // widget_list is emptied before rows are appended. A null set adds nothing, an empty set
        // shows the dated empty message, and otherwise up to MAX_SIZE models are drawn.
        int eventSize = agendaModelSet != null ? agendaModelSet.getEventSize() : 0;
        if (agendaModelSet != null) {
            if (eventSize > 0) {
                AgendaModel model;
                int length = Math.min(eventSize, MAX_SIZE);
                for (int i = 0; i < length; i++) {
                    model = agendaModelSet.getEvent(i);
                    // The last drawn row is marked last. Example: 6 models draw indices 0 to 3
                    // with 3 as last; 2 models mark index 1. The flag is written onto the model
                    // objects themselves.
                    if (i == MAX_SIZE - 1 || i == eventSize - 1) {
                        model.last = true;
                    } else {
                        model.last = false;
                    }
                    mHelper.inflateRowView(model, i, root);
                }
            } else {
                mHelper.inflateEmpty(root);
            }
        }

        appWidgetManager.updateAppWidget(appWidgetId, root);
    }

    /* handler for updating hour and min for widget */
    class UpdateClockHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            
            DebugUtils.d(TAG, "handleMessage", msg);
            
            // Runs on the main looper, where the handler was created; each
            // NEED_TO_UPDATE_TIME_MESSAGE re-renders all widgets.
            if (msg.what == NEED_TO_UPDATE_TIME_MESSAGE) {
                DebugUtils.d(TAG, "NEED_TO_UPDATE_TIME_MESSAGE");
                renderWidgets(FrameTodayAgendaService.this);
            }
        }
    }

    ClockThread mTherad;
    /**
     * Starts true, so the first start command that is not a screen-off launches the clock thread.
     */
    boolean mScreenOn = true;

    /* thread for updating hour and min for widget */
    class ClockThread extends Thread {
        Handler handler;
        boolean shutdown = false;
        int lastMinute;

        public ClockThread(Handler handler) {
            this.handler = handler;
            this.lastMinute = -1;
        }

        /**
         * Each pass stops the thread if the screen is off, posts an update when the minute differs
         * from the last one seen (lastMinute starts at -1, so the first pass always posts), then
         * exits if shutdown is set, or else waits until the next full minute.
         */
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            super.run();

            while (true) {
                long now = System.currentTimeMillis();

                // The thread ends itself with the screen off, clearing mTherad under the lock so
                // the next screen-on starts a new thread.
                if (!mScreenOn) {
                    DebugUtils.d(TAG, "ClockThread: screen off, stopping");
                    synchronized(lock) {
                        shutdown();
                        mTherad = null;
                    }
                    break;
                }

                boolean needUpdate = false;
                Time time = new Time(TimeUtils.getTimeZone(FrameTodayAgendaService.this.getApplicationContext()));
                time.setToNow();
                
                if (time.minute != lastMinute) {
                    needUpdate = true;
                    lastMinute = time.minute;
                }
                
                // time left until the next full minute
                long millis = 60000 - now % 60000;
                if (needUpdate) {
                    handler.sendEmptyMessage(NEED_TO_UPDATE_TIME_MESSAGE);
                }

                synchronized (lock) {
                    if (shutdown) {
                        // The field is cleared only if it still refers to this thread, so a thread
                        // started later by onStartCommand is kept.
                        if (mTherad == this) {
                            mTherad = null;
                        }
                        break;
                    }
                }
                
                if (millis > 0) {
                    // Subtracts the time this pass took. Example: if now % 60000 was 45000 the
                    // wait is 15000 ms less the elapsed time, so the thread wakes near second zero
                    // of the next minute.
                    millis -= System.currentTimeMillis() - now;
                    DebugUtils.d(TAG, "ClockThread: next: " + Long.toString(millis), "(" + Long.toString(millis/ 1000) + "s)");
                    waitFor(millis);
                }
            }
        }

        public void shutdown() {
            shutdown = true;
        }

        /**
         * Interrupting ends a pending wait early; if the thread is not waiting, the interrupt flag
         * makes its next wait return at once.
         */
        public void wakeUp() {
            interrupt();
        }

        /**
         * Waits on the thread's own monitor; nothing here calls notify on it, so only the timeout
         * or wakeUp's interrupt ends the wait. The InterruptedException is swallowed so the loop
         * simply recomputes the time.
         */
        void waitFor(long millis) {
            try {
                synchronized (this) {
                    if (millis > 0)
                        wait(millis);
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
