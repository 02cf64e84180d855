/*
 * Checks that an install-referrer broadcast from the store puts the utm source, medium and
 * campaign into preferences and leads to a campaign hit on the Tiara click host. A HostServer on
 * port 80 answers 200 to each request and queues the outgoing hits for the test to read. tearDown
 * shuts Tiara down and stops the server, so the next test starts with neither running.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.HostServer;

/**
 * Runs with the plain Application class instead of the app's own application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallReferrerTest {

    private HostServer collector;

    @Before
    public void setUp() throws Exception {
        collector = HostServer.start(80, request -> new HostServer.Reply(200, ""));
    }

    @After
    public void tearDown() {
        TiaraManager.getInstance().uninitializeTiara(RuntimeEnvironment.getApplication());
        collector.stop();
    }

    @Test
    public void theStoresReferrerIsKeptAndReachesTheCollector() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The referrer is a query string: its utm_ parts are expected in preferences, and its te2
        // and te3 values must reach the collector unchanged.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
                "utm_source=newsletter&utm_medium=email&utm_campaign=spring&te2=spring&te3=newsletter"));
        ShadowLooper.idleMainLooper();

        assertEquals("newsletter", PreferenceUtils.getStringSharedPreference(app, "retention_referrer_source", null));
        assertEquals("email", PreferenceUtils.getStringSharedPreference(app, "retention_referrer_medium", null));
        assertEquals("spring", PreferenceUtils.getStringSharedPreference(app, "retention_referrer_campaign", null));

        // next waits up to five seconds per request; requests to other hosts are skipped until the
        // click host is seen or a wait yields null.
        HostServer.Request hit = collector.next(5000);
        while (hit != null && !"click.tiara.daum.net".equals(hit.host)) {
            hit = collector.next(5000); // the install log that the first start of Tiara sends
        }
        assertNotNull("no campaign hit", hit);
        Map<String, String> params = hit.params();
        assertEquals("campaign", params.get("te1"));
        assertEquals("spring", params.get("te2"));
        assertEquals("newsletter", params.get("te3"));
    }
}
