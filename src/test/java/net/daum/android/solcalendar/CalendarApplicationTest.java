/*
 * Checks what CalendarApplication sets up at start: a JavaCrashHandler as the default
 * uncaught-exception handler, two preference defaults, and a push registration. The registration
 * error is fed to GCMIntentService, which must leave no token stored; a registration intent
 * carrying a token must then be sent to an HTTPS HostServer on port 443 and stored once that
 * server's answer holds code 200.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.Map;

import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.push.gcm.GCMIntentService;
import net.daum.mf.push.impl.PushLibraryManager;
import net.daum.mf.report.impl.JavaCrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.HostServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarApplicationTest {

    @Test
    public void theAppStartsCrashReportsPushRegistrationAndPreferenceDefaults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CalendarApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof JavaCrashHandler);
        // The fallbacks passed here differ from the expected values, so a pass shows the app wrote
        // both defaults.
        assertTrue(PreferenceUtils.getSharedPreferences(app).getBoolean("preference_popup_notification", false));
        assertEquals("1", PreferenceUtils.getSharedPreferences(app).getString("preferences_first_day_of_week", null));

        // Registration goes to GCM, whose stand-in has no push cloud: it answers SERVICE_NOT_AVAILABLE.
        Intent[] answer = new Intent[1];
        TestCalendar.waitUntil(() -> (answer[0] = Shadows.shadowOf(app).getNextStartedService()) != null);
        assertEquals("SERVICE_NOT_AVAILABLE", answer[0].getStringExtra("error"));
        // The error answer is handed to the push service by hand, with start id 1.
        Robolectric.buildService(GCMIntentService.class, answer[0]).create().startCommand(0, 1);
        assertEquals("YOUR_GCM_SENDER_ID", PushLibraryManager.getInstance().getGCMSender(app));
        // After an error no device token is stored.
        assertNull(PreferenceUtils.getPushNotiRegisteredDeviceToken(app));

        // A token from the push cloud is sent to the app's push server and kept once it accepts it.
        HostServer push = HostServer.startHttps(443, request -> {
            Map<String, String> p = request.params();
            // ok needs the token path, type gcm, and non-empty token and deviceuid. The HTTP
            // status is always 200; only the code inside the XML tells acceptance (200) from
            // refusal (400).
            boolean ok = "/solcalendar/v1/token.xml".equals(request.path) && "gcm".equals(p.get("type"))
                    && !p.get("token").isEmpty() && !p.get("deviceuid").isEmpty();
            return new HostServer.Reply(200, "<result version=\"1\"><message><code>" + (ok ? 200 : 400)
                    + "</code><status>s</status><description>d</description></message></result>");
        });
        try {
            Intent registered = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-token-1");
            Robolectric.buildService(GCMIntentService.class, registered).create().startCommand(0, 2);
            // The token is stored only after the server's reply, so the test waits for it.
            TestCalendar.waitUntil(() -> "device-token-1".equals(PreferenceUtils.getPushNotiRegisteredDeviceToken(app)));
            // The request the server recorded carried the same token.
            assertEquals("device-token-1", push.next(1000).params().get("token"));
        } finally {
            // Stops the server even when a wait or assertion fails.
            push.stop();
        }
    }
}
