/*
 * Fetches app information as JSON over HTTPS and turns it into an AppInfoModel. getAppInfo builds
 * the request URL from the device UID and a fixed store code, reads the body as a string, and
 * hands any non-blank body to parseAppInfo. Parsing fills the version fields and the weather
 * switches from the nested data object. It returns null for a non-200 retcode.
 */
package net.daum.android.solcalendar.update;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import net.daum.android.solcalendar.api.APITools;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.SimpleHttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfoDao {
    private static final String TAG = AppInfoDao.class.getSimpleName();
    private static final int CONNECTION_TIMEOUT = 5000;

    private static final boolean DEBUG = true;

    public static AppInfoModel getAppInfo(Context context) throws IOException, JSONException {
        URL url = new URL(String.format(
                "https://api.example/solcalendar/v1/info.json?deviceuid=%s&os=android&store=%s&api_version=1.0.0&appkey=YOUR_APP_KEY"
                , APITools.getDeviceUID(context), "am"));

        String str = SimpleHttpUtil.openAsString(url);

        // A null, empty or whitespace-only body returns null instead of throwing, so callers must
        // handle null.
        if (!StringUtils.isBlank(str)) {
            return parseAppInfo(str);
        }

        return null;
    }

    private static AppInfoModel parseAppInfo(String str) throws JSONException {
        AppInfoModel appInfoModel = null;

        JSONObject appInfoObj = new JSONObject(str);

        // getString throws JSONException when a key is missing, so retcode and retmsg must both be
        // present, even in a failure response.
        String retCode = appInfoObj.getString("retcode");
        String retMsg = appInfoObj.getString("retmsg");

        // retcode is compared as the string "200"; any other value is logged together with retmsg,
        // and the method returns null.
        if (!"200".equals(retCode)) {
            DebugUtils.e(TAG, null, "Response Code is " + retCode, retMsg);
        } else {
            appInfoModel = new AppInfoModel();
            JSONObject appInfoDataObj = appInfoObj.getJSONObject("data");
            if (appInfoDataObj != null) {
                // parse VersionInfo
                JSONObject versionInfoObj = appInfoDataObj.getJSONObject(AppInfoModel.VERSION_INFO);
                if (versionInfoObj != null) {
                    appInfoModel.versionInfo.availableMarket = versionInfoObj.getString(AppInfoModel.AVAILABLE_MARKETS);
                    String criticalUpdate = versionInfoObj.getString(AppInfoModel.CRITICAL_UPDATE);
                    // Only a case-insensitive "true" sets the flag: "TRUE" counts, while "yes" or
                    // "1" leave it false.
                    appInfoModel.versionInfo.criticalUpdate = criticalUpdate.equalsIgnoreCase("true") ? true : false;
                    appInfoModel.versionInfo.latestVersionCode = versionInfoObj.getString(AppInfoModel.LATEST_VERSION_CODE);
                    appInfoModel.versionInfo.latestVersionString = versionInfoObj.getString(AppInfoModel.LATEST_VERSION_STRING);
                    appInfoModel.versionInfo.updateUrl = versionInfoObj.getString(AppInfoModel.UPDATE_URL);
                    appInfoModel.versionInfo.updateWebUrl = versionInfoObj.getString(AppInfoModel.UPDATE_WEB_URL);
                }

                // parse WeatherApi
                JSONObject weatherApiObj = appInfoDataObj.getJSONObject(AppInfoModel.WEATHER_API);
                if (weatherApiObj != null) {
                    // Each region is enabled only by the exact lowercase string "on", so "ON" or
                    // "true" leave it false.
                    appInfoModel.weatherApi.korea = "on".equals(weatherApiObj.getString(AppInfoModel.ENABLE_KOREA));
                    appInfoModel.weatherApi.global = "on".equals(weatherApiObj.getString(AppInfoModel.ENABLE_GLOBAL));
                }

            }
        }

        return appInfoModel;
    }
}
