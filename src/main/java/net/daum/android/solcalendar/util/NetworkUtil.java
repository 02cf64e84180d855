/*
 * Thin static wrappers. Country checks read DeviceUtils' country code. Connection checks ask
 * NetworkConnectionUtil or the system ConnectivityManager, so no state is held here.
 */
package net.daum.android.solcalendar.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Country and connection checks of the later-version screens, over DeviceUtils and
 * NetworkConnectionUtil.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    public static boolean isKorea(Context context) {
        return DeviceUtils.isKorea(context);
    }

    public static boolean isChina(Context context) {
        return DeviceUtils.isChina(context);
    }

    /** Like isKorea: the network, SIM or locale country is Japan. */
    public static boolean isJapan(Context context) {
        String country = DeviceUtils.getCountryCode(context);
        // Either of the two Japan codes defined by DeviceUtils counts as a match.
        return DeviceUtils.ISO_CODE_JAPAN_2.equals(country) || DeviceUtils.ISO_CODE_JAPAN_3.equals(country);
    }

    public static boolean isOnline(Context context) {
        return NetworkConnectionUtil.getInstance().isNetworkConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkConnectionUtil.getInstance().checkWIFIAvailable();
    }

    public static boolean isMobileConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or a device without a mobile network gives null, which
        // reads as not connected.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }
}
