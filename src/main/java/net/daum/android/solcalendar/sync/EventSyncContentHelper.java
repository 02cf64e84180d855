/*
 * Moves calendar events between the Android calendar provider and ical4j VEvent objects for CalDAV
 * sync. The write side inserts, updates and deletes event rows through sync-adapter URIs and
 * clears the DIRTY flag, and putChildComponents merges a CalDAVEvent's attendees and reminders
 * into a stored event. The read side queries rows with the EVENT_CREATE_ICS projection and passes
 * the cursor to buildVEventsFromEventCursor, which builds one VEvent per row with its recurrence,
 * status, organizer, attendees and alarms. The account given to setAccount is passed on to both
 * child helpers, so all three work under the same account.
 */
package net.daum.android.solcalendar.sync;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.android.internal.provider.CompatibleCalendarContract;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.solcalendar.caldav.entities.CalDAVEvent;
import net.daum.android.solcalendar.util.DebugUtils;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.ParameterFactoryImpl;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.CuType;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;

import org.apache.commons.lang.StringUtils;

public final class EventSyncContentHelper extends BaseSyncContentHelper {
	private static final String TAG = "EventSyncOperator";
	private static final String TAG1 = "EventSyncOperator1";
	/**
	 * Child helpers for the attendee and reminder tables; they are built in the constructor and
	 * receive the same account through setAccount.
	 */
	private AttendeeSyncContentHelper mAttendeeSyncOperator = null;
	private ReminderSyncContentHelper mReminderSyncOperator = null;

	public EventSyncContentHelper(Context context) {
		super(context);
		mAttendeeSyncOperator = new AttendeeSyncContentHelper(context);
		mReminderSyncOperator = new ReminderSyncContentHelper(context);
	}

	/**
	 * Passes the account on to both child helpers as well, so attendee and reminder rows use the
	 * same account as event rows.
	 */
	@Override
	public void setAccount(Account account) {
		super.setAccount(account);
		mAttendeeSyncOperator.setAccount(account);
		mReminderSyncOperator.setAccount(account);
	}

	/**
	 * Returns an open cursor over the sync-key columns of every event in the given calendar; the
	 * caller must close it.
	 */
	public Cursor getEventsForSync(long targetCalendarId) {
		return builder.select(SyncProjectionDomain.EVENT_SYNC_KEY)
				.whereColumnEquals("calendar_id", targetCalendarId)
				.query(mContext, getUriAsSyncAdapter(CompatibleCalendarContract.Events.CONTENT_URI));
	}

	/**
	 * Deletes one event row by id through the sync-adapter URI and returns the provider's count of
	 * deleted rows.
	 */
	public int delete(long targetEventId) {
		return mContext.getContentResolver()
				.delete(ContentUris.withAppendedId(
						getUriAsSyncAdapter(CompatibleCalendarContract.Events.CONTENT_URI), targetEventId),
						null, null);
	}

	/**
	 * Shared by every update path in this class; it targets a single row by appending the id to
	 * the sync-adapter events URI.
	 */
	private int update(long targetEventId, ContentValues values) {
		return mContext.getContentResolver().update(
				ContentUris.withAppendedId(
						getUriAsSyncAdapter(CompatibleCalendarContract.Events.CONTENT_URI), targetEventId),
				values, null, null);
	}

	/**
	 * Adds DIRTY=0 to the caller's own ContentValues before the update, so the caller's object is
	 * changed as well.
	 */
	public int updateAndClearDirty(long targetEventId, ContentValues values) {
		values.put(CompatibleCalendarContract.Events.DIRTY, 0);
		DebugUtils.d("updateAndClearDirty", values.getAsString("rrule"));
		DebugUtils.d("updateAndClearDirty", values.getAsString("exdate"));
		return update(targetEventId, values);
	}

	/**
	 * Stores the remote UID in _sync_id; buildVEventsFromEventCursor reads this column back as the
	 * UID when no UID is passed in.
	 */
	public int updateUidAndClearDirty(long targetEventId, String uid) {
		ContentValues cv = new ContentValues();
		cv.put(CompatibleCalendarContract.Events.DIRTY, 0);
		cv.put("_sync_id", uid);
		return update(targetEventId, cv);
	}

	/**
	 * Returns the new row id, parsed from the URI that the provider returns for the inserted row.
	 */
	public long insert(ContentValues values) {
		return ContentUris.parseId(mContext
				.getContentResolver()
				.insert(getUriAsSyncAdapter(CompatibleCalendarContract.Events.CONTENT_URI), values));
	}

	/**
	 * Same as the one-argument insert, but the sync-adapter URI is built for the given account
	 * name and type.
	 */
	public long insert(ContentValues values, String accountName,
			String accountType) {
		return ContentUris.parseId(mContext.getContentResolver().insert(
				getUriAsSyncAdapter(CompatibleCalendarContract.Events.CONTENT_URI,
						accountName, accountType), values));
	}

	/**
	 * Writes only DIRTY=0 and ignores the update count.
	 */
	public void clearDirty(long targetEventId) {
		ContentValues cv = new ContentValues();
		cv.put(CompatibleCalendarContract.Events.DIRTY, 0);
		update(targetEventId, cv);
	}

	/**
	 * Makes the local attendee and reminder rows of one event follow the remote event. Attendees
	 * are matched by email, and reminders by their number of minutes. Each section has its own
	 * catch, so a failure with attendees still lets the reminders run, and the method returns true
	 * in every case.
	 */
	public boolean putChildComponents(CalDAVEvent event, long targetLocalEventId) {

		// /// Attendees
		try {
			// Maps each local attendee email to its row id; if two local rows share an email, only
			// the last one read stays in the map.
			HashMap<String, Long> localAttList = new HashMap<String, Long>();
			HashMap<String, Long> localUpdateOrInsertedAttList = new HashMap<String, Long>();
			for (AttendeeSyncContentHelper.AttendeeValue attendees : mAttendeeSyncOperator
					.getAttendeeValues(targetLocalEventId)) {
				localAttList.put(attendees.email, attendees.id);
			}

			for (ContentValues values : event
					.getAttandees(targetLocalEventId)) {
				String email = values
						.getAsString("attendeeEmail");
				// An email found locally is updated in place, so its row id stays the same; an
				// email not found is inserted as a new row.
				if (localAttList.containsKey(email)) {
					mAttendeeSyncOperator.update(localAttList.get(email),
							values);
					localUpdateOrInsertedAttList.put(email,
							localAttList.get(email));
				} else {
					mAttendeeSyncOperator.insert(values);
					// Only the keys of this map are read later, so the -1 value just marks that
					// the email came from the remote event.
					localUpdateOrInsertedAttList.put(email, -1L);
				}
			}

			// Deletes every local attendee whose email did not appear in the remote list, e.g.
			// local {a, b} and remote {b, c} updates b, inserts c and deletes a.
			for (String emailKey : localAttList.keySet()) {
				if (!localUpdateOrInsertedAttList.containsKey(emailKey)) {
					mAttendeeSyncOperator.delete(localAttList.get(emailKey));
				}
			}
		} catch (Exception e) {

			DebugUtils.e(getClass().getSimpleName(), e);
		}

		// /// Reminder
		try {
			// Maps each local reminder's minute value to its row id, so local reminders with the
			// same minute value collapse into one key.
			HashMap<Integer, Long> localRimList = new HashMap<Integer, Long>();
			for (ReminderSyncContentHelper.ReminderValue rims : mReminderSyncOperator
					.getReminderValues(targetLocalEventId)) {
				localRimList.put(rims.minute, rims.id);
			}
			for (ContentValues values : event
					.getReminders(targetLocalEventId)) {
				int durMinutes = values.getAsInteger("minutes");

				// A remote reminder is inserted only when no local reminder has its minute value;
				// local reminders are neither updated nor deleted here.
				if (!localRimList.containsKey(durMinutes)) {

					mReminderSyncOperator.insert(values);
				}
			}
		} catch (Exception e) {

			DebugUtils.d(getClass().getSimpleName(), e);
		}

		return true;
	}

	/**
	 * Inserts every attendee of the CalDAV event without checking for existing rows, and returns
	 * true whatever happens.
	 */
	public boolean insertAttendees(CalDAVEvent event, long targetLocalEventId) {
		ArrayList<ContentValues> attendeeList = event
				.getAttandees(targetLocalEventId);

		for (ContentValues value : attendeeList) {
			DebugUtils.d(TAG1, value.get("attendeeName"));
			mAttendeeSyncOperator.insert(value);
		}

		return true;
	}

	/**
	 * Deletes each attendee row of the local event one at a time. A failed delete is logged and
	 * the loop goes on to the next row, and the cursor is closed after the loop.
	 */
	public boolean deleteAttendees(CalDAVEvent event, long targetLocalEventId) {
		Cursor c = mAttendeeSyncOperator.getAttendeesForSync(targetLocalEventId);
		if (null != c) {
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					do {
						try {
							mAttendeeSyncOperator.delete(c.getLong(c.getColumnIndexOrThrow("_id")));
						} catch (Exception e) {
							DebugUtils.e(getClass().getSimpleName(), e);
						}
					} while (c.moveToNext());
				}
			}
		}

		if (null != c) {
			c.close();
		}

		return true;
	}

	/**
	 * Inserts every reminder of the CalDAV event without checking for duplicates, and returns true
	 * whatever happens.
	 */
	public boolean insertReminders(CalDAVEvent event, long targetLocalEventId) {
		ArrayList<ContentValues> reminderList = event
				.getReminders(targetLocalEventId);

		for (ContentValues value : reminderList) {
			mReminderSyncOperator.insert(value);
		}

		return true;
	}

	/**
	 * Deletes each reminder row of the local event in the same way as deleteAttendees: a failed
	 * row is logged and skipped, then the cursor is closed.
	 */
	public boolean deleteReminders(CalDAVEvent event, long targetLocalEventId) {
		Cursor c = mReminderSyncOperator.getRemindersForSync(targetLocalEventId);
		if (null != c) {
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					do {
						try {
							mReminderSyncOperator.delete(c.getLong(c.getColumnIndexOrThrow("_id")));
						} catch (Exception e) {
							DebugUtils.e(getClass().getSimpleName(), e);
						}
					} while (c.moveToNext());
				}
			}
		}

		if (null != c) {
			c.close();
		}

		return true;
	}

	// @formatter:off
	/**
	 * <pre>
	 * CreateVEventsInCalendarFromContentProvider
	 * 1. query from android calendar data provider
	 * 2. build VEvent 
	 * 3. add VEvent in vevents
	 * Returns vevents
	 * </pre>
	 */
	// @formatter:on
	public ArrayList<VEvent> createVEventsInCalendarFromContentProvider(
			long calendarId) {
		return createVEventsInCalendarFromContentProvider(calendarId, false,
				false);
	}

	/**
	 * Queries the plain events URI rather than the sync-adapter URI. It returns null if building
	 * the events throws, and an empty list if the calendar has no events.
	 */
	public ArrayList<VEvent> createVEventsInCalendarFromContentProvider(
			long calendarId, boolean exceptAttendees, boolean exceptReminders) {

		ArrayList<VEvent> vevents = null;
		Cursor c = builder.select(SyncProjectionDomain.EVENT_CREATE_ICS)
				.whereColumnEquals("calendar_id", calendarId)
				.query(mContext, CompatibleCalendarContract.Events.CONTENT_URI);
		
		try {
			vevents = buildVEventsFromEventCursor(c, null, exceptAttendees,
					exceptReminders);
		} catch (Exception e) {
			DebugUtils.e(getClass().getSimpleName(), e);

		} finally {
			if (null != c) {
				c.close();
			}
		}

		return vevents;
	}

	public VEvent createVEventFromContentProvider(long id, String uid) {
		return createVEventFromContentProvider(id, uid, false, false);
	}

	/**
	 * Builds the VEvent for a single row, found through the sync-adapter URI. A non-empty uid
	 * overrides the stored _sync_id, and any failure gives null.
	 */
	public VEvent createVEventFromContentProvider(long id, String uid,
			boolean exceptAttendees, boolean exceptReminders) {
		VEvent event = null;
		Cursor c = builder.select(SyncProjectionDomain.EVENT_CREATE_ICS)
				.whereColumnEquals("_id", id)
				.query(mContext, getUriAsSyncAdapter(CompatibleCalendarContract.Events.CONTENT_URI));
				
		try {
			ArrayList<VEvent> vevents = buildVEventsFromEventCursor(c, uid,
					exceptAttendees, exceptReminders);
			// Null is returned unless exactly one VEvent was built, which covers an id that
			// matches no row.
			if (vevents.size() == 1) {
				event = vevents.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			DebugUtils.e(getClass().getSimpleName(), e);
			return null;
		} finally {
			if (c != null)
			{
				c.close();
			}
		}

		return event;
	}

	private ArrayList<VEvent> buildVEventsFromEventCursor(Cursor c) {
		return buildVEventsFromEventCursor(c, null);
	}

	private ArrayList<VEvent> buildVEventsFromEventCursor(Cursor c,
			String paramUid) {
		return buildVEventsFromEventCursor(c, paramUid, false, false);
	}

	/**
	 * Turns each cursor row into a VEvent, one after another. Columns are looked up by name, so
	 * the cursor must carry the EVENT_CREATE_ICS columns. Most properties sit in their own try
	 * block, so one bad value drops only that property and not the whole event.
	 */
	private ArrayList<VEvent> buildVEventsFromEventCursor(Cursor c,
			String paramUid, boolean exceptAttendees, boolean exceptReminders) {

		ArrayList<VEvent> vevents = new ArrayList<VEvent>();
		// If the cursor has no rows, the method returns an empty list and does not close the
		// cursor.
		if (c.moveToFirst()) {

			do {
				VEvent ve = new VEvent();

				// Title
				ve.getProperties().add(
						new Summary(c.getString(c
								.getColumnIndex("title"))));

				// Description
				ve.getProperties().add(
						new Description(c.getString(c
								.getColumnIndex("description"))));

				// All day
				boolean isAllday = false;
				// Only the value 1 counts as all-day; the flag decides whether DTSTART and DTEND
				// are written as DATE values or as UTC date-times.
				if (c.getInt(c.getColumnIndex("allDay")) == 1) {
					isAllday = true;
				} else {
					isAllday = false;
				}

				final String eventTimezone = c.getString(c
						.getColumnIndex("eventTimezone"));

				// Start
				try {
					long startTimeInMillis = c.getLong(c
							.getColumnIndex("dtstart"));

					DtStart dtStart = new DtStart();
					// All-day starts get the VALUE=DATE parameter and a date-only value; timed
					// starts get a UTC DateTime built from the epoch milliseconds.
					if (isAllday) {

						dtStart.getParameters().add(Value.DATE);
						dtStart.setDate(new Date(startTimeInMillis));
					} else {

						DateTime dt = new DateTime();
						dt.setUtc(true);
						dt.setTime(startTimeInMillis);
						dtStart.setDate(dt);
					}
					dtStart.setUtc(true);
					ve.getProperties().add(dtStart);

				} catch (Exception e) {
					e.printStackTrace();
					DebugUtils.e(getClass().getSimpleName(), e);
				}

				// Location
				ve.getProperties().add(
						new Location(c.getString(c
								.getColumnIndex("eventLocation"))));

				// UID
				String usingUidValue = "";
				// UID precedence: a non-empty paramUid wins, then a non-empty _sync_id from the
				// row, and otherwise a newly generated UID, which is only set on this VEvent and
				// not written back to the row.
				if (paramUid != null && !TextUtils.isEmpty(paramUid)) {
					usingUidValue = paramUid;
				} else {
					String storedUid = c.getString(c
							.getColumnIndex("_sync_id"));
					if (storedUid != null && !TextUtils.isEmpty(storedUid)) {
						usingUidValue = storedUid;
					} else {
						usingUidValue = CalDAVEvent.generateUID();
					}
				}

				ve.getProperties().add(new Uid(usingUidValue));

				// ###########################################################################
				// Rrule
				// ###########################################################################

				String rruleRawStr = null;
				try {
					rruleRawStr = c.getString(c.getColumnIndex("rrule"));
					// A null or blank rrule column means no RRULE property; a value that fails to
					// parse is logged and skipped.
					if (!StringUtils.isBlank(rruleRawStr)) {
						ve.getProperties().add(new RRule(rruleRawStr));
					}
				} catch (Exception e) {
					DebugUtils.e(getClass().getSimpleName(), e);
				}

				// ###########################################################################
				// Rdate
				// ###########################################################################

				String rdateRawStr = null;
				try {
					rdateRawStr = c.getString(c.getColumnIndex("rdate"));

				} catch (Exception e) {
					DebugUtils.e(getClass().getSimpleName(), e);
				}

				if (!StringUtils.isBlank(rdateRawStr)) {
					RDate rdate = null;
					// RDATE is parsed first as a list of date-times and then as a list of dates.
					// If both fail, rdate stays null and nothing is added; a value that parses but
					// fails validation is logged and dropped.
					try {
						rdate = new RDate(new DateList(rdateRawStr,
								Value.DATE_TIME));
					} catch (Exception e) {
						try {
							rdate = new RDate(
									new DateList(rdateRawStr, Value.DATE));
						} catch (Exception e1) {
							// no process rdateStr is neither date-time nor date
						}
					} finally {
						if (rdate != null) {
							try {
								rdate.validate();
								ve.getProperties().add(rdate);
							} catch (ValidationException e) {
								DebugUtils.e(getClass().getSimpleName(), e);
							}
						}
					}
				}

				// ###########################################################################
				// ~~EXRULE~~~
				// ###########################################################################

				if (!StringUtils.isBlank(rruleRawStr)
						|| !StringUtils.isBlank(rdateRawStr)) {

					// EXRULE and EXDATE are read only when the event has an RRULE or RDATE,
					// because exclusions mean nothing without recurrence.
					String exruleStr = null;
					try {
						exruleStr = c
								.getString(c.getColumnIndex("exrule"));
					} catch (Exception e) {
						DebugUtils.e(getClass().getSimpleName(), e);
					}
					if (!StringUtils.isBlank(exruleStr)) {
						try {
							// The exrule column is parsed as a recurrence rule string; a parse or
							// validation failure is logged and no EXRULE is added.
							net.fortuna.ical4j.model.Recur recur = new net.fortuna.ical4j.model.Recur(
									exruleStr);
							ExRule exrule = new ExRule(recur);
							exrule.validate();
							ve.getProperties().add(exrule);
						} catch (ParseException pe) {
							DebugUtils.e(getClass().getSimpleName(), pe);
						} catch (ValidationException ve1) {
							DebugUtils.e(getClass().getSimpleName(), ve1);
						}
					}

					String exdateStr = null;
					try {
						exdateStr = c
								.getString(c.getColumnIndex("exdate"));
					} catch (Exception e) {
						DebugUtils.e(getClass().getSimpleName(), e);
					}
					if (!StringUtils.isBlank(exdateStr)) {
						ExDate exdate = null;
						// EXDATE is tried as date-times first; if that fails, each value made of
						// eight digits, a T, six digits and an optional Z is cut down to its eight
						// digits and parsed again as dates.
						try {
							exdate = new ExDate(new DateList(exdateStr,
									Value.DATE_TIME));
						} catch (Exception e) {
							try {
								exdateStr = exdateStr.replaceAll(
										"([0-9]{8})T([0-9]{6})Z?", "$1");
								exdate = new ExDate(new DateList(exdateStr,
										Value.DATE));
							} catch (Exception e1) {
								// no process exdateStr is neither date-time nor
								// date
							}
						} finally {
							// The finally block runs after either parse attempt, so whichever
							// ExDate was built is validated and added; if it fails validation it
							// is only logged.
							if (exdate != null) {
								try {
									exdate.validate();
									ve.getProperties().add(exdate);
								} catch (ValidationException e) {
									DebugUtils.d("rulerule", e);
									DebugUtils.e(getClass().getSimpleName(), e);
								}

							}
						}
					}
				}

				// These debug lines read the four recurrence columns straight from the cursor and
				// have no effect on the VEvent.
				DebugUtils.d("rulerule",
						c.getString(c.getColumnIndex("rrule")));

				DebugUtils.d("rulerule",
						c.getString(c.getColumnIndex("rdate")));

				DebugUtils.d("rulerule",
						c.getString(c.getColumnIndex("exrule")));

				DebugUtils.d("rulerule",
						c.getString(c.getColumnIndex("exdate")));

				long endTimeInMillis = c
						.getLong(c.getColumnIndex("dtend"));
				// A positive dtend gives DTEND in the same date or UTC form as DTSTART; otherwise
				// the duration column, if not null, is copied as is into DURATION.
				if (endTimeInMillis > 0) {
					DtEnd dtEnd = new DtEnd();
					if (isAllday) {
						dtEnd.getParameters().add(Value.DATE);
						dtEnd.setDate(new Date(endTimeInMillis));
					} else {
						DateTime dt = new DateTime();
						dt.setUtc(true);
						dt.setTime(endTimeInMillis);
						dtEnd.setDate(dt);
					}
					dtEnd.setUtc(true);
					ve.getProperties().add(dtEnd);
				} else {
					String ts = c.getString(c.getColumnIndex("duration"));
					if (ts != null) {
						Duration dur = new Duration();
						dur.setValue(ts);
						ve.getProperties().add(dur);
					}
				}

				// Any eventStatus other than 0, 1 or 2 adds no STATUS property.
				int flag = c.getInt(c.getColumnIndex("eventStatus"));
				if (flag == 2) {
					// set as cancelled
					ve.getProperties().add(Status.VEVENT_CANCELLED);
				} else if (flag == 1) {
					// set as confirmed
					ve.getProperties().add(Status.VEVENT_CONFIRMED);
				} else if (flag == 0) {
					// set as tentative
					ve.getProperties().add(Status.VEVENT_TENTATIVE);
				}

				String organizerStr = c.getString(c
						.getColumnIndex("organizer"));
				final String mailToPrefix = "mailto:";
				// ORGANIZER is added only when the value starts with "mailto:" or matches an
				// e-mail pattern; otherwise the CN list is built and discarded. The full value
				// goes into CN, and "mailto:" is prepended, when missing, for SENT-BY and the
				// organizer address.
				if (organizerStr != null) {
					try {
						if (!organizerStr.trim().isEmpty()) {
							ParameterList params = new ParameterList();
							params.add(ParameterFactoryImpl.getInstance()
									.createParameter("CN",
											organizerStr));
							if (organizerStr.startsWith(mailToPrefix)
									|| Patterns.EMAIL_ADDRESS.matcher(
											organizerStr).matches()) {
								String organizerAddr = organizerStr.startsWith(mailToPrefix)
										? organizerStr : mailToPrefix + organizerStr;
								params.add(ParameterFactoryImpl.getInstance()
										.createParameter(
												"SENT-BY",
												organizerAddr));
								ve.getProperties()
										.add(new Organizer(params,
												organizerAddr));
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						DebugUtils.e(getClass().getSimpleName(), e);
					}
				}

				// If the column cannot be read, hasAttendee stays false, so no attendees are
				// added.
				boolean hasAttendee = false;
				try {
					if (c.getInt(c.getColumnIndex("hasAttendeeData")) == 1) {
						hasAttendee = true;
					} else {
						hasAttendee = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					DebugUtils.e(getClass().getSimpleName(), e);
				}

				// Attendees are read from the attendee table by this row's _id, so they come only
				// from the local provider and not from the CalDAV event.
				if (hasAttendee && !exceptAttendees) {
					long eventId = c.getLong(c.getColumnIndex("_id"));
					for (AttendeeSyncContentHelper.AttendeeValue att : mAttendeeSyncOperator
							.getAttendeeValues(eventId)) {
						if (att.email != null) {
							// add mailto
							if (!att.email.startsWith(mailToPrefix)) {
								// This rewrites the email field of the returned attendee value
								// itself, so that URI.create gets a mailto: URI.
								att.email = mailToPrefix + att.email;
							}
							Attendee vAtt;
							try {
								// An email that is not a valid URI skips only that attendee; the
								// remaining attendees are still processed.
								vAtt = new Attendee(URI.create(att.email));
							} catch (IllegalArgumentException e) {
								DebugUtils.e(getClass().getSimpleName(), e);
								continue;
							}
							if (!StringUtils.isBlank(att.name)) {
								vAtt.getParameters().add(new Cn(att.name));
							}

							// add role
							Role role = null;
							// Attendee type 1 gives a required participant, 2 an optional one, and
							// any other type a non-participant. Type 3 is also marked
							// CUTYPE=RESOURCE, and every other type INDIVIDUAL, so type 3 ends up
							// with NON-PARTICIPANT and RESOURCE.
							if (att.type == 2) {
								role = Role.OPT_PARTICIPANT;
							} else if (att.type == 0) {
								role = Role.NON_PARTICIPANT;
							} else if (att.type == 1) {
								role = Role.REQ_PARTICIPANT;
							} else {
								role = Role.NON_PARTICIPANT;
							}
							vAtt.getParameters().add(role);

							// add participant status
							PartStat stat = null;
							// Status 0 and 3 both map to NEEDS-ACTION, 1 to ACCEPTED, 2 to
							// DECLINED and 4 to TENTATIVE; any other value adds no PARTSTAT.
							if (att.status == 3) {
								stat = PartStat.NEEDS_ACTION;
							} else if (att.status == 1) {
								stat = PartStat.ACCEPTED;
							} else if (att.status == 4) {
								stat = PartStat.TENTATIVE;
							} else if (att.status == 2) {
								stat = PartStat.DECLINED;
							} else if (att.status == 0) {
								stat = PartStat.NEEDS_ACTION;
							}

							if (stat != null) {
								vAtt.getParameters().add(stat);
							}

							// add cutype
							if (att.type == 3) {
								vAtt.getParameters().add(CuType.RESOURCE);
							} else {
								vAtt.getParameters().add(CuType.INDIVIDUAL);
							}

							ve.getProperties().add(vAtt);
						}
					}
				}

				boolean hasReminders = false;
				try {

					// Only hasAlarm equal to 1 turns on alarm export; a failure to read the column
					// leaves it off.
					if (c.getInt(c.getColumnIndex("hasAlarm")) == 1) {
						hasReminders = true;
					} else {
						hasReminders = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					DebugUtils.e(getClass().getSimpleName(), e);
				}

				// Alarms come from the local reminder table for this row, one VALARM per reminder,
				// with the minutes before the start used as a negative trigger.
				if (hasReminders && !exceptReminders) {
					long eventId = c.getLong(c.getColumnIndex("_id"));
					for (ReminderSyncContentHelper.ReminderValue rem : mReminderSyncOperator
							.getReminderValues(eventId)) {

						if (!StringUtils.isBlank(String.valueOf(rem.minute))) {
							// Example: a 15-minute reminder gives the trigger duration -PT15M.
							Dur dur = new Dur(0, 0, -rem.minute, 0);
							VAlarm alarm = new VAlarm(dur);
							// method 2 is e-mail, anything else is shown as a display alarm
							if (rem.method == 2) {
								alarm.getProperties().add(Action.EMAIL);
							} else {
								alarm.getProperties().add(Action.DISPLAY);
							}
							// Alarms go into the VEvent's alarm component list and not into its
							// property list.
							ve.getAlarms().add(alarm);
						}
					}
					DebugUtils.d("alarmup", ve.getAlarms().toString());
				}

				// The event is added to the list before the debug trace, so a failure while
				// tracing would not remove it.
				vevents.add(ve);

				// for Debug
				Log.d(TAG, "------- android event ----------");
				// Debug output only: each column is read again, and dtstart, dtend and duration
				// are read as longs and printed as DateTime objects.
				trace("title",
						c.getString(c.getColumnIndex("title")));
				trace("description",
						c.getString(c.getColumnIndex("description")));
				trace("dtstart",
						new DateTime(c.getLong(c.getColumnIndex("dtstart"))));
				trace("eventTimezone",
						c.getString(c.getColumnIndex("eventTimezone")));
				trace("eventLocation", c.getString(c
						.getColumnIndex("eventLocation")));
				trace("dtend",
						new DateTime(c.getLong(c.getColumnIndex("dtend"))));
				trace("duration",
						new DateTime(c.getLong(c.getColumnIndex("duration"))));
				trace("eventStatus",
						c.getString(c.getColumnIndex("eventStatus")));
				trace("organizer",
						c.getString(c.getColumnIndex("organizer")));
				trace("hasAlarm", c.getInt(c.getColumnIndex("hasAlarm")));

				Log.d(TAG, "------- VEvent ----------");
				Log.d("rrulerule", ve.toString());

			} while (c.moveToNext());

			c.close();
		}

		return vevents;
	}

	/**
	 * Logs one key and value pair under TAG; used only for the per-row debug trace.
	 */
	private void trace(String propKey, Object value) {
		Log.d(TAG, propKey + " - " + value);
	}
	

}
