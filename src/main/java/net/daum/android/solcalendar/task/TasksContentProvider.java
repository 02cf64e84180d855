/*
 * Serves the task accounts, lists, subitems and alerts tables through an ORMLite-backed content
 * provider, and adds sync bookkeeping and reminder alarms for task list rows (pattern codes 3 and
 * 4). For those rows, a call without caller_is_syncadapter=true is handled softly: queries hide
 * rows whose deleted flag is set, inserts and updates set dirty, and deletes become updates that
 * set dirty and deleted. After a successful write to those rows, the provider rebuilds the task's
 * alert rows and AlarmManager alarms from the notes text. It then tells TasksNotifier whether the
 * sync adapter made the change.
 */
package net.daum.android.solcalendar.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Pair;

import com.minerix.ormlite.android.OrmLiteSimpleContentProvider;
import com.minerix.ormlite.android.framework.DeleteParameters;
import com.minerix.ormlite.android.framework.InsertParameters;
import com.minerix.ormlite.android.framework.MatcherPattern;
import com.minerix.ormlite.android.framework.Parameter;
import com.minerix.ormlite.android.framework.QueryParameters;
import com.minerix.ormlite.android.framework.UpdateParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import net.daum.android.solcalendar.model.NoteReminderParser;
import net.daum.android.solcalendar.model.ReminderOffset;
import net.daum.android.solcalendar.util.Logger;

public class TasksContentProvider extends OrmLiteSimpleContentProvider<TasksDatabaseHelper> {
	private final AtomicInteger pendingCount = null;

    /**
     * Created in onCreate and used after each successful task list write.
     */
    private TasksNotifier notifier;
    private TasksDatabaseHelper helper;
	
	/**
	 * getHelper builds the helper itself through createHelper, so no helper class token is
	 * supplied; this throws if called.
	 */
	@Override
	protected Class<TasksDatabaseHelper> getHelperClass() {
		throw new UnsupportedOperationException();
	}

    @Override
    protected synchronized TasksDatabaseHelper getHelper() {
        // Synchronized so that concurrent first calls create only one helper; once built, it is
        // reused for the provider's lifetime.
        return helper != null ? helper : (helper = createHelper());
    }

    protected TasksDatabaseHelper createHelper() {
        return new TasksDatabaseHelper(getContext());
    }

    /**
     * Releasing is not supported; the cached helper stays open.
     */
    @Override
	protected void releaseHelper() {
        throw new UnsupportedOperationException();
	}

    @Override
	public boolean onCreate() {
        notifier = new TasksNotifier(getContext());
	    // Codes 1-8 pair each model with a directory pattern "" and an item pattern "#" for a
	    // numeric row id; isSecondaryType keys on 3 and 4, the TaskList pair.
	    setMatcherController(new com.minerix.ormlite.android.framework.MatcherController()
		    .add(TaskAlert.class, com.minerix.ormlite.android.framework.SubType.DIRECTORY, "", 7)
		    .add(TaskAlert.class, com.minerix.ormlite.android.framework.SubType.ITEM, "#", 8)
            .add(TaskAccount.class, com.minerix.ormlite.android.framework.SubType.DIRECTORY, "", 1)
            .add(TaskAccount.class, com.minerix.ormlite.android.framework.SubType.ITEM, "#", 2)
            .add(TaskList.class, com.minerix.ormlite.android.framework.SubType.DIRECTORY, "", 3)
            .add(TaskList.class, com.minerix.ormlite.android.framework.SubType.ITEM, "#", 4)
            .add(TaskSubitem.class, com.minerix.ormlite.android.framework.SubType.DIRECTORY, "", 5)
            .add(TaskSubitem.class, com.minerix.ormlite.android.framework.SubType.ITEM, "#", 6)
	    );
        Logger.info("Tasks provider is ready.");
	    return true;
	}

    @Override
    public Cursor onQuery(TasksDatabaseHelper helper, SQLiteDatabase database,
                            MatcherPattern requestArgs, QueryParameters queryArgs) {
        final boolean secondaryType = isSecondaryType(requestArgs.getPatternCode());
        final boolean syncAdapterCall = isSyncAdapterCall(queryArgs.getUri());

        // Only non-sync reads of task lists are filtered, so sync adapter queries still see
        // soft-deleted rows.
        if (secondaryType && !syncAdapterCall) {
            final String selection = buildSelection(queryArgs.getSelection());
            // The query parameters are rebuilt because only the selection changes; the URI,
            // projection, selection args and sort order pass through.
            queryArgs = new Parameter(
                queryArgs.getUri(),
                queryArgs.getProjection(),
                selection,
                queryArgs.getSelectionArgs(),
                queryArgs.getSortOrder());
        }

        final Cursor c = super.onQuery(helper, database, requestArgs, queryArgs);
        return c;
    }

    @Override
    public Uri onInsert(TasksDatabaseHelper helper, SQLiteDatabase database,
                           MatcherPattern requestArgs, InsertParameters insertArgs) {
        final boolean secondaryType = isSecondaryType(requestArgs.getPatternCode());
        final boolean syncAdapterCall = isSyncAdapterCall(insertArgs.getUri());

        // Local inserts start dirty and not deleted; the values are changed in place before the
        // base insert writes them.
        if (secondaryType && !syncAdapterCall) {
            final ContentValues values = insertArgs.getValues();
            markDirty(values);
            setDeleted(values, false);
        }

        final Uri item = super.onInsert(helper, database, requestArgs, insertArgs);
        // Alarms use the id parsed from the returned row URI and the same values that were
        // inserted; a failure there is logged and does not undo the insert.
        if (item != null && secondaryType) {
        	scheduleAlarmsSafely(ContentUris.parseId(item), insertArgs.getValues());
            notifier.notifyChange(syncAdapterCall);
        }
        return item;
    }

    @Override
    public int onUpdate(TasksDatabaseHelper helper, SQLiteDatabase database,
                           MatcherPattern requestArgs, UpdateParameters updateArgs) {
        final boolean secondaryType = isSecondaryType(requestArgs.getPatternCode());
        final boolean syncAdapterCall = isSyncAdapterCall(updateArgs.getUri());

        // Dirty is added only to the values being written; the rows are not reread.
        if (secondaryType && !syncAdapterCall) {
            markDirty(updateArgs.getValues());
        }

        final int updated = super.onUpdate(helper, database, requestArgs, updateArgs);
        // Rescheduling only happens when the update values themselves carry _id; see
        // rescheduleAlarms.
        if (updated > 0 && secondaryType) {
        	rescheduleAlarms(updateArgs.getValues());
            notifier.notifyChange(syncAdapterCall);
        }
        return updated;
    }

    @Override
    public int onDelete(TasksDatabaseHelper helper, SQLiteDatabase database,
                           MatcherPattern requestArgs, DeleteParameters deleteArgs) {
        final boolean secondaryType = isSecondaryType(requestArgs.getPatternCode());
        final boolean syncAdapterCall = isSyncAdapterCall(deleteArgs.getUri());

        final int deleted;
        if (secondaryType && !syncAdapterCall) {
            // Soft delete: mark the rows deleted and dirty instead of removing them
            final ContentValues values = new ContentValues(2);
            markDirty(values);
            setDeleted(values, true);
            // The update reuses the delete's URI, selection and args, so it matches the rows the
            // delete would have removed, and its count is returned as the deleted count.
            deleted = super.onUpdate(helper, database, requestArgs,
                new Parameter(
                    deleteArgs.getUri(),
                    values,
                    deleteArgs.getSelection(),
                    deleteArgs.getSelectionArgs()));
        } else {
            deleted = super.onDelete(helper, database, requestArgs, deleteArgs);
        }

        if (deleted > 0 && secondaryType) {
        	// The task id for alert removal is parsed from the URI's last segment; see
        	// removeAlerts.
        	removeAlerts(deleteArgs.getUri());
            notifier.notifyChange(syncAdapterCall);
        }
        return deleted;
    }

    // Matches of the task list table (directory and item)
    private boolean isSecondaryType(int matchType) {
        switch (matchType) {
            case 3:
            case 4:
                return true;
        }
        return false;
    }

    /**
     * True only when the URI carries caller_is_syncadapter with a true value, as in
     * ?caller_is_syncadapter=true; when the parameter is absent, the result is false.
     */
    private boolean isSyncAdapterCall(Uri uri) {
        return uri.getBooleanQueryParameter(
            "caller_is_syncadapter", false);
    }

    private String buildSelection(String originalSelection) {
        // Example: "a=?" becomes "deleted=0 AND ( a=? ) ", where the parentheses keep an OR in the
        // caller's clause inside the deleted filter; a null or empty selection yields just
        // "deleted=0".
        final StringBuilder selection = new StringBuilder()
            .append("deleted")
            .append("=0");
        if (originalSelection != null && !originalSelection.isEmpty()) {
            selection.append(" AND ( ")
                .append(originalSelection)
                .append(" ) ");
        }
        return selection.toString();
    }

    private void markDirty(ContentValues values) {
        values.put("dirty", true);
    }

    private void setDeleted(ContentValues values, boolean deleted) {
        values.put("deleted", deleted);
    }
    
    private void removeAlerts(Uri uri){
    	// A directory URI has no numeric last segment, so parseId can throw NumberFormatException;
    	// that and UnsupportedOperationException from the DAO are logged, so the delete result is
    	// still returned.
    	try{
    		TaskAlertDao.deleteAlertsForTask(ContentUris.parseId(uri));
    	}catch (NumberFormatException e) {
			Logger.logException(e);
		}catch (UnsupportedOperationException e) {
			Logger.logException(e);
		}
    }
    
    /**
     * Insert path: update is false, so no existing alerts are looked up and every offset inserts a
     * fresh alert row.
     */
    private void scheduleAlarmsSafely(long taskId, ContentValues values) {
    	try {
			scheduleAlarms(taskId, values, false);
		} catch (Exception e) {
			Logger.logException(e);
		}
    }

    /**
     * Reads the task id from the written values; without _id nothing is rescheduled and existing
     * alerts stay as they are.
     */
    private void rescheduleAlarms(ContentValues values) {
    	if(values != null && values.containsKey("_id")){
    		Long id = values.getAsLong("_id");
    		try {
    			scheduleAlarms(id.longValue(), values, true);
			} catch (Exception e) {
				Logger.logException(e);
			}
    	}
    }
    
    /**
     * Builds one alert row and one alarm for each reminder offset parsed from the second part of
     * the notes. Alarms are set only when there is at least one offset and completed is absent;
     * otherwise an update deletes all alerts for the task.
     */
    private void scheduleAlarms(long taskId, ContentValues values, boolean update) {
    	long due;
    	// A missing due column becomes Long.MAX_VALUE, the same no-due marker stored in TaskAlert.
    	if(values.containsKey("due")){
    		due = values.getAsLong("due");
    	}else{
    		due = Long.MAX_VALUE;
    	}
    	
    	String notes = values.getAsString("notes");
    	Pair<String, String> parts = null;
    	if(!TextUtils.isEmpty(notes)){
    		parts = NoteReminderParser.splitNotes(notes);
    	}
    	
    	List<ReminderOffset> offsetList = null;
    	if(parts != null && !TextUtils.isEmpty(parts.second)){
    		offsetList = NoteReminderParser.parseReminders(parts.second);
    	}
    	
    	long completed;
    	// A missing completed column counts as not completed (Long.MAX_VALUE); any present value
    	// suppresses alarms.
    	if(values.containsKey("completed")){
    		completed = values.getAsLong("completed");
    	}else{
    		completed = Long.MAX_VALUE;
    	}
    	
    	if(offsetList != null && offsetList.size() != 0
    			&& completed == Long.MAX_VALUE){
    		List<TaskAlert> oldAlerts = new ArrayList<TaskAlert>();
    		
    		// On update, existing alerts are collected so that unchanged ones can be matched and
    		// kept, and the rest deleted afterwards.
    		if(update){
    			TaskAlert[] alerts = TaskAlertDao.getAlerts(taskId);
    			if(alerts != null && alerts.length > 0){
    				Collections.addAll(oldAlerts, alerts);
    			}
    		}
    		
    		Context context = getContext();
    		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		
    		for(ReminderOffset offset : offsetList){
    			long anchor = due;
    			// Without a due time, offsets are measured from ReminderOffset.defaultDue instead.
    			if(anchor == Long.MAX_VALUE){
    				anchor = ReminderOffset.defaultDue;
    			}
    			// Example: an anchor of 10,000,000 ms and a 30 minute offset give 10,000,000 -
    			// 1,800,000 = 8,200,000 ms.
    			long alert = anchor - offset.minutes * 60000L;
    			
    			Time alarmTime = new Time(Time.TIMEZONE_UTC);
    			alarmTime.set(alert);
    			// Changing only the zone field keeps the UTC wall-clock fields, so normalize reads
    			// them as local time: an alert at 09:00 UTC fires at 09:00 local, which on a UTC+9
    			// device is nine hours before alert.
    			alarmTime.timezone = TimeZone.getDefault().getID();
    			long millis = alarmTime.normalize(true);
    			
    			TaskAlert alertRow = new TaskAlert();
    			alertRow.setTaskId(taskId);
    			alertRow.setDue(due);
    			alertRow.setAlarmTime(alert);
    			alertRow.setState(0);
    			
    			boolean processed = false;
    			
    			// An old alert with the same due and alarm time counts as already stored; removing
    			// it from the list stops it from matching twice and from being deleted below.
    			if(update){
    				for(int index = 0; index < oldAlerts.size(); ++index){
    					TaskAlert old = oldAlerts.get(index);
    					if(old.getDue() == due && old.getAlarmTime() == alert){
    						processed = true;
    						oldAlerts.remove(index);
    						break;
    					}
    				}
    			}
    			
    			if(!processed){
    				TaskAlertDao.insertAlert(alertRow);
    				Logger.debug("alert added : " + alertRow);
    			}
    			
    			// The alarm time is appended as the data URI's id, so intents for different times
    			// stay distinct; the alarm is set even for a matched row, so an equal time
    			// replaces the earlier alarm.
    			Intent intent = new Intent("net.daum.android.solcalendar.action.TASK_REMINDER");
    			Uri.Builder uri = TasksContract.reminderUri.buildUpon();
    			ContentUris.appendId(uri, millis);
    			intent.setData(uri.build());
    			
    			am.set(AlarmManager.RTC_WAKEUP, millis, PendingIntent.getBroadcast(context, 0, intent, 0));
    			Logger.debug("alarm added : " + intent.getDataString() + ", " + alarmTime.toString());
    		}

    		// Old alerts left unmatched no longer correspond to any parsed offset and are deleted
    		// in one call.
    		if(update && oldAlerts.size() > 0){
    			TaskAlert[] alertsInvalid = new TaskAlert[oldAlerts.size()];
    			oldAlerts.toArray(alertsInvalid);
    			long[] deletedAlerts = TaskAlertDao.deleteAlerts(alertsInvalid);
    			if(deletedAlerts != null){
    				Logger.debug("old alerts removed : " + deletedAlerts.length);
    			}
    		}
    	}else if(update){
    		// Reached on update when the notes give no offsets or the task has completed: every
    		// alert for the task is deleted and the count is logged.
    		Logger.debug(String.format("%d alert(s) deleted since task %d hasn't any alarm",
    				TaskAlertDao.deleteAlertsForTask(taskId), taskId));
    	}
    }
}
