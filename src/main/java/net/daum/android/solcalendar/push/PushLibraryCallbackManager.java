package net.daum.android.solcalendar.push;

import android.accounts.Account;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.api.APITools;
import net.daum.android.solcalendar.push.xml.PushDataContract;
import net.daum.android.solcalendar.push.xml.PushNotiInfo;
import net.daum.android.solcalendar.push.xml.XmlDataHandler;
import net.daum.android.solcalendar.sync.SyncAdapter;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.push.MobilePushLibrary;
import net.daum.mf.push.MobilePushLibraryCallback;
import net.daum.mf.push.NotificationParams;
import net.daum.mf.push.impl.PushLibraryKey;

/**
 * Registers the app for push and handles the results: a new device token is sent to the app's
 * push server and remembered once the server accepts it (code "200"); a message is a JSON object
 * {"cmd", "msgType", "msgSeq", "message"}. A "caldav" command starts a sync of the CalDAV accounts;
 * PushDataContract decides whether the message is also shown as a notification.
 */
public class PushLibraryCallbackManager implements MobilePushLibraryCallback {
    private static final String TAG = "push";
    /** GCM project number and push app id: placeholders, like the other service keys. */
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PUSH_APP_ID = "solcalendar";
    private static final String TOKEN_REGISTRATION_URL =
            "https://push.example/solcalendar/v1/token.xml?appkey=YOUR_APP_KEY&type=%s&token=%s&deviceuid=%s";
    private static final int NOTIFICATION_ID = 1;

    private static final PushLibraryCallbackManager instance = new PushLibraryCallbackManager();

    private PushLibraryCallbackManager() {
    }

    public static PushLibraryCallbackManager getInstance() {
        return instance;
    }

    /**
     * The result arrives later through the callbacks below.
     */
    public void registerForPushNoti(Context context) {
        Intent intent = new Intent();
        intent.putExtra(PushLibraryKey.KEY_GCM_SENDER, GCM_SENDER_ID);
        intent.putExtra(PushLibraryKey.KEY_APPLICATION_ID, PUSH_APP_ID);
        intent.putExtra(PushLibraryKey.KEY_APPLICATION_PACKAGE, context.getPackageName());
        MobilePushLibrary.getInstance().registerForPushNoti(context, intent);
    }

    /**
     * Runs on the push service's worker thread, so the server call is made in place.
     */
    @Override
    public void onSuccessRegisterForPushNoti(Context context, String type, String deviceToken) {
        if (deviceToken == null || deviceToken.equals(PreferenceUtils.getPushNotiRegisteredDeviceToken(context))) {
            return;
        }
        String url = String.format(TOKEN_REGISTRATION_URL, type, Uri.encode(deviceToken), APITools.getDeviceUID(context));
        Object result = XmlDataHandler.parseWithUrl(url, XmlDataHandler.XML_DATA_HANDLER_TOKEN_REGISTRATION);
        if (result instanceof PushNotiInfo && ((PushNotiInfo) result).getMessage() != null
                && "200".equals(((PushNotiInfo) result).getMessage().getCode())) {
            PreferenceUtils.setPushNotiRegisteredDeviceToken(context, deviceToken);
        } else {
            DebugUtils.e(TAG, "token registration refused", type);
        }
    }

    @Override
    public void onErrorRegisterForPushNoti(Context context, String type, String errorString) {
        DebugUtils.e(TAG, "push registration failed", type, errorString);
    }

    @Override
    public void onRecivePushNotiMessage(Context context, String type, String pushMessage) {
        if (pushMessage == null) return;
        JSONObject message;
        try {
            message = new JSONObject(pushMessage);
        } catch (JSONException e) {
            DebugUtils.e(TAG, e, pushMessage);
            return;
        }

        // Sequence numbers only grow; a number already seen is a repeat delivery.
        int seq = message.optInt("msgSeq", -1);
        if (seq >= 0) {
            if (seq <= PreferenceUtils.getPushNotiLastSeqNum()) return;
            PreferenceUtils.setPushNotiLastSeqNum(seq);
        }

        String cmd = message.optString(PushDataContract.PROP_CMD, null);
        if (PushDataContract.PROP_CMD_CALDAV.equals(cmd)) {
            for (Account account : AccountInfo.getSyncableAccounts(context)) {
                SyncAdapter.requestManualSync(account);
            }
        }

        String text = message.optString("message", null);
        if (text != null && PushDataContract.isDisplayNotification(cmd, message.optInt("msgType", 0))) {
            Intent intent = CalendarActivity.newLaunchIntent(context, 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            MobilePushLibrary library = MobilePushLibrary.getInstance();
            Notification notification = library.getDefaultNotification(context, context.getApplicationInfo().icon, title, text,
                    intent, true, PendingIntent.FLAG_UPDATE_CURRENT, NOTIFICATION_ID, true);
            NotificationParams params = new NotificationParams();
            params.setWakeLockFlag(NotificationParams.WakeLockFlag.CPU_ONLY);
            library.showNotification(context, NOTIFICATION_ID, notification, params);
        }
    }
}
