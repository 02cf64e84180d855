package net.daum.android.solcalendar.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * The sync services the first-run guide offers, per region, as the tags its icons carry (the
 * account set-up each tag starts: "Google" and "Exchange" through the system, "QQ" and "139邮箱" as
 * Exchange mail, the others through AuthenticatorActivity under that provider name), and the
 * Exchange set-up.
 */
public class SyncAccountHelper {
    public static final String[] DEFAULT_SYNC_TYPES = { "Google", "Daum", "Yahoo", "Exchange", "iCloud" };
    public static final String[] CHINA_SYNC_TYPES = { "Google", "QQ", "139\u90ae\u7bb1", "iCloud", "Exchange" };
    public static final String[] YAHOO_JP_SYNC_TYPES = { "Google", "Yahoo JAPAN", "iCloud", "Exchange", "Daum" };
    public static final String[] YAHOO_SYNC_TYPES = { "Google", "Yahoo", "iCloud", "Exchange", "Daum" };

    private static final String[] EXCHANGE_ACCOUNT_TYPES = { "com.google.android.exchange", "com.android.exchange" };

    /** The system's add-account screen for Exchange; its result comes back under the request code. */
    public static void startExchangeSetup(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, EXCHANGE_ACCOUNT_TYPES);
        activity.startActivityForResult(intent, requestCode);
    }

    /** A mail service whose calendars sync through Exchange (QQ, 139): the Exchange set-up. */
    public static void startMailSetup(Activity activity, String type, int requestCode) {
        Logger.debug("mail account set-up through Exchange: " + type);
        startExchangeSetup(activity, requestCode);
    }
}
