/*
 * Answers whether the device has a usable network and shows a short lost-connection toast when it
 * does not. A single instance, created when the class loads, fetches the ConnectivityManager once.
 * It holds at most one toast at a time and cancels it before showing a new one.
 */
package net.daum.android.solcalendar.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.widget.Toast;

import net.daum.android.solcalendar.CalendarApplication;
import net.daum.android.solcalendar.R;

public final class NetworkConnectionUtil {

    private Toast mToast;
    private final ConnectivityManager mConnectivityManager;
    /**
     * Created when the class loads, so CalendarApplication.getInstance() must already return the
     * application by then.
     */
    private static final NetworkConnectionUtil instance = new NetworkConnectionUtil() ;

    public static NetworkConnectionUtil getInstance() {
        return instance;
    }

    private NetworkConnectionUtil() {
        mConnectivityManager = (ConnectivityManager) CalendarApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Counts as connected only when an active network exists, it reports isConnected(), and its
     * detailed state is CONNECTED; a missing manager gives false.
     */
    public boolean isNetworkConnected() {
        if ((mConnectivityManager != null)) {
            final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                final DetailedState detailState = networkInfo.getDetailedState();
                if (detailState == DetailedState.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true after showing the toast when disconnected; otherwise it returns false and shows
     * nothing.
     */
    public boolean showMesageIfNetworkDisconnected() {
        boolean disconnected = false;

        if (isNetworkConnected() == false) {
            showNetworkDisconnectionToast();
            disconnected = true;
        }
        
        return disconnected;
    }

    void showNetworkDisconnectionToast() {
        // Cancelling the earlier toast first keeps repeated calls from queuing several messages.
        cancelNetworkConnectionNotifier();
        mToast = Toast.makeText(CalendarApplication.getInstance(), R.string.lost_connection, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void cancelNetworkConnectionNotifier() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    public boolean checkWIFIAvailable() {
        boolean ret = false;
        // Checks the Wi-Fi network specifically, even if another network is active, and fetches
        // the service afresh instead of using mConnectivityManager. A device with no Wi-Fi info
        // gives null and so returns false.
        NetworkInfo mWifi = ((ConnectivityManager) CalendarApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi != null && mWifi.isConnected()) {
            ret = true;
        }
        
        return ret;
    }
}
