/*
 * Loads a weather forecast for the device's current location off the main thread, stores it in the
 * shared WeatherCache and reports it to the registered listener. load() decides whether to start a
 * WeatherTask or only report the cache as it is. The task starts GPS tracking in its constructor,
 * polls for a location in doInBackground and reverse-geocodes it to choose the Korean or the
 * global forecast source. onPostExecute then replaces the cache and notifies the listener.
 * mIsLoading and mTryCount are shared between load() and the running task, and mIsLoading stays
 * true until onDestory runs on completion or cancellation.
 */
package net.daum.android.solcalendar.weather;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.daum.android.solcalendar.update.AppInfoDao;
import net.daum.android.solcalendar.update.AppInfoModel;
import net.daum.android.solcalendar.update.UpdateManager;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

public class WeatherLoader {
    private static final String TAG = WeatherLoader.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Combined with the 500 ms sleep in doInBackground, this caps the wait for a location fix at
     * about 40 × 500 = 20 seconds.
     */
    private static final int MAX_TRY_COUNT = 40;
    /**
     * Minimum gap between the starts of two forced loads; only forced loads are checked against
     * it.
     */
    private static final int REQUEST_LOAD_MIN_TIM = 60 * 1000; // ms

    Context mContext;
    /**
     * Location poll counter; load() resets it and the background task increments it.
     */
    AtomicInteger mTryCount;
    /**
     * True while a WeatherTask is outstanding; it keeps unforced load() calls from starting a
     * second task.
     */
    AtomicBoolean mIsLoading;
    /**
     * The loader keeps this reference, so every task it starts reuses the same tracker.
     */
    GPSTracker mGpsTracker;
    /**
     * notifyWeatherLoaded synchronizes on this list while iterating it.
     */
    List<OnWeatherListener> mOnWeatherListeners;

    /**
     * Start time of the last load that launched a task; 0 means none has started, so the first
     * forced load is never throttled.
     */
    long mRequestLoadTime = 0l;
    
    /**
     * Called from onPostExecute on the main thread when a task ran, otherwise on the thread that
     * called load().
     */
    public static interface OnWeatherListener{
        public void onWeatherLoaded(WeatherCache weatherCache);
    }

    // ========================================================
    // Member Methods
    // ========================================================

    public WeatherLoader(Context context) {
        mContext = context;
        mTryCount = new AtomicInteger(0);
        mIsLoading = new AtomicBoolean(false);
        // The tracker is only started by WeatherTask's constructor, not here.
        mGpsTracker = new GPSTracker(mContext);
        mOnWeatherListeners = new ArrayList<>();
    }

    /**
     * For the widgets: a loader reporting to the listener, already asked to load (forced when true).
     * The load starts on the main thread, as location updates and the task need a Looper and widget
     * services call this from a worker.
     */
    public static WeatherLoader create(Context context, OnWeatherListener listener, final boolean force) {
        final WeatherLoader loader = new WeatherLoader(context).setOnWeatherListener(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loader.load(force);
            }
        });
        // Returns before the load runs; the listener is called later, from the posted runnable or
        // from the task.
        return loader;
    }

    public WeatherLoader setOnWeatherListener(OnWeatherListener lis){
        // Clearing first leaves exactly one listener, so this replaces rather than adds.
        mOnWeatherListeners.clear();
        mOnWeatherListeners.add(lis);
        return this;
    }

    /**
     * Returns false only when a forced load is throttled, and then the listener is not called;
     * otherwise returns true whether a task started or the cache was reported.
     */
    public boolean load(boolean force){
        // Resets the poll counter so a new task gets the full number of location tries.
        mTryCount.set(0);
        
        boolean useWeather = PreferenceUtils.isEnableDisplayWeather(mContext);

        // WeatherLoader is running time consuming task.
        // Start time consuming weather loading only if the following conditions are true.
        // 1. load() is called when mIsLoading was false and WeatherCach is expired.
        // 2. load() is called by force loading.
        if (useWeather && ((!mIsLoading.get() && WeatherCache.getInstance().isExpired()) || force)) {
            // Example: a forced load at t = 10 000 ms after a start at t = 0 gives 10 000 < 60
            // 000, so it is refused.
            long current = System.currentTimeMillis();
            if(force && mRequestLoadTime != 0 && current - mRequestLoadTime < REQUEST_LOAD_MIN_TIM){
                return false;
            }
            mRequestLoadTime = current;
            // The flag is set before execute so any load() in between sees a load in progress.
            mIsLoading.set(true);
            new WeatherTask(mGpsTracker).execute();
        }
        else{
            // Reached when weather display is off, a load is running or the cache is fresh; the
            // listener gets the cache as it stands.
            notifyWeatherLoaded();
        }
        return true;
    }

	private void notifyWeatherLoaded(){
	    synchronized(mOnWeatherListeners){
    	    for(OnWeatherListener lis : mOnWeatherListeners){
    	        lis.onWeatherLoaded(WeatherCache.getInstance());
    	    }
	    }
	}

    // ========================================================
    // Async Task
    // ========================================================
    class WeatherTask extends AsyncTask<Void, Void, ForecastModel> {
        /**
         * The task's own reference, nulled in onDestory so stopUsingGPS runs once per task.
         */
        GPSTracker mGpsTracker;

        public WeatherTask(GPSTracker gpsTracker) {
            mGpsTracker = gpsTracker;
            mGpsTracker.startTracker();
        }

        @Override
        protected ForecastModel doInBackground(Void... params) {
            // getAndIncrement compares the old value, so a counter starting at 0 allows at most 40
            // sleeps before giving up.
            Location location = mGpsTracker.getLocation();
            if (location == null) {
                while (location == null && mTryCount.getAndIncrement() < MAX_TRY_COUNT) {
                    try {
                        // An interrupt is ignored and polling carries on.
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    location = mGpsTracker.getLocation();
                }
            }

            if (location != null) {
                // May be null, and the source helpers then treat both sources as enabled.
                AppInfoModel appInfo = UpdateManager.getInstance().getAppInfoModel();

				try {
	                Address address = ReverseGeocoder.getAddress(mContext, location);
	                // A Korean country code takes the Daum path, which can fall back to Openmap;
	                // no address, an empty code or any other country goes straight to Openmap.
	                ForecastModel forecast = null;

	                // 국내: 다음날씨로 필드 셋팅, 다음날씨 API
	                // 국외: OpenMap 날씨로 필드 셋팅, OpenMap 날씨 API
	                if (address != null && !StringUtils.isEmpty(address.getCountryCode()) && "kr".equals(address.getCountryCode().toLowerCase())) {
	                    forecast = loadWeatherFromDaum(mContext, appInfo, location);
	                } else {
	                    forecast = loadWeatherFromOpenmap(mContext, appInfo, location);
	                }

                    if (address != null) {
                        // The geocoded name overrides the forecast's city name only when both are
                        // non-null.
                        String cityName = ReverseGeocoder.findBestAddress(address);
                        if (cityName != null && forecast != null) {
                            forecast.cityName = cityName;
                        }
                    }

                    return forecast;
                } catch (Exception e) {
                    // Any failure in geocoding or in a source ends with a null result.
                    DebugUtils.e(TAG, e, e.getMessage());
                }
            } else {
                try{
                    // Thrown only so the failure is logged with a stack trace; the result stays
                    // null.
                    throw new RuntimeException("Can't find Location!!!");
                }
                catch(Exception e){
                    DebugUtils.e(TAG, e, e.getMessage());
                }
            }

            return null;
        }

        /**
         * If app info disables the Korean source, this goes straight to Openmap. If the Daum call
         * fails, it re-fetches app info, stores it in UpdateManager and tries Openmap with the
         * fresh info, which may itself disable the global source and give null.
         */
        private ForecastModel loadWeatherFromDaum(Context context, AppInfoModel appInfo, Location location) throws IOException, JSONException {
            ForecastModel forecast = null;

            if (appInfo != null && appInfo.weatherApi.korea == false) {
                forecast = loadWeatherFromOpenmap(context, appInfo, location);
            } else {
                try {
                    forecast = DaumWeatherDao.getForecast(location.getLatitude(), location.getLongitude());
                } catch (Exception e) {
                    // update app_info due to various cases and retry.
                    appInfo = AppInfoDao.getAppInfo(context);
                    UpdateManager.getInstance().setAppInfoModel(appInfo);

                    forecast = loadWeatherFromOpenmap(context, appInfo, location);
                }
            }
            return forecast;
        }

        private ForecastModel loadWeatherFromOpenmap(Context context, AppInfoModel appInfo, Location location) throws IOException, JSONException {
            ForecastModel forecast = null;

            // Returns null when app info disables the global source; a null appInfo counts as
            // enabled.
            if (appInfo != null && appInfo.weatherApi.global == false) {
                forecast = null;
            } else {
                try {
                    forecast = OpenmapWeatherDao.getForecast(location.getLatitude(), location.getLongitude());
                } catch (Exception e) {
                    // update app_info due to various cases.
                    appInfo = AppInfoDao.getAppInfo(context);
                    // After a failure, fresh app info is stored for later loads, but this call
                    // returns null without retrying.
                    UpdateManager.getInstance().setAppInfoModel(appInfo);
                }
            }
            return forecast;
        }

        @Override
        protected void onPostExecute(ForecastModel forecast) {
            super.onPostExecute(forecast);
            // Stopping GPS and clearing mIsLoading before notifying lets the listener start
            // another load.
            onDestory();
            // The cache is cleared even when forecast is null, so a failed load leaves an empty
            // cache.
            WeatherCache.getInstance().clear();
            if (forecast != null) {
                WeatherCache.getInstance().put(mContext, forecast);
            }
            notifyWeatherLoaded();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task releases GPS but neither touches the cache nor notifies the
            // listener.
            onDestory();
        }

        /**
         * The null check makes repeated calls stop GPS only once, while the loading flag is always
         * cleared.
         */
        protected void onDestory() {
            if (mGpsTracker != null) {
                mGpsTracker.stopUsingGPS();
                mGpsTracker = null;
            }
            mIsLoading.set(false);
        }
    }
}
