/*
 * Holds the settings for one sync run, built from an account's AccountManager user data: the
 * CalDAV profile with its password, a date window around the current time, and whether server data
 * wins. createInstance returns null when the account has no stored provider type, and callers
 * receive that null.
 */
package net.daum.android.solcalendar.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.Calendar;

import net.daum.android.solcalendar.caldav.profile.CalDAVProfile;
import net.daum.android.solcalendar.caldav.profile.CalDAVProfileFactory;

public class SyncContext {
	
	private static final String TAG = "SyncContext";
	
	public CalDAVProfile caldavProfile = null;
	public Account account = null;
	/**
	 * Set to false by createInstance and not changed there.
	 */
	public boolean forceUpdateFromServer = false; // server's value is priority.
	public Calendar rangeStart = null;
	public Calendar rangeEnd = null;
	public boolean serverWins = false;
	
	public static final SyncContext createInstance(final Context context, final Account account, final Bundle bundle) {
		AccountManager accMan = AccountManager.get(context);
		String caldavProvider = accMan.getUserData(account, "USERDATA_CALDAV_PROVIDER_TYPE");
		SyncContext ctx = new SyncContext();
		ctx.account = account;
		ctx.forceUpdateFromServer = false;
		// Without a provider type no profile can be built, so the half-filled context is dropped
		// and null is returned.
		if(caldavProvider == null) {
			ctx = null;
		} else {
			// For "User Custom", the profile is built from the stored root URL instead of from the
			// provider name.
			if ("User Custom".equals(caldavProvider)) {
				ctx.caldavProfile = CalDAVProfileFactory.create(
						account.name, 
						Uri.parse(accMan.getUserData(account, "USERDATA_CALDAV_PROVIDER_TYPE_CUSTOM_ROOT_URL")));
			}
			else {
				ctx.caldavProfile = CalDAVProfileFactory.create(account.name, caldavProvider);
			}
			ctx.caldavProfile.setPassword(accMan.getPassword(account));
			
			// Both range ends start at the current instant and shift a single field, so each keeps
			// the current time of day.
			Calendar now = Calendar.getInstance();
			ctx.rangeStart = Calendar.getInstance();
			ctx.rangeEnd = Calendar.getInstance();
			String startId = accMan.getUserData(account, "USERDATA_SYNC_RANGE_PAST");

			// Past-range ids 0 to 5 mean 14 days, 1, 3 and 6 months, and 1 and 2 years back; any
			// other value, including null, falls back to 3 months.
			if ("0".equals(startId)) {
				// A lenient Calendar rolls out-of-range days over: on the 5th, day 5 - 14 = -9
				// resolves to a date exactly 14 days earlier in the previous month.
				ctx.rangeStart.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH)-14);
			} else if ("1".equals(startId)) {
				ctx.rangeStart.set(Calendar.MONTH, now.get(Calendar.MONTH)-1);
			} else if ("2".equals(startId)) {
				ctx.rangeStart.set(Calendar.MONTH, now.get(Calendar.MONTH)-3);
			} else if ("3".equals(startId)) {
				ctx.rangeStart.set(Calendar.MONTH, now.get(Calendar.MONTH)-6);
			} else if ("4".equals(startId)) {
				ctx.rangeStart.set(Calendar.YEAR, now.get(Calendar.YEAR)-1);
			} else if ("5".equals(startId)) {
				ctx.rangeStart.set(Calendar.YEAR, now.get(Calendar.YEAR)-2);
			} else {
				ctx.rangeStart.set(Calendar.MONTH, now.get(Calendar.MONTH)-3);
			}
			
			String endId = accMan.getUserData(account, "USERDATA_SYNC_RANGE_FUTURE");

			// Future-range ids 0 to 5 mean 1, 3 and 6 months, and 1, 2 and 3 years ahead; any
			// other value falls back to 6 months.
			if ("0".equals(endId)) {
				ctx.rangeEnd.set(Calendar.MONTH, now.get(Calendar.MONTH)+1);
			} else if ("1".equals(endId)) {
				ctx.rangeEnd.set(Calendar.MONTH, now.get(Calendar.MONTH)+3);
			} else if ("2".equals(endId)) {
				ctx.rangeEnd.set(Calendar.MONTH, now.get(Calendar.MONTH)+6);
			} else if ("3".equals(endId)) {
				ctx.rangeEnd.set(Calendar.YEAR, now.get(Calendar.YEAR)+1);
			} else if ("4".equals(endId)) {
				ctx.rangeEnd.set(Calendar.YEAR, now.get(Calendar.YEAR)+2);
			} else if ("5".equals(endId)) {
				ctx.rangeEnd.set(Calendar.YEAR, now.get(Calendar.YEAR)+3);
			} else {
				ctx.rangeEnd.set(Calendar.MONTH, now.get(Calendar.MONTH)+6);
			}
			
			// parseBoolean gives false for null or any string other than "true" in any case, so
			// server-wins is off unless it is explicitly stored.
			ctx.serverWins = Boolean.parseBoolean(accMan.getUserData(account, "SYNC_SERVER_WINS"));
		}
		return ctx;
	}
}
