/*
 * Tests the app-info exchange: serve starts an HTTPS HostServer on port 443 that answers the
 * version query with the retcode, latest version and critical flag each test chooses, and
 * startCalendar launches the calendar past the walk-through and waits until it has asked. The
 * tests then read the about screen, the critical-update dialog, or their absence. The After hook
 * stops the server between tests, and next idles the main looper before taking the application's
 * next started activity, so intents posted from click handlers are seen.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import net.daum.android.solcalendar.common.ObserverManager;
import net.daum.android.solcalendar.file.IcsFileTest;
import net.daum.android.solcalendar.settings.SettingPreferenceActivity;
import net.daum.android.solcalendar.util.GuideHelper;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.HostServer;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    /**
     * Null until serve starts a server; stop checks that.
     */
    private HostServer api;

    /** The app-info API: answers for the android store with the versions the test hands it. */
    private void serve(String retcode, String latest, boolean critical) throws Exception {
        // Only the info path with os android and a non-empty deviceuid gets the JSON answer;
        // anything else is a 404. A missing deviceuid counts as empty through getOrDefault.
        api = HostServer.startHttps(443, request -> {
            Map<String, String> params = request.params();
            if (!request.path.equals("/solcalendar/v1/info.json") || !"android".equals(params.get("os"))
                    || params.getOrDefault("deviceuid", "").isEmpty()) {
                return new HostServer.Reply(404, "");
            }
            try {
                // availableMarkets echoes the store parameter the app sent, so whatever store the
                // app names is listed as available. criticalUpdate goes out as the string true or
                // false, not a JSON boolean, and the version code is always 2.
                JSONObject version = new JSONObject().put("availableMarkets", params.get("store"))
                        .put("criticalUpdate", String.valueOf(critical)).put("latestVersionCode", "2")
                        .put("latestVersionString", latest)
                        .put("updateUrl", "market://details?id=net.daum.android.solcalendar")
                        .put("updateWebUrl", "http://download.example/calendar-" + latest + ".apk");
                // Both weather switches are off in every answer.
                JSONObject data = new JSONObject().put("versionInfo", version)
                        .put("weatherApi", new JSONObject().put("korea", "off").put("global", "off"));
                // The retcode comes from the test: 200 in the first two tests, 500 in the refused
                // one.
                return new HostServer.Reply(200, new JSONObject().put("retcode", retcode).put("retmsg", "ok").put("data", data).toString());
            } catch (org.json.JSONException e) {
                // JSONException is checked and the handler lambda cannot throw it, so it is
                // wrapped.
                throw new RuntimeException(e);
            }
        });
    }

    @After
    public void stop() {
        if (api != null) api.stop();
    }

    /** Starts the calendar (past the first-run guide), which asks the app-info API, and waits for the answer. */
    private Activity startCalendar() throws Exception {
        StartCalendar.forget(GuideHelper.class); // an earlier test's singleton writes to that test's preferences
        GuideHelper.getInstance(RuntimeEnvironment.getApplication()).confirmGuide(GuideHelper.GuideType.WALK_THROUGH);
        ObserverManager.getInstance().deleteObservers(); // screens of earlier tests in this JVM were never destroyed
        Activity calendar = StartCalendar.launch().get();
        // A stored request time above 0 shows the app has made its app-info call; until then it is
        // 0 or less.
        IcsFileTest.await(() -> PreferenceUtils.getLastRequestedAppInfoTime(calendar) > 0);
        return calendar;
    }

    @Test
    public void aboutShowsTheVersionsAndTheUpdateAndLinksOpenTheirPages() throws Exception {
        serve("200", "2.0.0", false);
        Activity calendar = startCalendar();
        // A non-critical newer version opens no dialog at start.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // About is reached through the settings preference, so the intent that preference starts
        // is the one the about screen gets.
        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        settings.findPreference("preferences_app_info").performClick(settings.getPreferenceScreen());
        Intent open = Shadows.shadowOf(settings).getNextStartedActivity();
        AppInfoActivity about = Robolectric.buildActivity(AppInfoActivity.class, open).setup().get();
        // 1.0 is the app's own version in these tests.
        assertEquals("1.0", text(about, R.id.current_version));
        assertEquals("2.0.0", text(about, R.id.latest_version));
        Button update = (Button) about.findViewById(R.id.update_button);
        // A latest version other than the current one enables the button, whose label names that
        // version.
        assertTrue(update.isEnabled());
        assertEquals(about.getString(R.string.update_to_the_latest, "2.0.0"), update.getText().toString());

        update.performClick();
        // The button opens the web download address of the answer, not its market address.
        assertEquals("http://download.example/calendar-2.0.0.apk", next().getDataString());
        about.findViewById(R.id.go_to_homepage).performClick();
        assertEquals("http://home.example/?lang=en", next().getDataString());
        about.findViewById(R.id.contact_us).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the mail
        // address is read from the inner one.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:contact@mail.example", mail.getDataString());
        about.findViewById(R.id.solmail).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=net.daum.android.solmail", next().getDataString());
    }

    @Test
    public void aCriticalUpdateAsksToDownloadAndClosesTheCalendar() throws Exception {
        serve("200", "3.1.0", true);
        Activity calendar = startCalendar();
        // A critical update shows a dialog as soon as the answer arrives.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(calendar.getString(R.string.download_dialog_message),
                ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals("http://download.example/calendar-3.1.0.apk", next().getDataString());
        // Accepting it both opens the download and finishes the calendar.
        assertTrue(calendar.isFinishing());
    }

    @Test
    public void aRefusedAnswerLeavesTheCurrentVersionAsTheLatest() throws Exception {
        // A non-200 retcode with a critical, newer version: the data must be ignored, so no dialog
        // follows.
        serve("500", "9.9.9", true);
        startCalendar();
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Built without an intent, straight from the stored state.
        AppInfoActivity about = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        // With the answer refused, the latest version shown is the current 1.0, so there is
        // nothing to update and the share area stays hidden.
        assertEquals("1.0", text(about, R.id.latest_version));
        assertFalse(about.findViewById(R.id.update_button).isEnabled());
        assertFalse(about.findViewById(R.id.share_container_layout).isShown());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling the looper first lets posted click work start its activity before the queue is read.
     */
    private static Intent next() {
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
