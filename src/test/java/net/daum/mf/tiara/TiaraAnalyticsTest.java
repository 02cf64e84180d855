/*
 * Checks under Robolectric that Tiara's tracking calls become HTTP requests at a collector started
 * on port 80. After initializeTiara the first request must be the install log, and a
 * TrackedActivity's page view and click must then follow in that order. A page view with unique id
 * -1 must produce no request within a second. Each test gets a fresh collector in setUp, and
 * tearDown uninitializes the TiaraManager singleton and stops the collector, so neither carries
 * over between tests.
 */
package net.daum.mf.tiara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Map;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.HostServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TiaraAnalyticsTest {

    /** A screen that tracks the way the app's Tiara screens do. */
    public static class TrackedActivity extends TiaraBaseActivity {
        /**
         * Sends a page view and then a click for the same screen, both tagged with
         * getPageUniqueId(), so the test can match the logged puid to this activity; the test
         * reads the page view first and the click second.
         */
        void trackPageAndClick() {
            TiaraManager.getInstance().trackEvent(TiaraEventTrackParamsBuilder.createPageParamBuilder(
                    "SolCalendar", "setting", "about", getPageUniqueId(), null));
            TiaraManager.getInstance().trackEvent(TiaraEventTrackParamsBuilder.createBuilder(
                    "SolCalendar", "setting", "about", "recommend_apps", getPageUniqueId(), null, 0, 0));
        }
    }

    /**
     * The tests treat next(ms) as giving the next request received, or null when none arrives
     * within that many milliseconds.
     */
    private HostServer collector;

    @Before
    public void setUp() throws Exception {
        // The collector answers every log with a cookie named after the request's path.
        collector = HostServer.start(80, request -> new HostServer.Reply(200, "")
                .header("Set-Cookie", "seen=" + request.path.replace('/', '_') + "; Domain=.tracker.example"));
    }

    @After
    public void tearDown() {
        // The manager is reached through getInstance(), so without this the next test would start
        // with it already initialized.
        TiaraManager.getInstance().uninitializeTiara(RuntimeEnvironment.getApplication());
        collector.stop();
    }

    @Test
    public void pageViewAndClickReachTheCollector() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TiaraManager.getInstance().initializeTiara(app, true);
        HostServer.Request first = collector.next(5000);
        assertNotNull("no install log", first);
        assertEquals("track.tracker.example", first.host);
        assertEquals("DOWNLOAD", first.params().get("param3"));
        assertEquals("SolCalendar|1.0", first.params().get("param4"));

        // setup() drives the activity through create, start and resume before anything is tracked,
        // as a screen that is really shown would be.
        TrackedActivity activity = Robolectric.buildActivity(TrackedActivity.class).setup().get();
        activity.trackPageAndClick();

        HostServer.Request page = collector.next(5000);
        assertNotNull("no page view", page);
        assertEquals("track.tiara.daum.net", page.host);
        Map<String, String> pageParams = page.params();
        assertEquals(String.valueOf(activity.getPageUniqueId()), pageParams.get("puid"));
        // The url is only checked to contain the third path piece, about, not its full form.
        assertTrue(pageParams.get("url"), pageParams.get("url").contains("about"));

        HostServer.Request click = collector.next(5000);
        assertNotNull("no click", click);
        assertEquals("click.tiara.daum.net", click.host);
        // dpath carries the fourth argument given to createBuilder.
        assertEquals("recommend_apps", click.params().get("dpath"));
        // The cookie the collector set on the page view comes back with the click.
        assertEquals("seen=_queen_footsteps", click.header("Cookie"));
    }

    @Test
    public void aPageWithoutItsUniqueIdSendsNothing() throws Exception {
        // The test expects no request at all, so this initialization must not send one either, and
        // a page unique id of -1 must stop the page view.
        TiaraManager.getInstance().initializeEventTrack(RuntimeEnvironment.getApplication(), "SolCalendar");
        TiaraManager.getInstance().trackEvent(TiaraEventTrackParamsBuilder.createPageParamBuilder(
                "SolCalendar", "main", "month", -1, null));
        // Runs the main looper's pending tasks, so any send that trackEvent posts there happens
        // before the collector is polled.
        ShadowLooper.idleMainLooper();
        assertEquals(null, collector.next(1000));
    }
}
