/*
 * Loader-framework version of the same location-based forecast fetch. onStartLoading delivers any
 * kept result and forces a load when content changed or nothing is kept. loadInBackground waits
 * for a location and picks the Korean or global source by the geocoded country, and deliverResult
 * keeps the latest ForecastModel in mWeathers. Unlike WeatherLoader, it writes nothing to
 * WeatherCache. onReset cancels, drops the kept result and stops and discards the tracker created
 * in the constructor.
 */
package net.daum.android.solcalendar.weather;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import net.daum.android.solcalendar.update.AppInfoDao;
import net.daum.android.solcalendar.update.AppInfoModel;
import net.daum.android.solcalendar.update.UpdateManager;
import net.daum.android.solcalendar.util.DebugUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

public class WeatherTaskLoader extends AsyncTaskLoader<ForecastModel> {
    private static final String TAG = WeatherTaskLoader.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * With the 500 ms sleep, this caps the location wait at about 20 seconds.
     */
    private static final int MAX_TRY_COUNT = 40;

    /**
     * Last delivered result; null before the first load and after onReset.
     */
    ForecastModel mWeathers;
    /**
     * Reset in onStartLoading and incremented by loadInBackground.
     */
    AtomicInteger mTryCount = new AtomicInteger(0);
    GPSTracker mGpsTracker;

	
    public WeatherTaskLoader(Context ctx) {
        super(ctx);
        mGpsTracker = new GPSTracker(getContext());
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Reset before forceLoad so the new background load gets the full number of tries.
        mTryCount.set(0);

        if (mWeathers != null) {
            deliverResult(mWeathers);
        }

        if (takeContentChanged() || mWeathers == null) {
            forceLoad();
            // Tracking starts after forceLoad; loadInBackground's polling covers a tracker that
            // has no location yet.
            mGpsTracker.startTracker();
        }
    }

    @Override
    public ForecastModel loadInBackground() {
        Location location = mGpsTracker.getLocation();
        if (location == null) {
            // getAndIncrement compares the old value, so at most 40 sleeps run from a counter of
            // 0.
            while (location == null && mTryCount.getAndIncrement() < MAX_TRY_COUNT) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                location = mGpsTracker.getLocation();
            }
        }

        if (location != null) {
            // A null appInfo makes both source helpers treat their source as enabled.
            AppInfoModel appInfo = UpdateManager.getInstance().getAppInfoModel();

            try {
                Address address = ReverseGeocoder.getAddress(getContext(), location);
                ForecastModel forecast = null;

                // 국내: 다음날씨로 필드 셋팅, 다음날씨 API
                // 국외: OpenMap 날씨로 필드 셋팅, OpenMap 날씨 API
                if (address != null && !StringUtils.isEmpty(address.getCountryCode()) && "kr".equals(address.getCountryCode().toLowerCase())) {
                    // A Korean country code takes the Daum path with its Openmap fallback;
                    // anything else, including no address, goes to Openmap.
                    forecast = loadWeatherFromDaum(getContext(), appInfo, location);
                } else {
                    forecast = loadWeatherFromOpenmap(getContext(), appInfo, location);
                }

                if (address != null) {
                    String cityName = ReverseGeocoder.findBestAddress(address);
                    if (cityName != null && forecast != null) {
                        forecast.cityName = cityName;
                    }
                }

                return forecast;
            } catch (Exception e) {
                // Any failure in geocoding or in a source leads to a null result.
                DebugUtils.e(TAG, e, e.getMessage());
            }
        } else {
            try{
                throw new RuntimeException("Can't find Location!!!");
            }
            catch(Exception e){
                DebugUtils.e(TAG, e, e.getMessage());
            }
        }
        

        if (mGpsTracker != null) {
            // Reached only when no forecast is returned; a successful load returns earlier and
            // leaves tracking running until onReset.
            mGpsTracker.stopUsingGPS();
        }

        return null;
    }

    /**
     * Goes to Openmap when app info disables the Korean source, or after a Daum failure, once
     * fresh app info has been fetched and stored.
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

    /**
     * Returns null when the global source is disabled, and also after a failure, which only
     * refreshes the stored app info.
     */
    private ForecastModel loadWeatherFromOpenmap(Context context, AppInfoModel appInfo, Location location) throws IOException, JSONException {
        ForecastModel forecast = null;

        if (appInfo != null && appInfo.weatherApi.global == false) {
            forecast = null;
        } else {
            try {
                forecast = OpenmapWeatherDao.getForecast(location.getLatitude(), location.getLongitude());
            } catch (Exception e) {
                // update app_info due to various cases.
                appInfo = AppInfoDao.getAppInfo(context);
                UpdateManager.getInstance().setAppInfoModel(appInfo);
            }
        }
        return forecast;
    }

    @Override
    public void deliverResult(ForecastModel data) {
        // A result arriving after reset first releases any kept result.
        if (isReset()) { // An async query came in while the loader is reset
            if (mWeathers != null) {
                onReleaseResources(mWeathers);
            }
        }

        ForecastModel oldWeather = mWeathers;
        mWeathers = data;

        // Only a started loader passes the result on; otherwise it is just kept for the next
        // onStartLoading.
        if (isStarted()) {
            // If the Loader is currently started, we can immediately deliver its results.
            super.deliverResult(mWeathers);
        }

        // The replaced result is released after the new one has been delivered.
        if (oldWeather != null) {
            onReleaseResources(oldWeather);
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels the running load but keeps mWeathers for delivery on the next start.
        cancelLoad();
    }

    @Override
    public void onCanceled(ForecastModel data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mWeathers != null) {
            onReleaseResources(mWeathers);
            mWeathers = null;
        }

        if (mGpsTracker != null) {
            mGpsTracker.stopUsingGPS();
            // Nulled so GPS is not stopped twice.
            mGpsTracker = null;
        }
    }

    /**
     * Releasing a ForecastModel does nothing here.
     */
    private void onReleaseResources(ForecastModel apps) {
    }
}
