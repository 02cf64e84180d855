/*
 * Refreshes agenda widgets from start intents that carry widget ids, a provider type and a weather
 * type. Each start redraws the widgets at once without weather, queues a copy of the intent and
 * starts a weather load, which is forced when the weather type is 1. Each load result takes the
 * oldest queued intent, redraws that intent's widgets with the weather cache and stops the
 * service. The list data listener also stops it once the rows are loaded.
 */
package net.daum.android.solcalendar.appwidget.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

import net.daum.android.solcalendar.appwidget.agenda.AppWidgetAgendaSimpleView;
import net.daum.android.solcalendar.appwidget.agenda.AppWidgetAgendaTodayView;
import net.daum.android.solcalendar.appwidget.agenda.AppWidgetAgendaView;
import net.daum.android.solcalendar.appwidget.agenda.AppWidgetAgendaViewAbstract;
import net.daum.android.solcalendar.appwidget.agenda.data.AgendaModelSet;
import net.daum.android.solcalendar.appwidget.agenda.data.AppWidgetAgendaResourceFactory;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherLoader;

public class AppWidgetListService extends Service {

    /**
     * Overwritten by every notifyView call; onStartCommand reads mWeatherType right after
     * notifyView(intent) has set it from the current intent.
     */
    private int[] mWidgetIds;
    private int mProviderType;
    private int mWeatherType;

    private WeatherLoader mWeatherloader;
    /**
     * Lock that lets only one onStartCommand body run at a time.
     */
    private Object obj = new Object();

    /**
     * FIFO of intents waiting for weather, with each load result consuming one; it is also the
     * lock shared by both notifyView overloads.
     */
    private LinkedBlockingQueue<Intent> mWaitWeatherInfoQueue = new LinkedBlockingQueue<Intent>();


    private AppWidgetAgendaResourceFactory.AppWidgetAgendaResource mResourceFactory;
    private String TAG = "WidgetListService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initWeather();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every load result triggers a redraw and stopSelf; stopSelf without a start id stops the
     * service even if later starts are still pending.
     */
    private void initWeather() {
        mWeatherloader = new WeatherLoader(getApplicationContext());
        mWeatherloader.setOnWeatherListener(new WeatherLoader.OnWeatherListener() {
            @Override
            public void onWeatherLoaded(WeatherCache cache) {
                notifyView(cache);

                AppWidgetListService.this.stopSelf();
            }
        });
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (obj) {

            notifyView(intent);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Queue a copy of the intent until the weather is loaded
        DebugUtils.d(TAG, "mWaitWeatherInfoQueue.size=" + mWaitWeatherInfoQueue.size());
        mWaitWeatherInfoQueue.offer((Intent) intent.clone());
        DebugUtils.d(TAG, "mWaitWeatherInfoQueue.size=" + mWaitWeatherInfoQueue.size());

        // Load weather information; weather type 1 forces a reload
        if(mWeatherloader == null) initWeather();
            mWeatherloader.load(mWeatherType == 1);
        }
        // START_REDELIVER_INTENT makes the system redeliver the last intent if the process is
        // killed before the service stops.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Stops the service once a view reports its list data loaded; both redraw paths pass it in.
     */
    private AgendaModelSet.NotificationDataLoadListener loadListener = new AgendaModelSet.NotificationDataLoadListener() {

        @Override
        public void notifyData() {
            AppWidgetListService.this.stopSelf();
        }
    };

    /**
     * Rebuilds the widgets named in the intent with a null cache, so their weather area shows the
     * loading state. Provider type 1 selects the full agenda view, 2 the simple view and 3 the
     * today view. Without widget ids nothing is drawn, and exceptions are printed and logged, not
     * propagated.
     */
    private void notifyView(Intent intent) {
        try {
                synchronized (mWaitWeatherInfoQueue) {
                    DebugUtils.d(TAG, "mWaitWeatherInfoQueue.size=" + mWaitWeatherInfoQueue.size() + " | cache== null? true ");

                    mWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    mProviderType = intent.getIntExtra("PROVIDER_TYPE", -1);
                    mWeatherType = intent.getIntExtra(AgendaModelSet.EXTRA_WEATHER_TYPE, -1);
                    AppWidgetAgendaViewAbstract abstractWidgetView = null;
                    if (mWidgetIds != null) {
                        switch (mProviderType) {
                            case 1:
                               abstractWidgetView= new AppWidgetAgendaView(getApplicationContext(), mWidgetIds);
                                break;

                            case 2:
                                 abstractWidgetView = new AppWidgetAgendaSimpleView(getApplicationContext(), mWidgetIds);

                                break;
                            case 3:
                               abstractWidgetView = new AppWidgetAgendaTodayView(getApplicationContext(), mWidgetIds);

                                break;

                            default:
                                break;
                        }
                        abstractWidgetView.onCreate();
                        abstractWidgetView.setWeatherCache(null);
                        abstractWidgetView.onDataSetChanged(loadListener);
                    }

                }
        } catch (Exception ex) {
            ex.printStackTrace();
                DebugUtils.e(getClass().getSimpleName(), ex.getMessage());
        }

    }


    /**
     * Repeats the steps of notifyView(Intent) for the oldest queued intent, passing the loaded
     * cache to the view.
     */
    private void notifyView(WeatherCache cache) {
        try {
                synchronized (mWaitWeatherInfoQueue) {
                        DebugUtils.d(TAG, "mWaitWeatherInfoQueue.size=" + mWaitWeatherInfoQueue.size() + " | cache== null? " + (cache == null));

                    // On an empty queue poll returns null, and the read below then throws, which
                    // the handler at the end catches.
                    Intent intent = mWaitWeatherInfoQueue.poll();



                    DebugUtils.d(TAG, "mWaitWeatherInfoQueue.size=" + mWaitWeatherInfoQueue.size());

                    mWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    mProviderType = intent.getIntExtra("PROVIDER_TYPE", -1);
                    mWeatherType = intent.getIntExtra(AgendaModelSet.EXTRA_WEATHER_TYPE, -1);

                    AppWidgetAgendaViewAbstract abstractWidgetView = null;
                    if (mWidgetIds != null) {
                        switch (mProviderType) {
                            case 1:
                                abstractWidgetView = new AppWidgetAgendaView(getApplicationContext(), mWidgetIds);
                                break;

                            case 2:
                                abstractWidgetView = new AppWidgetAgendaSimpleView(getApplicationContext(), mWidgetIds);

                                break;
                            case 3:
                                abstractWidgetView = new AppWidgetAgendaTodayView(getApplicationContext(), mWidgetIds);

                                break;

                            default:
                                break;
                        }
                        abstractWidgetView.onCreate();
                        abstractWidgetView.setWeatherCache(cache);
                        abstractWidgetView.onDataSetChanged(loadListener);
                    }
                }
        } catch (Exception ex) {
            ex.printStackTrace();
                DebugUtils.e(getClass().getSimpleName(), ex.getMessage());
        }

    }

}
