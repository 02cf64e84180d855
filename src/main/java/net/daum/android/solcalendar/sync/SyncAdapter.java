/*
 * Runs calendar sync for this app's accounts and offers static helpers that request, tune or block
 * sync. onPerformSync gates each run on a force-disabled flag and on either a manual request or an
 * elapsed interval, then builds a SyncContext and hands it to a single Syncer shared by all
 * instances. Last-sync time and initial-sync completion are stored as account user data.
 * checkSyncPending and setSyncForceDisabledByCalDAVProvider read and write the same keys, so the
 * static helpers and the running sync share state through AccountManager, not through fields.
 * onStatus reacts to status reports the Syncer sends back.
 */
package net.daum.android.solcalendar.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncInfo;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.Calendar;

import net.daum.android.solcalendar.CalendarApplication;
import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.account.authenticator.AuthenticatorActivity;
import net.daum.android.solcalendar.caldav.profile.CalDAVProfileFactory;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.util.ApplicationUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.NetworkConnectionUtil;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.apache.commons.lang.StringUtils;

public class SyncAdapter extends AbstractThreadedSyncAdapter implements Syncer.OnSyncStatusListener {
	protected final AccountManager mAccountManager;
	protected final Context mContext;
	/**
	 * Static, so every SyncAdapter instance and its cancel requests reach the same Syncer.
	 */
	private static Syncer syncer = null;

	public SyncAdapter(Context paramContext, boolean paramBoolean) {
		super(paramContext, paramBoolean);
		this.mContext = paramContext;
		this.mAccountManager = AccountManager.get(paramContext);
	}

	/**
	 * Creates the shared Syncer on first use and returns the same object afterwards.
	 */
	private final Syncer getSyncer() {
		Syncer sync = null;
		if (syncer == null) {
			syncer = new Syncer(getContext());
		}
		sync = syncer;
		return sync;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// The shared Syncer is obtained before the disabled check, so it exists even when this run
		// returns early.
		Syncer syncer = getSyncer();
		if (checkForceDisabled(account)) {
			return;
		}
		// A manual request, such as one built by getManualBundle, bypasses the interval check
		// below.
		boolean manual = extras != null && extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
		boolean auto = checkUnderPeriodicSyncTime(account);
		boolean underPeriodicSyncTime = manual || auto;
		Log.d("syncrequested", manual + " | " + auto);
		if (underPeriodicSyncTime) {
			SyncContext sContext = null;
			try {
				sContext = SyncContext.createInstance(mContext, account, null);
				syncer.start(sContext, this);
				// Runs only if start returns without throwing, so a failed run leaves the old
				// timestamp and the next periodic attempt is not delayed.
				updateLastSyncTime(account);
			} catch (Exception e) {
				e.printStackTrace();

				DebugUtils.e(getClass().getSimpleName(), e);
			}
			// Runs whether or not the sync threw, so after the first attempt checkSyncPending no
			// longer counts the account as pending its initial sync.
			updateFinishedInitialSync(account);
		}
	}

	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();
		getSyncer().cancel();
	}

	/**
	 * Returns true when no last-sync time is stored, when any value fails to parse, or when at
	 * least one interval has passed since the last sync.
	 */
	private final boolean checkUnderPeriodicSyncTime(Account account) {
		String lastSyncUserData;
		try {
			AccountManager am = AccountManager.get(getContext());
			lastSyncUserData = am.getUserData(account, "SYNC_LAST_TIME_IN_MILLIS");
			if (!StringUtils.isBlank(lastSyncUserData)) {
				long now = Calendar.getInstance().getTimeInMillis();
				long lastSyncInMillis = Long.parseLong(lastSyncUserData);
				// The preference is in seconds, default 3600, and becomes milliseconds here; with
				// a last sync at 10:00, a run at 10:30 gives 1,800,000 < 3,600,000, so it returns
				// false.
				long syncIntervalInMillis = Long.parseLong(PreferenceUtils.getStringSharedPreference(
						getContext().getApplicationContext(),
						"preference_sync_interval",
						"3600"))*1000;
				boolean bool2 = now - lastSyncInMillis >= syncIntervalInMillis;
				return bool2;
			}
		} catch (Exception e) {
			DebugUtils.e(getClass().getSimpleName(), e);
		}
		return true;
	}

	/**
	 * Any non-blank value other than the exact string "false" disables sync; a missing value or an
	 * exception leaves sync enabled.
	 */
	private final boolean checkForceDisabled(Account account) {
		boolean disabled = false;
		try {
			AccountManager am = AccountManager.get(getContext());
			String forceProtected = am.getUserData(account, "SYNC_FORCE_PROTECTED");
			if (!StringUtils.isBlank(forceProtected) && !"false".equals(forceProtected)) {
				disabled = true;
			}
		} catch (Exception e) {
			DebugUtils.e(getClass().getSimpleName(), e);
		}
		return disabled;
	}

	/**
	 * Returns false with no network or on any exception. Otherwise it returns true when the
	 * system's current sync belongs to a syncable account with the same name, type and stored
	 * provider type as this account, or when this account has not yet finished its first sync.
	 */
	public final static boolean checkSyncPending(Account account) {
		boolean isActive = false;
		try {
			Context context = CalendarApplication.getInstance().getBaseContext();
			AccountManager am = AccountManager.get(context);
			if(NetworkConnectionUtil.getInstance().isNetworkConnected()){
				// Only logged; it does not affect the result.
				boolean syncingViaAccount = ContentResolver.isSyncPending(account, CalendarContract.AUTHORITY)
						&& ContentResolver.isSyncActive(account, CalendarContract.AUTHORITY);
				SyncInfo syncinfo = ContentResolver.getCurrentSync();
				if (syncinfo != null && syncinfo.account !=null) {
					if (!AccountInfo.getSyncableAccounts(context).contains(syncinfo.account)) {
						isActive = false;
					} else {
						String provider1 = am.getUserData(account, "USERDATA_CALDAV_PROVIDER_TYPE");
						String provider2 = am.getUserData(syncinfo.account, "USERDATA_CALDAV_PROVIDER_TYPE");
						boolean providerMatches = false;
						// If either account lacks a provider type, the accounts are not treated as
						// matching, even when name and type agree.
						if (!(StringUtils.isBlank(provider1) || StringUtils.isBlank(provider2))) {
							providerMatches = provider1.equals(provider2);
						}
						isActive = providerMatches && account.name.equals(syncinfo.account.name) && account.type.equals(syncinfo.account.type);
					}
				}
				String flag = am.getUserData(account, "SYNC_IS_INITIAL");
				// an account that has not finished its first sync counts as pending
				boolean initial = isActive ? false : StringUtils.isBlank(flag) || "true".equals(flag);
				DebugUtils.d("syncflag", syncingViaAccount + " | " + isActive + " | " + flag + " | " + "true".equals(flag) + " | " + isActive + " | " + initial);
				if (initial) {
					isActive = true;
				}
			}
		} catch (Exception e) {
			DebugUtils.e(SyncAdapter.class.getSimpleName(), e);
			return false;
		}
		return isActive;
	}

	/**
	 * A sync that checkSyncPending reports as pending or running is cancelled first, so the new
	 * manual request replaces it.
	 */
	public final static void requestManualSync(Account account) {
		if (checkSyncPending(account)) {
			ContentResolver.cancelSync(account, CalendarContract.AUTHORITY);
		}
		ContentResolver.requestSync(account, CalendarContract.AUTHORITY,
				getManualBundle());
	}

	/**
	 * Returns true only when a manual sync was actually requested for the account that owns the
	 * event's calendar.
	 */
	public final static boolean requestSyncByEventModel(Context context, EventModel model) {
		try {
			if (model == null || context == null || model.calendarModel == null) {
				return false;
			}
			Account[] accounts = AccountManager.get(context).getAccountsByType("net.daum.android.solcalendar");
			Account account = null;
			CalendarSyncContentHelper ch = new CalendarSyncContentHelper(context);
			// An account must match by name and also list the model's calendar id; a same-named
			// account without that calendar is passed over.
			for (Account a : accounts) {
				if (a.name.equals(model.calendarModel.accountName)) {
					ch.setAccount(a);
					if (ch.getCalendarIdsByAccount(a).contains(model.calendarModel.id)) {
						account = a;
						break;
					}
				}
			}
			boolean syncable = account != null;
			// The && chain stops at the first false, so getIsSyncable is never called with a null
			// account.
			syncable = syncable && 1 == ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY);
			syncable = syncable && !"SolCalendar".equals(model.calendarModel.accountName);
			syncable = syncable && ContentResolver.getMasterSyncAutomatically();
			syncable = syncable && "net.daum.android.solcalendar".equals(model.calendarModel.accountType);
			if (syncable) {
				requestManualSync(account);
				return true;
			}
		} catch (Exception e) {
			DebugUtils.e(SyncAdapter.class.getSimpleName(), e);
		}
		return false;
	}

	/**
	 * Exceptions are caught per account so that one failing account does not stop the loop for the
	 * rest.
	 */
	public final static void setSyncAutomaticallyByCalDAVProvider(Context context, String caldavProviderName, boolean syncAutomatically) {
		for (Account a : AccountInfo.getSyncableAccounts(context)) {
			try {
				if (caldavProviderName.equals(AccountManager.get(context).getUserData(a, "USERDATA_CALDAV_PROVIDER_TYPE"))) {
					ContentResolver.setSyncAutomatically(a, CalendarContract.AUTHORITY, syncAutomatically);
				}
			} catch (Exception e) {
			}
		}
	}

	public final static void setSyncAutomaticallyForAll(Context context, boolean syncAutomatically) {
		for (Account a : AccountInfo.getSyncableAccounts(context)) {
			ContentResolver.setSyncAutomatically(a, CalendarContract.AUTHORITY, syncAutomatically);
		}
	}
	
	/**
	 * Writes the "true"/"false" flag that checkForceDisabled reads at the start of every
	 * onPerformSync.
	 */
	public final static void setSyncForceDisabledByCalDAVProvider(Context context, String caldavProviderName, boolean disabled) {
		AccountManager man = AccountManager.get(context);
		for (Account a : AccountInfo.getSyncableAccounts(context)) {
			try {
				if (caldavProviderName.equals(man.getUserData(a, "USERDATA_CALDAV_PROVIDER_TYPE"))) {
					DebugUtils.d("checkforce", caldavProviderName + " | " + disabled);
					man.setUserData(a, "SYNC_FORCE_PROTECTED", disabled ? "true" : "false");
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Carries SYNC_EXTRAS_MANUAL set to true, which onPerformSync reads to skip its interval
	 * check.
	 */
	public final static Bundle getManualBundle() {
		final Bundle bundle = new Bundle();
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		return bundle;
	}

	private void updateLastSyncTime(Account account) {
		try {
			AccountManager am = AccountManager.get(getContext());
			am.setUserData(account, "SYNC_LAST_TIME_IN_MILLIS", String.valueOf(Calendar.getInstance().getTimeInMillis()));
		} catch (Exception e) {
			DebugUtils.e(getClass().getSimpleName(), e);
		}
	}

	private void updateFinishedInitialSync(Account account) {
		try {
			AccountManager am = AccountManager.get(getContext());
			am.setUserData(account, "SYNC_IS_INITIAL", "false");
		} catch (Exception e) {
			DebugUtils.e(getClass().getSimpleName(), e);
		}
	}

	@Override
	public void onStatus(int statusCode, SyncContext syncContext) {
		try {
			// Only status code 1 is handled; every other code is ignored.
			if (statusCode == 1) {
				if (syncContext != null && syncContext.account != null ) {
					AccountManager am = AccountManager.get(getContext());
					String res = am.getUserData(syncContext.account, "CALDAV_AUTH_SUCCEED");
					String provider = am.getUserData(syncContext.account, "USERDATA_CALDAV_PROVIDER_TYPE");
					DebugUtils.d("syncstatus", statusCode + " | " + syncContext.account.name);
					// Opens the authenticator intent only when the account's auth flag is exactly
					// "true", its provider type is supported, and the app is in the foreground.
					if (!StringUtils.isBlank(res) && "true".equals(res)
							&& !StringUtils.isBlank(provider) && CalDAVProfileFactory.isSupportedProvider(provider)
							&& ApplicationUtils.isForeGroundRunningTask()) {
						Intent intent = AuthenticatorActivity.createIntentAsNewPasswordAsNewTask(getContext(), syncContext.account, provider); 
						CalendarApplication.getInstance().startActivity(intent);
					}
				}
			}
			
		} catch (Exception e) {
			DebugUtils.e(getClass().getSimpleName(), e);
		}
	}	
}
