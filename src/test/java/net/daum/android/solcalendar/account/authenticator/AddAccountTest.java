/*
 * Drives the account setup for a generic CalDAV server end to end, against a local CalDAVServer
 * and the calendar provider running under Robolectric. The first test goes from the settings'
 * add-account list into AuthenticatorActivity and submits a wrong password, then the right one. It
 * then checks the stored account, its sync flags, its synced calendar, and a task pushed up by the
 * tasks sync. The second test calls the authenticator service through its binder interface for
 * addAccount and getAuthToken, as AccountManager would. Login work answers asynchronously, so
 * steps that depend on it poll through waitFor, which keeps running the main looper.
 */
package net.daum.android.solcalendar.account.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.util.concurrent.Callable;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.settings.PreferenceAddAccountSelectorActivity;
import net.daum.android.solcalendar.sync.CalDAVServer;
import net.daum.android.solcalendar.task.TasksContract;
import net.daum.android.solcalendar.task.TasksSyncScheduler;
import net.daum.android.solcalendar.task.TasksSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    /**
     * A fresh server for each test, holding one calendar with id "work" and display name "Work";
     * setUp creates it and tearDown closes it.
     */
    private CalDAVServer server;

    @Before
    public void setUp() throws Exception {
        // The provider must be registered under the calendar authority before any activity or sync
        // reads or writes calendar content.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        server = new CalDAVServer();
        server.calendar("work", "Work");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void aWrongPasswordIsRefusedAndARightOneAddsTheAccountWithItsCalendars() throws Exception {
        PreferenceAddAccountSelectorActivity selector = Robolectric.setupActivity(PreferenceAddAccountSelectorActivity.class);
        ListView list = selector.getListView();
        int row = 0;
        // Finds the row whose preference key is "User Custom" rather than relying on a fixed
        // position in the list.
        while (!"User Custom".equals(((android.preference.Preference) list.getItemAtPosition(row)).getKey())) {
            row++;
        }
        Shadows.shadowOf(list).performItemClick(row);
        // The click starts the login screen for a result; its intent is used both to build
        // AuthenticatorActivity and to hand the result back to the selector.
        ShadowActivity.IntentForResult login = Shadows.shadowOf(selector).getNextStartedActivityForResult();
        final AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, login.intent).setup().get();
        assertEquals("Other CalDAV", ((TextView) auth.findViewById(R.id.title)).getText().toString());

        ((TextView) auth.findViewById(R.id.caldavroot_edit)).setText(CalDAVServer.URL);
        ((TextView) auth.findViewById(R.id.username_edit)).setText(CalDAVServer.USER);
        ((TextView) auth.findViewById(R.id.password_edit)).setText("wrong");
        auth.findViewById(R.id.ok_button).performClick();
        // With the wrong password, a dialog with a text view appears only after the login
        // attempt's answer has reached the main thread.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.dialog_text) != null;
            }
        });
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(auth.getString(R.string.account_auth_fail_login),
                ((TextView) alert.findViewById(R.id.dialog_text)).getText().toString());
        // A refused login must leave no account of the app's type behind.
        assertEquals(0, AccountManager.get(auth).getAccountsByType("net.daum.android.solcalendar").length);
        alert.findViewById(R.id.positive_button).performClick();

        ((TextView) auth.findViewById(R.id.password_edit)).setText(CalDAVServer.PASSWORD);
        auth.findViewById(R.id.ok_button).performClick();
        // With the right password, the activity finishes itself once the account is stored.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        ShadowActivity shadowAuth = Shadows.shadowOf(auth);
        assertEquals(Activity.RESULT_OK, shadowAuth.getResultCode());
        Account account = shadowAuth.getResultIntent().getParcelableExtra("account_parcelable");
        // Robolectric does not route results between activities, so the auth screen's result is
        // delivered to the selector by hand; the selector is expected to finish on it.
        Shadows.shadowOf(selector).receiveResult(login.intent, Activity.RESULT_OK, shadowAuth.getResultIntent());
        assertTrue(selector.isFinishing());

        AccountManager am = AccountManager.get(auth);
        assertEquals(CalDAVServer.PASSWORD, am.getPassword(account));
        // 1 means the account is marked syncable for the calendar authority.
        assertEquals(1, ContentResolver.getIsSyncable(account, "com.android.calendar"));
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.android.calendar"));
        // automatic sync is on: the system's sync manager runs the adapter for the new account
        CalDAVServer.sync(account);
        // The synced calendar is looked up by account name, which equals the server's user name.
        Cursor c = auth.getContentResolver().query(Calendars.CONTENT_URI, new String[] { Calendars.CALENDAR_DISPLAY_NAME },
                Calendars.ACCOUNT_NAME + "=?", new String[] { CalDAVServer.USER }, null);
        assertTrue(c.moveToFirst());
        assertEquals("Work", c.getString(0));
        c.close();

        // Its tasks sync with the server too: a task written on the task page goes up in the scheduler's sync.
        IntentFilter changes = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
        changes.addDataScheme("content");
        auth.getApplication().registerReceiver(new TasksSyncScheduler(), changes); // the manifest's filter, with its data
        final ComponentActivity page = Robolectric.buildActivity(ComponentActivity.class,
                ComponentActivity.createExclusiveIntent(auth, true)).setup().get();
        // The task page builds its views asynchronously, so the title field may not exist right
        // after setup.
        waitFor(() -> page.findViewById(R.id.task_title) != null);
        ((TextView) page.findViewById(R.id.task_title)).setText("Book the dentist");
        page.findViewById(R.id.actionbar_done).performClick();
        // Saving the task changes the tasks provider; idling delivers the resulting broadcast to
        // the scheduler registered above, which sets an alarm.
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) auth.getSystemService(Context.ALARM_SERVICE));
        // Firing the earliest scheduled alarm runs the scheduler's deferred work, which must then
        // have requested a sync of the tasks authority for the account.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowContentResolver.getStatus(account, TasksContract.AUTHORITY).syncRequests > 0);
        // The sync request is only recorded, so the tasks sync adapter is run explicitly;
        // afterwards the task is on the server as an iCalendar SUMMARY line.
        CalDAVServer.sync(TasksSyncService.class, TasksContract.AUTHORITY, account);
        assertTrue(server.events("work").contains("SUMMARY:Book the dentist"));
    }

    @Test
    public void theSystemsAddAccountAndTokenRequestsGoThroughTheAuthenticatorService() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER"); // the system's
        // onBind with the authenticator action returns the binder the system would get; in the
        // same process asInterface returns the local object, so each call below runs synchronously
        // on this thread.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                .buildService(AuthenticationService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator")));
        // The response callback writes into this one-slot array, and each call completes before
        // returning, so result[0] holds the latest answer.
        final Bundle[] result = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle b) {
                result[0] = b;
            }

            public void onRequestContinued() {
            }

            // Any error the authenticator reports fails the test at once.
            public void onError(int code, String message) {
                throw new AssertionError(message);
            }
        };
        // For a new account, the authenticator answers with an intent for its login screen rather
        // than with an account.
        authenticator.addAccount(response, "net.daum.android.solcalendar", null, null, new Bundle());
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(AuthenticatorActivity.ACTION_NEW_ACCOUNT, intent.getAction());

        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = CalDAVServer.addAccount(am);
        // With no stored token, asking for one returns the password screen instead of a token.
        authenticator.getAuthToken(response, account, "net.daum.android.solcalendar", new Bundle());
        intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.ACTION_NEW_PASSWORD, intent.getAction());
        // The password screen of an "Other CalDAV" account takes the right password.
        final AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        ((TextView) auth.findViewById(R.id.password_edit)).setText(CalDAVServer.PASSWORD);
        auth.findViewById(R.id.ok_button).performClick();
        waitFor(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(auth).getResultCode());
        // Once a token is stored, the same request returns it directly under KEY_AUTHTOKEN.
        am.setAuthToken(account, "net.daum.android.solcalendar", AuthenticatorActivity.STATUS_SUCCESS);
        authenticator.getAuthToken(response, account, "net.daum.android.solcalendar", new Bundle());
        assertEquals(AuthenticatorActivity.STATUS_SUCCESS, result[0].getString(AccountManager.KEY_AUTHTOKEN));
    }

    /** Runs the main looper until the login task's answer has arrived. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so this returns without idling when it
        // already holds; otherwise up to 300 rounds of idling plus a 50 ms sleep give background
        // work about 15 seconds before the final assert fails.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
