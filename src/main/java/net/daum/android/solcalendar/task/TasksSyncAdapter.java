/*
 * onPerformSync maps the Android account to a task account row, connects through connect, then
 * runs upload before download, passing both the same resolver, controller and account-id selection
 * argument. upload turns dirty rows into VTODO bodies with toCalendar and PUTs them with put;
 * download compares the server's href and ETag listing with local rows and converts fetched VTODOs
 * back into column values with toValues. Dates cross between the two sides as UTC clock fields,
 * read and written through format.
 */
package net.daum.android.solcalendar.task;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.daum.android.solcalendar.caldav.CalDAVHttpClient;
import net.daum.android.solcalendar.caldav.CalDAVHttpClientController;
import net.daum.android.solcalendar.caldav.CalDAVQuery;
import net.daum.android.solcalendar.caldav.entities.CalDAVCalendar;
import net.daum.android.solcalendar.caldav.entities.CalDAVEvent;
import net.daum.android.solcalendar.caldav.resolvable.CalendarDataPropertyProxy;
import net.daum.android.solcalendar.sync.SyncContext;
import net.daum.android.solcalendar.task.TasksContract.Accounts;
import net.daum.android.solcalendar.task.TasksContract.Tasks;
import net.daum.android.solcalendar.util.Logger;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Completed;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Due;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.osaf.caldav4j.model.response.CalDAVResponse;

/**
 * Syncs the tasks of a task account as VTODO resources with the CalDAV server of its Android
 * account (the app's CalDAV type), in the account's first writable calendar, through the
 * client the event sync uses. Dirty rows go up, rows flagged deleted are deleted there and
 * purged, then the server's VTODOs come down and tasks gone from the server are removed. Every
 * write carries caller_is_syncadapter, so it schedules no further sync.
 */
public class TasksSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Milliseconds in a day; a due that is an exact multiple of it (midnight in UTC clock fields)
     * counts as all-day.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * The cursor code reads columns by position, so this order is fixed: 0 _id, 1 title, 2 notes,
     * 3 due, 4 completed, 5 deleted, 6 sync_id, 7 href, 8 etag, 9 dirty. Reordering it breaks
     * upload, download and toCalendar.
     */
    private static final String[] PROJECTION = { Tasks._ID, Tasks.TITLE, Tasks.NOTES, Tasks.DUE, Tasks.COMPLETED,
            Tasks.DELETED, Tasks.SYNC_ID, Tasks.HREF, Tasks.ETAG, Tasks.DIRTY };
    /**
     * All queries and writes here use this sync-adapter URI, so deletes purge rows instead of
     * flagging them and updates leave dirty as set.
     */
    private static final Uri TASKS = TasksContract.asSyncAdapter(Tasks.CONTENT_URI);

    public TasksSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        ContentResolver resolver = getContext().getContentResolver();
        // Looks up the task account by Android account name and type. With no match accountId
        // stays -1, and the sync ends without counting any error.
        Cursor c = resolver.query(Accounts.CONTENT_URI, new String[] { "_id" },
                Accounts.ACCOUNT_NAME + "=? AND " + Accounts.ACCOUNT_TYPE + "=?", new String[] { account.name, account.type }, null);
        long accountId = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (accountId < 0) {
            Logger.debug("no task account for " + account);
            return;
        }
        try {
            CalDAVHttpClientController control = connect(account);
            if (control == null) {
                // connect returns null both when the server refuses the account and when it has no
                // calendar; either case is counted as an auth failure.
                syncResult.stats.numAuthExceptions++;
                return;
            }
            // One selection argument shared by every account_id=? query of upload and download.
            String[] args = { Long.toString(accountId) };
            // Upload runs first, so rows sent up are clean with their new ETag before download
            // compares them. When the PUT returned no ETag, "" is stored, so the listing's ETag
            // differs and download fetches the task back.
            upload(resolver, control, args, syncResult);
            download(resolver, control, accountId, args, syncResult);
        } catch (Exception e) {
            // Any exception ends the rest of the sync, but rows already written by upload or
            // download keep their changes.
            Logger.logException(e);
            syncResult.stats.numIoExceptions++;
        }
    }

    /**
     * The controller pointed at the account's first writable calendar (else its first calendar),
     * or null when the server refuses the account or has no calendar.
     */
    private CalDAVHttpClientController connect(Account account) throws Exception {
        SyncContext ctx = SyncContext.createInstance(getContext(), account, null);
        if (ctx == null) {
            return null;
        }
        CalDAVHttpClientController control = new CalDAVHttpClientController(new CalDAVHttpClient(ctx.caldavProfile));
        // The current-user-principal request must answer 207 Multi-Status; any other status, or no
        // client, means no connection.
        if (control.getClient() == null || control.getCurrentUserPrincipal() != 207) {
            return null;
        }
        // Called before the calendar collections are listed; its return value is not used.
        control.getCalendarHomeSet();
        CalDAVCalendar tasks = null;
        for (CalDAVCalendar calendar : control.getCalendarCollections()) {
            // Takes the first calendar, then replaces it only while it is read-only and a writable
            // one comes. For example, with read-only A, writable B and writable C, A is taken,
            // then B, and C is skipped because B is already writable.
            if (tasks == null || !tasks.isWritable() && calendar.isWritable()) {
                tasks = calendar;
            }
        }
        if (tasks == null) {
            return null;
        }
        // upload reads this root back to build the href of a new task.
        control.setCalendarCollectionRoot(tasks.getHref());
        return control;
    }

    private void upload(ContentResolver resolver, CalDAVHttpClientController control, String[] args, SyncResult result)
            throws Exception {
        // Only dirty rows of this account are read, so a row flagged deleted is purged here only
        // when it is also dirty.
        Cursor c = resolver.query(TASKS, PROJECTION, Tasks.ACCOUNT_ID + "=? AND " + Tasks.DIRTY + "=1", args, null);
        try {
            while (c.moveToNext()) {
                Uri row = ContentUris.withAppendedId(TASKS, c.getLong(0));
                String href = c.getString(7);
                if (c.getInt(5) != 0) {
                    // deleted in the app: as for events, the row goes whether or not the server deletes it
                    if (href != null) {
                        // A row with no href was never on the server, so only the local row is
                        // removed.
                        control.deletePath(href);
                    }
                    resolver.delete(row, null, null);
                    result.stats.numDeletes++;
                    continue;
                }
                // A task already on the server keeps its UID; a new one gets a fresh UID, which
                // also names its resource.
                String uid = c.getString(6) != null ? c.getString(6) : CalDAVEvent.generateUID();
                if (href == null) {
                    String root = control.getCalendarCollectionRoot();
                    // For example, root "/cal/tasks" and UID u give "/cal/tasks/u.ics"; a trailing
                    // slash on the root is not doubled.
                    href = (root.endsWith("/") ? root : root + "/") + uid + ".ics";
                }
                // create is set only when the row has no sync_id, so a PUT for an existing task
                // overwrites while a new one cannot replace a resource already there.
                String etag = put(control, href, toCalendar(uid, c), c.getString(6) == null);
                if (etag == null) {
                    // A refused PUT leaves the row dirty, so the next sync tries it again.
                    result.stats.numSkippedEntries++;
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(Tasks.DIRTY, false);
                values.put(Tasks.SYNC_ID, uid);
                values.put(Tasks.HREF, href);
                values.put(Tasks.ETAG, etag);
                resolver.update(row, values, null, null);
                result.stats.numUpdates++;
            }
        } finally {
            c.close();
        }
    }

    /**
     * PUT of one task, only as a new resource when create is set; the new ETag ("" when the
     * server sends none), or null when the server refused it.
     */
    private static String put(CalDAVHttpClientController control, String href, Calendar calendar, boolean create)
            throws Exception {
        PutMethod put = new PutMethod(href);
        if (create) {
            // With If-None-Match: * the server must refuse the PUT when a resource already exists
            // at href, so a UID clash fails instead of overwriting.
            put.setRequestHeader("If-None-Match", "*");
        }
        put.setRequestEntity(new StringRequestEntity(calendar.toString(), "text/calendar", "UTF-8"));
        try {
            int code = control.getClient().executeMethod(control.getHostConfiguration(), put);
            // Every status outside 2xx, 412 included, reports a refusal as null.
            if (code < 200 || code >= 300) {
                Logger.error("PUT " + href + ": " + code);
                return null;
            }
            Header etag = put.getResponseHeader("ETag");
            return etag == null ? "" : etag.getValue();
        } finally {
            // Frees the connection for the shared client even when executeMethod throws.
            put.releaseConnection();
        }
    }

    private void download(ContentResolver resolver, CalDAVHttpClientController control, long accountId, String[] args,
            SyncResult result) throws Exception {
        // decoded href -> { _id, etag, dirty } of the tasks that are on the server
        Map<String, String[]> local = new HashMap<String, String[]>();
        // Only rows with an href can be on the server. Keys are decoded so "%40" and "@" forms of
        // one href match; values hold _id, ETag and dirty ("1" or "0") as strings.
        Cursor c = resolver.query(TASKS, PROJECTION, Tasks.ACCOUNT_ID + "=? AND " + Tasks.HREF + " IS NOT NULL", args, null);
        try {
            while (c.moveToNext()) {
                local.put(Uri.decode(c.getString(7)), new String[] { c.getString(0), c.getString(8), c.getString(9) });
            }
        } finally {
            c.close();
        }

        Set<String> onServer = new HashSet<String>();
        List<String> changed = new ArrayList<String>();
        // The first REPORT lists only hrefs and ETags of the calendar's VTODOs; bodies are fetched
        // later, just for the hrefs that need them.
        for (Enumeration<CalDAVResponse> e = control.report(control.getClient(), CalDAVQuery.todos()); e.hasMoreElements();) {
            CalDAVResponse response = e.nextElement();
            if (response.getHref() == null) {
                continue;
            }
            String[] row = local.get(Uri.decode(response.getHref()));
            onServer.add(Uri.decode(response.getHref()));
            // a task changed in the app keeps its copy until it is uploaded
            if (row == null || !"1".equals(row[2]) && !TextUtils.equals(response.getETag(), row[1])) {
                changed.add(response.getHref());
            }
        }
        for (Map.Entry<String, String[]> task : local.entrySet()) {
            // A clean row whose href the listing lacks is deleted locally; a dirty one survives so
            // its upload can put it back.
            if (!onServer.contains(task.getKey()) && !"1".equals(task.getValue()[2])) {
                // deleted on the server
                resolver.delete(ContentUris.withAppendedId(TASKS, Long.parseLong(task.getValue()[0])), null, null);
                result.stats.numDeletes++;
            }
        }
        // Nothing new or changed, so the multiget is skipped.
        if (changed.isEmpty()) {
            return;
        }
        for (Enumeration<CalDAVResponse> e = control.report(control.getClient(), CalDAVQuery.multiget(changed)); e.hasMoreElements();) {
            CalDAVResponse response = e.nextElement();
            // A response other than 200, or one whose calendar holds no VTODO or no UID, is
            // skipped and leaves the local row as it is.
            VToDo todo = response.getStatusCode() != 200 ? null
                    : (VToDo) new CalendarDataPropertyProxy(response.getCalendarDataProperty()).getCalendar().getComponent(Component.VTODO);
            if (todo == null || todo.getUid() == null) {
                continue;
            }
            ContentValues values = toValues(todo);
            values.put(Tasks.ACCOUNT_ID, accountId);
            // The href is stored as the server sent it; only the map lookups use the decoded form.
            values.put(Tasks.HREF, response.getHref());
            values.put(Tasks.ETAG, response.getETag());
            String[] row = local.get(Uri.decode(response.getHref()));
            if (row == null) {
                resolver.insert(TASKS, values);
                result.stats.numInserts++;
            } else {
                // with its _id, the provider rebuilds the task's reminders
                values.put(Tasks._ID, Long.parseLong(row[0]));
                resolver.update(ContentUris.withAppendedId(TASKS, Long.parseLong(row[0])), values, null, null);
                result.stats.numUpdates++;
            }
        }
    }

    private static Calendar toCalendar(String uid, Cursor c) throws Exception {
        VToDo todo = new VToDo(); // with its DTSTAMP
        PropertyList properties = todo.getProperties();
        properties.add(new Uid(uid));
        // A row with a null title is sent as an empty SUMMARY.
        properties.add(new Summary(c.getString(1) != null ? c.getString(1) : ""));
        if (c.getString(2) != null) {
            properties.add(new Description(c.getString(2)));
        }
        long due = c.getLong(3);
        if (due != Long.MAX_VALUE) {
            // the due's UTC clock fields, written as a floating date or date-time
            ParameterList params = new ParameterList();
            // For example, due = 3 * DAY is written as an eight-digit VALUE=DATE, while 3 * DAY +
            // 9 hours is written as a date-time ending T090000 with no Z, so it stays floating.
            if (due % DAY == 0) {
                params.add(Value.DATE);
            }
            properties.add(new Due(params, format(due % DAY == 0 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss").format(due)));
        }
        long completed = c.getLong(4);
        if (completed != Long.MAX_VALUE) {
            // The completion time is a true instant, so it is written in UTC, and STATUS:COMPLETED
            // is added alongside it.
            DateTime time = new DateTime(completed);
            time.setUtc(true);
            properties.add(new Completed(time));
            properties.add(Status.VTODO_COMPLETED);
        }
        Calendar calendar = new Calendar();
        calendar.getProperties().add(new ProdId("-//Example Planner Android//iCal4j 1.0//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);
        calendar.getComponents().add(todo);
        return calendar;
    }

    private static ContentValues toValues(VToDo todo) throws Exception {
        ContentValues values = new ContentValues();
        values.put(Tasks.SYNC_ID, todo.getUid().getValue());
        // A missing SUMMARY becomes an empty title, and a missing DESCRIPTION a null note.
        values.put(Tasks.TITLE, todo.getSummary() != null ? todo.getSummary().getValue() : "");
        values.put(Tasks.NOTES, todo.getDescription() != null ? todo.getDescription().getValue() : (String) null);
        values.put(Tasks.DIRTY, false);
        values.put(Tasks.DELETED, false);
        Due due = todo.getDue();
        long dueMillis = Long.MAX_VALUE;
        if (due != null && due.getDate() instanceof DateTime && (due.isUtc() || due.getTimeZone() != null)) {
            // a fixed instant: its clock fields in the phone's zone
            long time = due.getDate().getTime();
            // The instant is moved to the phone zone's clock fields. For example, 09:00 UTC with
            // the phone at UTC+9 is stored as 18:00.
            dueMillis = time + TimeZone.getDefault().getOffset(time);
        } else if (due != null) {
            String value = due.getValue();
            // A date or floating value is read as UTC clock fields. An eight-character value is a
            // date, so it parses to a multiple of DAY and toCalendar writes it back as a date.
            dueMillis = format(value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss").parse(value).getTime();
        }
        values.put(Tasks.DUE, dueMillis);
        long completed = Long.MAX_VALUE;
        if (todo.getDateCompleted() != null) {
            completed = todo.getDateCompleted().getDate().getTime();
        } else if (Status.VTODO_COMPLETED.equals(todo.getStatus())) {
            // STATUS:COMPLETED without a COMPLETED time is taken as done now.
            completed = System.currentTimeMillis();
        }
        values.put(Tasks.COMPLETED, completed);
        return values;
    }

    private static SimpleDateFormat format(String pattern) {
        // Locale.US keeps ASCII digits and the UTC zone keeps clock fields unshifted. A new
        // instance each call, because SimpleDateFormat keeps state.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
