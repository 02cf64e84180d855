/*
 * Checks the tasks provider's write rules for an ordinary client and for a sync adapter. A
 * client's delete only sets DELETED, which hides the row from plain queries while the sync-adapter
 * URI still shows it. Every client write leaves DIRTY set and sends ACTION_PROVIDER_CHANGED.
 * Writes through TasksContract.asSyncAdapter stay clean, delete the row outright and send no
 * broadcast. setUp collects each such broadcast in changes, and rows prints a query as "title
 * value" strings.
 */
package net.daum.android.solcalendar.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.task.TasksContract.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TasksStoreTest {
    private static final long DAY = 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Filled by the receiver on the main looper, so a test idles the looper before counting.
     */
    private final List<Intent> changes = new ArrayList<Intent>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
        // Without a data scheme the filter would miss the broadcasts, since they carry a content
        // URI as data.
        filter.addDataScheme("content");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, filter);
    }

    /**
     * Takes the target URI so the same helper writes either as a client or, given an asSyncAdapter
     * URI, as the sync adapter.
     */
    static Uri insertTask(Uri uri, String title, long due) {
        ContentValues values = new ContentValues();
        values.put(Tasks.TITLE, title);
        values.put(Tasks.DUE, due);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    @Test
    public void aClientStoresTasksAndItsDeleteOnlyFlagsTheRow() {
        // 20000 × 86,400,000 ms gives the 1728000000000 seen in the rows below; the next task is
        // one day later.
        Uri report = insertTask(Tasks.CONTENT_URI, "Write the report", 20000 * DAY);
        Uri plants = insertTask(Tasks.CONTENT_URI, "Water the plants", 20001 * DAY);
        ContentValues edit = new ContentValues();
        edit.put(Tasks.TITLE, "Water the balcony plants");
        assertEquals(1, resolver.update(plants, edit, null, null));
        assertEquals("[Write the report 1728000000000, Water the balcony plants 1728086400000]", rows(Tasks.CONTENT_URI, null));

        // The delete still reports one row even though the row is only flagged.
        assertEquals(1, resolver.delete(report, null, null));
        assertEquals("[Water the balcony plants 1728086400000]", rows(Tasks.CONTENT_URI, null));
        // The flagged task is gone from TaskAlertDao, while the other task there already carries
        // its new title.
        assertNull(TaskAlertDao.findItem(ContentUris.parseId(report)));
        assertEquals("Water the balcony plants", TaskAlertDao.findItem(ContentUris.parseId(plants)).getTitle());
        // the sync adapter still sees the flagged row, to delete it on the server; every local write left it dirty
        assertEquals("[Write the report 1:1, Water the balcony plants 1:0]",
                rows(TasksContract.asSyncAdapter(Tasks.CONTENT_URI), Tasks.DIRTY + "||':'||" + Tasks.DELETED));
        ShadowLooper.idleMainLooper();
        // Four broadcasts, one for each of the four client writes above.
        assertEquals(4, changes.size());
        // The broadcast names the provider's authority URI, not the URI of the changed row.
        assertEquals(TasksContract.AUTHORITY_URI, changes.get(0).getData());
    }

    @Test
    public void theSyncAdaptersWritesStayCleanDeleteForGoodAndAnnounceNoChange() {
        Uri tasks = TasksContract.asSyncAdapter(Tasks.CONTENT_URI);
        Uri report = insertTask(tasks, "Write the report", 20000 * DAY);
        ContentValues edit = new ContentValues();
        edit.put(Tasks.TITLE, "Report");
        resolver.update(ContentUris.withAppendedId(tasks, ContentUris.parseId(report)), edit, null, null);
        // "0:0" means the sync adapter's insert and update left the row neither dirty nor deleted.
        assertEquals("[Report 0:0]", rows(tasks, Tasks.DIRTY + "||':'||" + Tasks.DELETED));
        resolver.delete(ContentUris.withAppendedId(tasks, ContentUris.parseId(report)), null, null);
        // Even the sync-adapter view, which shows flagged rows, is empty, so the row was removed
        // for good.
        assertEquals("[]", rows(tasks, null));
        ShadowLooper.idleMainLooper();
        assertEquals(0, changes.size());
    }

    /** Title and due (or the given column) of each row the URI shows. */
    private String rows(Uri uri, String column) {
        List<String> rows = new ArrayList<String>();
        // column is an SQL expression, such as DIRTY||':'||DELETED, which gives "1:0". With null,
        // DUE is used; numeric columns come back as decimal text through getString.
        Cursor c = resolver.query(uri, new String[] { Tasks.TITLE, column != null ? column : Tasks.DUE }, null, null, null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return rows.toString();
    }
}
