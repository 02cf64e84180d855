/*
 * Works the account settings screens against a CalDAV server, which setUp creates with one
 * calendar, for an account registered with the AccountManager. The test turns the account's sync
 * off, opens the sync range screen, picks a past range and the server-wins option, syncs, then
 * deletes the account and checks that its calendars go with it. click and position find a
 * preference row by key and click it, idling the main looper afterwards so posted work and dialogs
 * settle. calendars counts the calendar rows for the test user's name.
 */
package net.daum.android.solcalendar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract.Calendars;
import android.widget.ListView;

import com.android.providers.calendar.CalendarProvider;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.sync.CalDAVServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalDAVServer.SyncStatusShadow.class)
public class AccountSettingsTest {

    /**
     * The key of the app account's row, made of the account type and the user name.
     */
    private static final String ROW = AccountInfo.ACCOUNT_TYPE + "/" + CalDAVServer.USER;

    private CalDAVServer server;
    private AccountManager am;
    private Account account;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        server = new CalDAVServer();
        server.calendar("work", "Work");
        am = AccountManager.get(RuntimeEnvironment.getApplication());
        account = CalDAVServer.addAccount(am);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void theAccountScreenTurnsSyncOffSetsTheRangeAndRemovesTheAccountWithItsCalendars() throws Exception {
        // A device Google account of the same name, with its sync on, has a row of its own.
        Account google = new Account(CalDAVServer.USER, AccountInfo.GOOGLE_ACCOUNT_TYPE);
        Shadows.shadowOf(am).addAccount(google);
        // With sync on, the same-named Google account gets its own row next to ROW on the screen.
        ContentResolver.setIsSyncable(google, "com.android.calendar", 1);
        ContentResolver.setSyncAutomatically(google, "com.android.calendar", true);
        PreferenceAccountActivity screen = Robolectric.setupActivity(PreferenceAccountActivity.class);
        CheckBoxPreferenceForSyncAccount row = (CheckBoxPreferenceForSyncAccount) screen.findPreference(ROW);
        assertTrue(row.isChecked());
        // Clicking the checked row turns automatic sync off for the app account, and the row's
        // summary reports it.
        click(screen, ROW);
        assertFalse(ContentResolver.getSyncAutomatically(account, "com.android.calendar"));
        assertEquals(screen.getString(R.string.preference_account_summary_turnoff), row.getSummary());

        click(screen, "preference_sync_range");
        // The range row starts another activity. That activity is built from the captured intent,
        // as the screen would have started it.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        PreferenceSyncCalendarActivity range = Robolectric.buildActivity(PreferenceSyncCalendarActivity.class, next).setup().get();
        click(range, "preference_sync_range_past");
        Dialog picker = ShadowDialog.getLatestDialog();
        // Item 4 of the picker is stored in the account's user data as the string "4".
        Shadows.shadowOf((ListView) picker.findViewById(R.id.dialog_listview)).performItemClick(4);
        idle();
        assertEquals("4", am.getUserData(account, "USERDATA_SYNC_RANGE_PAST"));
        click(range, "preference_sync_serverwins");
        // User data holds strings, so the option is saved as "true".
        assertEquals("true", am.getUserData(account, "SYNC_SERVER_WINS"));

        // One sync brings in the server's single calendar.
        CalDAVServer.sync(account);
        assertEquals(1, calendars());
        ListView list = screen.getListView();
        // Clicking the CalDAV category's own view leaves the row unchecked.
        list.getAdapter().getView(position(screen, "preference_account_caldav_category"), null, list).performClick();
        assertFalse(row.isChecked());
        // The delete button sits inside the row, so it is clicked on the view the adapter builds.
        // The confirmation dialog then removes the account.
        list.getAdapter().getView(position(screen, ROW), null, list).findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        idle();
        // Removing the account also clears its preference row and its calendar rows.
        assertEquals(0, am.getAccountsByType("net.daum.android.solcalendar").length);
        assertNull(screen.findPreference(ROW));
        assertEquals(0, calendars());
    }

    private static void click(PreferenceActivity screen, String key) {
        // Clicks by list position, then idles so the work the click posts runs before the next
        // assertion.
        Shadows.shadowOf(screen.getListView()).performItemClick(position(screen, key));
        idle();
    }

    private static int position(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        // A linear scan by key; a missing key fails the test instead of returning a position.
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private int calendars() {
        // Counts rows by account name alone, with the test user's name as the argument.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Calendars.CONTENT_URI, null,
                Calendars.ACCOUNT_NAME + "=?", new String[] { CalDAVServer.USER }, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void idle() {
        // Runs everything already queued on the main looper without moving its clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
