/*
 * Handles the install-referrer broadcast. It stores the utm parameters in preferences, then passes
 * the same intent to three other receivers, each in its own try block, so a failure in one neither
 * stops the others nor escapes onReceive.
 */
package net.daum.android.solcalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import mobi.vserv.android.trackingengine.VservInstallReceiver;

import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;
import net.daum.mf.tiara.TiaraReferrerBroadcastReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        saveReferrerParams(context, intent);

        try {
            new TiaraReferrerBroadcastReceiver().onReceive(context, intent);
        } catch (Throwable t) {
            Logger.error(t);
        }

        try {
            new VservInstallReceiver().onReceive(context, intent);
        } catch (Throwable t) {
            Logger.error(t);
        }

        try {
            new CampaignTrackingReceiver().onReceive(context, intent);
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    private void saveReferrerParams(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        // Referrers shorter than two characters once trimmed are ignored.
        if (TextUtils.isEmpty(referrer) || TextUtils.getTrimmedLength(referrer) < 2) {
            return;
        }
        try {
            // The leading "?" makes the referrer, which is a query string, parse as the query of a
            // relative URI. Example: "utm_source=a&utm_medium=b" gives source "a", medium "b" and
            // a null campaign; only the two non-empty values are written, so any earlier campaign
            // value stays stored.
            Uri referrerUri = Uri.parse("?" + referrer);
            String source = referrerUri.getQueryParameter("utm_source");
            String medium = referrerUri.getQueryParameter("utm_medium");
            String campaign = referrerUri.getQueryParameter("utm_campaign");

            if (!TextUtils.isEmpty(source)) {
                AppWidgetPrefs.putString(context, "retention_referrer_source", source);
            }
            if (!TextUtils.isEmpty(medium)) {
                AppWidgetPrefs.putString(context, "retention_referrer_medium", medium);
            }
            if (!TextUtils.isEmpty(campaign)) {
                AppWidgetPrefs.putString(context, "retention_referrer_campaign", campaign);
            }
        } catch (Throwable t) {
            Logger.error(t);
        }
    }
}
