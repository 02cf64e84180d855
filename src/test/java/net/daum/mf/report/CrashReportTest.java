/*
 * Tests the crash report library against an HTTP HostServer on port 80 that answers every request
 * with the status held in answer. setUp initialises the library as the app does. An exception left
 * uncaught on a thread then leaves a crash file in the app's files directory.
 * sendPendingCrashReport posts it to /put/ plus the app id. The file is removed once the server
 * takes it with 200 and kept after a 500, to be sent on the next call.
 */
package net.daum.mf.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.Map;

import net.daum.mf.report.impl.ReportHandlerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.HostServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportTest {

    private HostServer reportServer;
    /**
     * Read by the server's handler on each request, so a change from the test applies to the next
     * answer.
     */
    private volatile int answer = 200;
    private File crashFile;

    @Before
    public void setUp() throws Exception {
        reportServer = HostServer.start(80, request -> new HostServer.Reply(answer, ""));
        Application app = RuntimeEnvironment.getApplication();
        crashFile = new File(app.getFilesDir(), ReportHandlerManager.CRASH_INFO_FILE_NAME);
        // As CalendarApplication initialises it.
        MobileReportLibrary library = MobileReportLibrary.getInstance();
        ReportParams reportParams = new ReportParams();
        // Only Java crashes are handled here; native crash reporting stays off.
        reportParams.setUseJNICrashReport(false);
        library.initializeLibrary(app, "YOUR_REPORT_APP_ID", reportParams);
        library.setDebugEnabled(false);
    }

    @After
    public void tearDown() {
        reportServer.stop();
    }

    private void crashOnAThread(String message) throws InterruptedException {
        // The exception leaves the thread uncaught, and join returns only after the thread's
        // uncaught handling has run, so the crash file can be checked right after.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    /** Waits until the report sender threads have handled their answers. */
    private static void awaitSenders() throws InterruptedException {
        // Joins every thread named CrashReportSender, at most five seconds each, so a send's
        // outcome is settled before the test checks the file or changes answer.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("CrashReportSender".equals(thread.getName())) {
                thread.join(5000);
            }
        }
    }

    @Test
    public void anUncaughtExceptionIsKeptAndSentAtTheNextStartUntilTheServerTakesIt() throws Exception {
        crashOnAThread("boom in the calendar");
        assertTrue("crash not kept", crashFile.exists());

        MobileReportLibrary.getInstance().sendPendingCrashReport();
        // Waits up to five seconds for a request and gives null if none came.
        HostServer.Request post = reportServer.next(5000);
        assertNotNull("no report sent", post);
        assertEquals("POST", post.method);
        assertEquals("/put/YOUR_REPORT_APP_ID", post.path);
        Map<String, String> fields = post.params();
        assertTrue(fields.get("ma_stack_trace"), fields.get("ma_stack_trace").contains("boom in the calendar"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), fields.get("ma_package_name"));
        assertEquals("no", fields.get("ma_debug_enabled"));
        assertFalse("service name is the URL, not a field", fields.containsKey("service"));
        assertTrue(post.header("User-Agent").startsWith("MobileReportLibrary (Linux; U; Android"));
        assertFalse("sent report still pending", crashFile.exists());
        awaitSenders(); // the server answers the first report before the answer changes

        // A refused report is kept and sent again at the next start. (One test: the library is
        // initialised once per process, as in the app.)
        answer = 500;
        crashOnAThread("refused crash");
        MobileReportLibrary.getInstance().sendPendingCrashReport();
        // The refused send must reach the server before the file is checked.
        assertNotNull(reportServer.next(5000));
        awaitSenders();
        assertTrue("refused report was dropped", crashFile.exists());

        // With 200 again, the kept report goes out; earlier or repeated requests are skipped until
        // one carries the refused crash's trace.
        answer = 200;
        MobileReportLibrary.getInstance().sendPendingCrashReport();
        // (The JDK's HTTP client may send a request twice when the server ends the exchange early.)
        HostServer.Request retry;
        do {
            retry = reportServer.next(5000);
        } while (retry != null && !retry.params().get("ma_stack_trace").contains("refused crash"));
        assertNotNull("no retry", retry);
    }
}
