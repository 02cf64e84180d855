/*
 * Syncs one account's calendars and events between a CalDAV server and the local calendar store.
 * start runs prepare, then syncCalendars, then syncEvents for each returned calendar. prepare
 * binds the account's profile to the HTTP client, checks the current-user principal and the
 * calendar home set, and hands the account to both content helpers. syncEvents first pushes local
 * creates, deletes and edits to the server, then, when the calendar changed remotely or a forced
 * update is requested, pulls events in the context's time range into local rows. The volatile
 * cancel flag is set by cancel() from any thread and checked between steps; whichever check sees
 * it set clears it, so the next start is not aborted.
 */
package net.daum.android.solcalendar.sync;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.daum.android.solcalendar.caldav.CalDAVHttpClient;
import net.daum.android.solcalendar.caldav.CalDAVHttpClientController;
import net.daum.android.solcalendar.caldav.entities.CalDAVCalendar;
import net.daum.android.solcalendar.caldav.entities.CalDAVEvent;
import net.daum.android.solcalendar.caldav.exception.CalDAVProtocolException;
import net.daum.android.solcalendar.caldav.profile.CalDAVProfile;
import net.daum.android.solcalendar.sync.exception.SyncerProcessException;
import net.daum.android.solcalendar.util.DebugUtils;
import net.fortuna.ical4j.model.component.VEvent;

import org.apache.commons.lang.StringUtils;
import org.osaf.caldav4j.exceptions.CalDAV4JException;

/**
 * Syncer
 * 
 */
final class Syncer implements Serializable {

	/**
	 * Tag for every DE and ERR log line.
	 */
	private final static String TAG = Syncer.class.getName();

	/** serialVersionUID */
	private static final long serialVersionUID = 8358650563958314698L;

	/**
	 * DE and ERR write to the log only while this is true.
	 */
	private static boolean LOGGING_ON = true;

	/**
	 * STATUS_AUTH_FAIL is the only code, reported from prepare when the principal request answers
	 * 401.
	 */
	public static interface SyncStatus {
		public static final int STATUS_AUTH_FAIL = 1;
	};

	/**
	 * In this class onStatus is called only from performOnSyncStatus, with the context that was
	 * being prepared.
	 */
	public static interface OnSyncStatusListener {
		/**
		 * onStatus
		 * 
		 * @param status
		 * @param syncContext
		 */
		public void onStatus(int status, SyncContext syncContext);

	};

	/**
	 * Returned by getContext and passed to both content helpers in the constructor.
	 */
	private Context mContext = null;

	/**
	 * Set from ctx.account in prepare and given to both helpers there.
	 */
	private Account mAccount = null;

	/** caldav http client */
	private CalDAVHttpClient mClient;

	/** caldav controller */
	private CalDAVHttpClientController mClientControl;

	/**
	 * Taken from the SyncContext in prepare and handed to mClient before the controller is bound
	 * to that client.
	 */
	private CalDAVProfile mProfile;

	/** calendar content helper */
	private CalendarSyncContentHelper mCalendarContentHelper;

	/** event content helper */
	private EventSyncContentHelper mEventContentHelper;

	/**
	 * Assigned in start only after prepare succeeds; syncEvents reads serverWins,
	 * forceUpdateFromServer, rangeStart and rangeEnd from it, so syncEvents must not run before
	 * start sets it.
	 */
	private SyncContext mSyncContext = null;

	/** sync status listener */
	private OnSyncStatusListener mStatusListener;

	/** set by cancel(), checked between sync steps */
	private volatile boolean ___CANCELED = false;

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public Syncer(Context context) {
		this.mContext = context;

		// Client and controller are built without a profile or client; prepare supplies both
		// before any request is made.
		mClient = new CalDAVHttpClient(null);

		mClientControl = new CalDAVHttpClientController(null); // initialize

		mEventContentHelper = new EventSyncContentHelper(context);

		mCalendarContentHelper = new CalendarSyncContentHelper(context);
	}

	/**
	 * get Context
	 * 
	 * @return
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * perform OnSyncStatusListener.onStatus
	 * 
	 * @param status
	 */
	private void performOnSyncStatus(int status, SyncContext syncContext) {
		// The listener is null when only start(ctx) has been called.
		if (mStatusListener != null)
			mStatusListener.onStatus(status, syncContext);
	}

	/**
	 * prepare
	 * 
	 * @param ctx
	 * @return
	 */
	private boolean prepare(SyncContext ctx) {

		// Becomes true only after the principal call answers 207, the home-set call does not
		// answer SC_UNKNOWN and both helpers have the account; any exception leaves it false.
		boolean ready = false;
		int status = 0;

		if (ctx == null) {
			DE("############## Null SyncContext ############## ");
		} else {
			try {

				mAccount = ctx.account;

				mProfile = ctx.caldavProfile;

				// The profile must be on the client before setClient, since the controller uses
				// that client for the principal and home-set requests.
				mClient.setProfile(mProfile);

				try {
					mClientControl.setClient(mClient);
				} catch (CalDAVProtocolException e) {
					e.printStackTrace();
					DebugUtils.e(getClass().getSimpleName(), e);
					// ready is still false here, so a client the controller rejects ends
					// preparation.
					return ready;
				}

				// The result is compared as an HTTP status: 401, the client's SC_UNKNOWN, or 207
				// for success.
				status = mClientControl.getCurrentUserPrincipal();

				if (status == 401) {
					// 401 unauthorized
					DE("############## CurrentUserPrincipal : Auth failed  ############## ");
					performOnSyncStatus(SyncStatus.STATUS_AUTH_FAIL, ctx);
					return false;
				}

				if (status == CalDAVHttpClient.SC_UNKNOWN) {
					// unknown interanl error
					DE("############## CurrentUserPrincipal : Unknown interanl error  ############## ");
					return false;
				}

				// 207 multi-status
				if (status != 207) {
					DE("############## CurrentUserPrincipal : Not Multi-status  ############## ");
					return false;
				} else {
					DE("############## FOUND PRINCIPAL ############## ");
				}

				// Clearing the flag before returning keeps a later start from stopping at once.
				if (___CANCELED) {
					___CANCELED = false;
					return false;
				}

				// Only SC_UNKNOWN is treated as failure; any other status from the home-set call
				// goes on to prepared.
				status = mClientControl.getCalendarHomeSet();

				if (status == CalDAVHttpClient.SC_UNKNOWN) {
					// unknown interanl error
					DE("############## Calendar HomeSet : Unknown interanl error  ############## ");
					return false;
				} else {
					DE("############## FOUND HOME ##############");
				}

				if (___CANCELED) {
					___CANCELED = false;
					return false;
				}

				mEventContentHelper.setAccount(mAccount);

				mCalendarContentHelper.setAccount(mAccount);

				DE("############## PREPARED SYNC ##############");

				ready = true;

			} catch (Exception e) {
				DebugUtils.e(getClass().getSimpleName(), e);
			}
		}

		return ready;

	}

	/**
	 * start
	 * 
	 * @param ctx
	 * @param listener
	 * @throws SyncerProcessException
	 */
	public void start(SyncContext ctx, OnSyncStatusListener listener)
			throws SyncerProcessException {
		// The listener is never cleared, so later start(ctx) calls keep reporting to it.
		mStatusListener = listener;
		start(ctx);
	}

	/**
	 * start
	 * 
	 * @param ctx
	 * @throws SyncerProcessException
	 */
	public void start(SyncContext ctx) throws SyncerProcessException {

		// 1. prepare sync (check user auth, calendar home set, initialize state
		// flags)
		if (prepare(ctx)) {
			DE("############## START SYNC ##############");
		} else {
			DE("&&&&&&&&&&&&&&& NOT PREPARED &&&&&&&&&&&&&&&&");
			// A cancel during prepare is cleared here as well as inside prepare, covering a cancel
			// that arrives after prepare's last check.
			if (___CANCELED) {
				___CANCELED = false;
			}
			return;
		}

		// Set only after prepare succeeds; syncEvents depends on it.
		mSyncContext = ctx;

		if (___CANCELED) {
			___CANCELED = false;
			return;
		}

		// 2. sync calendars
		List<CalDAVCalendar> syncCalendarList = syncCalendars();

		// Null means syncCalendars caught a CalDAV4JException, so no events are synced.
		if (syncCalendarList == null) {
			return;
		}

		// 3. sync calendar's events
		for (CalDAVCalendar calendar : syncCalendarList) {
			// Each calendar's failure is logged and the loop moves on to the next calendar.
			try {

				if (___CANCELED) {
					___CANCELED = false;
					return;
				}

				DE("%%%%%%%%%%%%%%% START EVENT SYNC %%%%%%%%%%%%%%% for calendar id "
						+ calendar.getProviderId());

				// On cancel syncEvents returns false without clearing the flag; the check at the
				// top of the next iteration, or after the loop, clears it.
				syncEvents(calendar);

				DE("%%%%%%%%%%%%%%% COMPLETE EVENT SYNC %%%%%%%%%%%%%%%");

			} catch (Exception e) {
				e.printStackTrace();
				DebugUtils.e(getClass().getSimpleName(), e);
			}
		}

		if (___CANCELED) {
			___CANCELED = false;
			return;
		}
	}

	/**
	 * cancel
	 */
	public void cancel() {
		DE("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
		DE("&&&&&&&&&&&&& canceled &&&&&&&&&&&&&&");
		DE("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
		// volatile, so a sync loop on another thread sees the change at its next check.
		___CANCELED = true;
	}

	/**
	 * sync calendars
	 * 
	 * @return the remote calendars, or null on failure
	 */
	protected List<CalDAVCalendar> syncCalendars() {
		List<CalDAVCalendar> remoteCalendars;
		boolean success;
		// Stale local calendars are deleted only when insertsOrUpdates reports success, but the
		// remote list is returned either way, so events still sync.
		try {
			/* find the existing local calendars */
			ArrayList<Long> existLocalCalendarIds = mCalendarContentHelper
					.getCalendarIdsByAccount();
			/* get all calendars information from server */
			remoteCalendars = mClientControl.getCalendarCollections();
			/* insert items or update items */
			success = mCalendarContentHelper.insertsOrUpdates(remoteCalendars);
			if (success) {
				/* create a keyset for deleting */
				for (CalDAVCalendar calendar : remoteCalendars) {
					/* exclude the remote calendar ids from existLocalCalendarIds */
					long targetId = calendar.getProviderId();
					// Example: local ids 3, 5 and 8 with remote ids 3 and 8 leave only 5, which
					// the loop below deletes.
					if (existLocalCalendarIds.contains(targetId)) {
						// Long.valueOf makes this call remove(Object) rather than remove(int
						// index).
						existLocalCalendarIds.remove(Long.valueOf(targetId));
					}
				}
				/* delete the calendars of the remaining ids */
				for (long deleteTargetId : existLocalCalendarIds) {
					mCalendarContentHelper.delete(deleteTargetId);
				}
			}
			return remoteCalendars;
		} catch (CalDAV4JException e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
		}
		return null;
	}

	/**
	 * sync events calendars
	 * 
	 * @param targetCalendar
	 * @return
	 * @throws Exception
	 */
	private boolean syncEvents(CalDAVCalendar targetCalendar) throws Exception {

		DE("************** START SYNC CALENDAR "
				+ targetCalendar.getProviderId() + " **************");

		// These counters feed only the debug log.
		int ___COUNT_LOCAL_UPDATE = 0;
		int ___COUNT_LOCAL_INSERT = 0;
		int ___COUNT_LOCAL_DELETE = 0;
		int ___COUNT_REMOTE_UPDATE = 0;
		int ___COUNT_REMOTE_INSERT = 0;
		int ___COUNT_REMOTE_DELETE = 0;

		Cursor c = mEventContentHelper.getEventsForSync(targetCalendar
				.getProviderId());
		// same SyncTargetEvents
		HashMap<String, Long> unmodifiedList = new HashMap<String, Long>();
		// need for delete remotely
		HashMap<String, Long> deletedList = new HashMap<String, Long>();
		// need for update remotely
		HashMap<String, Long> updatedList = new HashMap<String, Long>();
		// need for create remotely
		HashMap<String, Long> createdList = new HashMap<String, Long>();
		// original event id -> repeat excepted event id
		HashMap<Long, Long> exceptedList = new HashMap<Long, Long>();
		// local etags by uid
		HashMap<String, String> etagList = new HashMap<String, String>();

		DE("======= UP SYNC TARGET EVENTS - "
				+ String.valueOf(c == null ? "null" : c.getCount())
				+ " =======");

		// ____________________ 3. [UP Sync] : Collect sync target events into lists

		try {
			// EventSyncStatus.getStatus sorts each row: 0 deleted, 1 created, 2 modified, 3
			// unmodified, 4 repeat exception; other values only record an etag.
			if (c.moveToFirst()) {
				do {
					long id = c.getLong(c.getColumnIndex("_id"));
					String localUid = c.getString(c
							.getColumnIndex("_sync_id"));
					String localETag = c
							.getString(c
									.getColumnIndex(SyncDataContract.EventsSyncData.ETAG));
					int status = EventSyncStatus.getStatus(c);

					if (status == 0) {
						// deleted locally
						deletedList.put(localUid, id);
					} else if (status == 1) {
						// created locally
						localUid = CalDAVEvent.generateUID();
						// A locally created row gets a fresh UID; that UID is the key for upload,
						// and updateUidAndClearDirty writes it back to the row.
						createdList.put(localUid, id);
					} else if (status == 2) {
						// modified locally
						updatedList.put(localUid, id);
					} else if (status == 3) {
						// unmodified
						unmodifiedList.put(localUid, id);

					} else if (status == 4) {
						// repeat excepted
						Long origin_id = c.getLong(c
								.getColumnIndex("original_id"));
						// getLong returns a primitive, so origin_id is never null here; each
						// original id keeps only the last exception row seen for it.
						exceptedList.put(origin_id == null ? -1 : origin_id,
								id);
					}

					// Every row's etag is recorded, keyed by its UID, so down sync can spot server
					// changes; created rows are keyed by the new UID.
					etagList.put(localUid, localETag);

				} while (c.moveToNext());
			}
		} catch (Exception e) {
			DebugUtils.e(getClass().getSimpleName(), e);
		} finally {
			// The cursor is closed even when reading fails; the lists then hold whatever was
			// collected before the error.
			if (c != null) {
				c.close();
				c = null;
			}
		}

		// ____________________ 4. [UP Sync] : Write query data to remotely

		DE("======= UP SYNC =======");

		/* 3.1. insert */

		final String calendarCalDAVUri = targetCalendar.getHref();

		// created is reused below to hold the result of each server call, not only inserts.
		Set<String> keys = null;
		Iterator<String> it = null;
		String uid;
		long delete_targets_id;
		Long delete_targets_repeat_childrens_id;
		boolean created = false;

		keys = createdList.keySet();
		for (final String uid_insert : keys) {

			if (___CANCELED)
				return false;

			// The row, rebuilt as a VEvent under the new UID, is uploaded to this calendar's href.
			created = addEventOnServer(uid_insert,
					createdList.get(uid_insert).longValue(), calendarCalDAVUri);

			if (created) {
				___COUNT_REMOTE_INSERT++;
			}
		}

		/* 3.2. delete */

		it = deletedList.keySet().iterator();
		// The local row is deleted and counted whether or not the server delete succeeded.
		while (it.hasNext()) {

			uid = it.next();

			if (___CANCELED)
				return false;

			/* process remote DB */

			created = removeEventOnServer(uid, calendarCalDAVUri);

			if (created) {
				___COUNT_REMOTE_DELETE++;
			}

			/* sync local db */

			// target
			delete_targets_id = deletedList.get(uid).longValue();
			// delete targets parent.
			mEventContentHelper.delete(delete_targets_id);
			// delete targets repeat children if available
			delete_targets_repeat_childrens_id = exceptedList
					.get(delete_targets_id);
			if (delete_targets_repeat_childrens_id != null
					&& delete_targets_repeat_childrens_id > 0) {
				mEventContentHelper.delete(delete_targets_repeat_childrens_id);
			}
			___COUNT_LOCAL_DELETE++;

		}

		/* 3.3. update */
		final Map<String, Long> updatedList_temp = updatedList;
		// updatedList_temp is the same map as updatedList; nothing is removed from it while this
		// loop runs.
		for (final String uid_update : updatedList_temp.keySet()) {

			if (___CANCELED)
				return false;
			// server wins: edits wait while the server has changes; conflicting ones take the server copy below
			if (mSyncContext.serverWins && targetCalendar.isServerUpdated())
				continue;

			// On success updateEventOnServer clears the row's dirty flag.
			created = updateEventOnServer(uid_update,
					updatedList.get(uid_update).longValue(), calendarCalDAVUri);

			if (created) {
				___COUNT_REMOTE_UPDATE++;
			}
		}

		DE("=============== -> UPSYNC COMPLETE - SERVER COUNT ===============");
		DE("COUNT_REMOTE_DELETE ---- " + ___COUNT_REMOTE_DELETE);
		DE("COUNT_REMOTE_UPDATE ---- " + ___COUNT_REMOTE_UPDATE);
		DE("COUNT_REMOTE_INSERT ---- " + ___COUNT_REMOTE_INSERT);

		// ____________________ 5. [DOWN Sync] : Write event data to local

		DE("======= DOWN SYNC =======");

		if (___CANCELED)
			return false;

		// Every row inserted below is stored under this local calendar id.
		final long targetCalendarId = targetCalendar.getProviderId();

		/**
		 * <RuleSet> Go On, When remote resource is changed, or forced sync is
		 * issued.
		 * */
		if (!targetCalendar.isServerUpdated() && !mSyncContext.forceUpdateFromServer) {
			// Returning here also skips step 6, so unmodified local rows are kept.
			DE("-------------- Calendar NOT Updated --------------");
			return true;
		}
		DE("-------------- Calendar Updated --------------");
		// The range query below runs against this calendar's collection.
		mClientControl.setCalendarCollectionRoot(calendarCalDAVUri);

		DebugUtils.d("sync range",
				mSyncContext.rangeStart.getTime().toLocaleString() + " ~ "
						+ mSyncContext.rangeEnd.getTime().toLocaleString());

		// Only server events between rangeStart and rangeEnd come back; step 6 decides deletions
		// from this set alone.
		final List<CalDAVEvent> events = mClientControl.getEventResourcesByTimeRange(mSyncContext.rangeStart,
				mSyncContext.rangeEnd);

		// One ContentValues is reused and cleared for each event.
		ContentValues cv = new ContentValues();

		for (CalDAVEvent vevent : events) {

			if (___CANCELED)
				return false;

			uid = vevent.getUid();
			String remoteETAG = vevent.getETag();

			cv.clear();
			cv.put("calendar_id", targetCalendarId);

			// Events that fail to convert are skipped; events deleted locally are skipped so the
			// copy just removed from the server is not stored again.
			if (!vevent.writeContentValues(cv)) {
				// not parsed
				continue;
			} else if (deletedList.containsKey(uid)) {
				continue;
			}

			try {

				DE("etag diff --- " + String.valueOf(etagList.get(uid))	+ "-----" + remoteETAG + "-----"
						+ !StringUtils.equals(remoteETAG, etagList.get(uid)));

				/* remote updated !! */
				boolean remoteUpdated = true;
				// Example: local etag "a1" and remote "a2" give true; both "a1" give false; a
				// missing or empty remote etag always counts as changed.
				if (remoteETAG == null || StringUtils.isEmpty(remoteETAG)
						|| !remoteETAG.equals(etagList.get(uid))) {
					remoteUpdated = true;
				} else {
					remoteUpdated = false;
				}

				DE("remoteUpdated --- " + remoteUpdated);

				// 5-1. [DOWN Sync] : Unmodified Events

				if (unmodifiedList.containsKey(uid)) {

					// Removing matched UIDs leaves in unmodifiedList only rows the server no
					// longer returns, which step 6 deletes.
					long localId = unmodifiedList.get(uid);
					unmodifiedList.remove(uid);

					// An unchanged event is left alone unless forceUpdateFromServer is set.
					if (!mSyncContext.forceUpdateFromServer && !remoteUpdated)
						continue;

					putChildComponent(vevent, localId);
					if (mEventContentHelper.updateAndClearDirty(
							localId, cv) > 0) {
						___COUNT_LOCAL_UPDATE++;
					}
					continue;
				}

				// 5-2. [DOWN Sync] : Updated Events

				else if (updatedList.containsKey(uid)) {
					// The removal only shrinks the size logged at the end.
					long localId = updatedList.get(uid);
					updatedList.remove(uid);

					// Local edits win unless forceUpdateFromServer is set, or "server wins" is on
					// and the server changed the event; then the server copy overwrites them.
					if (mSyncContext.forceUpdateFromServer || (mSyncContext.serverWins && remoteUpdated)) {
						putChildComponent(vevent, localId);
						if (mEventContentHelper.updateAndClearDirty(
								localId, cv) > 0) {
							___COUNT_LOCAL_UPDATE++;
						}
					}
					continue;
				}

				// 5-3. [DOWN Sync] : Created Events

				else if (!createdList.containsKey(uid)) {

					// new !!!
					long localId = mEventContentHelper.insert(cv);
					// The insert is counted even when the returned id is not positive and child
					// components are skipped.
					putChildComponent(vevent, localId);
					___COUNT_LOCAL_INSERT++;
				}

				// 5-4. [DOWN Sync] : ignored Events

			} catch (Exception e) {
				e.printStackTrace();
				DE("Operator Exception -- " + e.toString());
				DebugUtils.e(getClass().getSimpleName(), e);
			}
		}

		// 6. [DOWN Sync] Unmodified Events on local

		for (String _uid : unmodifiedList.keySet()) {
			if (___CANCELED)
				return false;
			if (mEventContentHelper.delete(unmodifiedList.get(_uid)) > 0) {
				___COUNT_LOCAL_DELETE++;
			}
		}

		DE("=============== -> DOWNSYNC COMPLETE - LOCAL COUNT ===============");
		DE("COUNT_LOCAL_DELETE ---- " + ___COUNT_LOCAL_DELETE);
		DE("COUNT_LOCAL_UPDATE ---- " + ___COUNT_LOCAL_UPDATE);
		DE("COUNT_LOCAL_INSERT ---- " + ___COUNT_LOCAL_INSERT);

		DE("=============== HASH LIST ===============");
		DE("unmodifiedList ---- " + unmodifiedList.size());
		DE("deletedList ---- " + deletedList.size());
		DE("updatedList ---- " + updatedList.size());
		DE("createdList ---- " + createdList.size());

		return true;
	}

	/**
	 * putChildComponent
	 * 
	 * @param vevent
	 */
	private boolean putChildComponent(CalDAVEvent vevent, long localId) {

		// A non-positive id skips child components, so no rows are written under an invalid event
		// id.
		if (localId > 0) {

			mEventContentHelper.putChildComponents(vevent, localId);

			return true;
		}
		return false;
	}

	/**
	 * remove event on server
	 * 
	 * @param registerFileName
	 * @param calendarUri
	 * @return
	 */
	private boolean removeEventOnServer(String registerFileName,
			final String calendarUri) {
		// created means success: true only when deleteComponentByUid returns without throwing.
		boolean created = false;
		mClientControl.setCalendarCollectionRoot(calendarUri);
		try {
			mClientControl.deleteComponentByUid(registerFileName);
			created = true;
		} catch (Exception e) {
			e.printStackTrace();
			DebugUtils.e(getClass().getSimpleName(), e);
		}
		return created;
	}

	/**
	 * edit event on server
	 * 
	 * @param registerFileName
	 * @param eventId
	 * @param calendarUri
	 * @return
	 */
	private boolean updateEventOnServer(String registerFileName,
			long eventId, final String calendarUri) {
		boolean created = false;
		final String uid_update = registerFileName;
		// A null result means the row could not be built, and the method reports failure without
		// contacting the server.
		final VEvent ve = mEventContentHelper.createVEventFromContentProvider(eventId, uid_update, false, true);

		if (ve != null) {
			mClientControl.setCalendarCollectionRoot(calendarUri);
			try {
				mClientControl.editEvent(ve, null);
			} catch (Exception e) {
				e.printStackTrace();
				DebugUtils.e(getClass().getSimpleName(), e);
				return false;
			}

			// The dirty flag is cleared only after editEvent succeeds; on failure the row is left
			// as it was.
			mEventContentHelper.clearDirty(eventId);
			created = true;
		} else {
			ERR("not find event with uid " + uid_update);
		}
		return created;
	}

	/**
	 * add event on server
	 * 
	 * @param generatedUid
	 * @param eventId
	 * @param calendarUri
	 * @return
	 */
	private boolean addEventOnServer(String generatedUid, long eventId,
			final String calendarUri) {
		boolean created = false;
		final VEvent ve = mEventContentHelper.createVEventFromContentProvider(eventId, generatedUid, false, true);

		if (ve != null) {
			mClientControl.setCalendarCollectionRoot(calendarUri);
			try {
				mClientControl.addEvent(ve, null);
			} catch (CalDAV4JException e) {
				e.printStackTrace();
				DebugUtils.e(getClass().getSimpleName(), e);
				return false;
			}
			// Storing the generated UID on the row lets later syncs match it to the server copy by
			// _sync_id.
			mEventContentHelper.updateUidAndClearDirty(eventId, generatedUid);
			created = true;
		} else {
			ERR("not find event with uid " + generatedUid);
		}
		return created;

	}

	/** Log.d */
	private static void DE(Object o) {
		// String.valueOf lets null and non-string arguments be logged.
		if (LOGGING_ON) {
			Log.d(TAG, String.valueOf(o));
		}
	}

	/** Log.e */
	private static void ERR(Object o) {
		if (LOGGING_ON) {
			Log.e(TAG, String.valueOf(o));
		}
	}

}
