/*
 * Runs the calendar sync accounts screen: one group of rows for the app's own syncable accounts
 * and one for com.google device accounts, plus sync interval and sync range settings. onCreate
 * builds both groups from AccountInfo. Resume, the sync status observer, edit mode changes and
 * checkbox toggles then refresh rows through updateSummaryAndCheckByAccount, which picks the own
 * or system variant to set the checkbox, summary, sync button and animation. The edit mode flag
 * and the observer handle are shared state; the observer is registered in onCreate and onResume
 * and removed in onPause. New accounts arrive from a selector activity's result, and deletion
 * passes through a confirmation dialog and AccountManager.
 */
package net.daum.android.solcalendar.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.settings.CheckBoxPreferenceForSyncAccount.OnItemDeleteButtonClickListener;
import net.daum.android.solcalendar.settings.CheckBoxPreferenceForSyncAccount.OnItemSyncButtonClickListener;
import net.daum.android.solcalendar.settings.CustomPreferenceCategory.OnWidgetClickListener;
import net.daum.android.solcalendar.sync.SyncAdapter;
import net.daum.android.solcalendar.util.ActivityUtils;
import net.daum.android.solcalendar.util.DStringUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.NetworkConnectionUtil;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder.CustomPopupDialogOnDismissListener;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;
import net.daum.mf.tiara.TiaraPreferenceBaseActivity;

import org.apache.commons.lang.StringUtils;

public class PreferenceAccountActivity extends TiaraPreferenceBaseActivity
		implements OnPreferenceChangeListener, OnItemDeleteButtonClickListener, OnPreferenceClickListener {

    public static final int REQUEST_ADD_ACCOUNT = 1;
	public static final int REQUEST_START_ACCOUNT_PREFERENCE = 2;
	public static final int REQUEST_ADD_ACCOUNT_EXIT_IF_RESULT_OK = 3;
    /**
     * Intent action checked in onCreate; when present, the account selector opens at once with
     * REQUEST_ADD_ACCOUNT_EXIT_IF_RESULT_OK.
     */
    public static final String ACTION_ADD_ACCOUNT = "net.daum.android.solcalendar.ACCOUNT_SETTING_ADD";

	/**
	 * Set in onCreate before the rows are built, because addOwnAccountList reads last sync times
	 * through it.
	 */
	private AccountManager mAccountManager = null;
	/**
	 * Pushed to every own-account row on each status refresh, and cleared first by the back key.
	 */
	private boolean mOwnAccountEditMode = false;
	/**
	 * Null means no observer is registered, so start and stop can each be called repeatedly
	 * without double registration or double removal.
	 */
	private Object mSyncObserverHandle = null;

	/**
	 * A request code of -1 makes the overload below start the selector without waiting for a
	 * result.
	 */
	private static final void startAccountSelectorActivity(Activity callee) {
		startAccountSelectorActivity(callee, -1);
	}

    private static final void startAccountSelectorActivity(Activity callee, int requestCode) {
        ArrayList<Account> accounts = AccountInfo.getSyncableAccounts(callee);
        // When the syncable list holds exactly ten accounts, only a limit dialog is shown and the
        // selector does not open.
        if (accounts.size() == 10) { // 최대 10개 계정 추가 가능
            new CustomPopupDialogBuilder(callee).setMessage(R.string.preference_account_limit_count)
                .setPositiveButtonText(R.string.ok).create().show();
        } else {
            if (requestCode == -1) {
                callee.startActivity(new Intent(callee, PreferenceAddAccountSelectorActivity.class));
            } else {
                callee.startActivityForResult(new Intent(callee, PreferenceAddAccountSelectorActivity.class),
                    requestCode);
            }
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView; the custom title layout is then installed right
		// after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.preference_account_custom_titlebar_with_add);

		mAccountManager = AccountManager.get(getBaseContext());
		// The XML defines the two categories and the sync preferences, so it must load before
		// createAccountList, which looks them up by key.
		addPreferencesFromResource(R.xml.preference_account);
		// Needed before createAccountList because adding a row calls updateAccountListViewState,
		// which finds the empty layer and bottom container in this layout.
		setContentView(R.layout.preference_account_listview);

		createAccountList();

		startSyncStatusObserver();
		updateAccountsStatus();
		initializeContentViewsEvents();

        // An intent built by startActivityForNewAccount opens the selector right away, and a
        // cancel there closes this screen too (see onActivityResult).
        if (ACTION_ADD_ACCOUNT.equals(getIntent().getAction())) {
            startAccountSelectorActivity(this, REQUEST_ADD_ACCOUNT_EXIT_IF_RESULT_OK);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		TiaraEventTrackParamsBuilder paramsBuilder = TiaraEventTrackParamsBuilder
				.createPageParamBuilder(
						"SolCalendar",
						"setting", "sync_account", getPageUniqueId(), null);
		TiaraManager.getInstance().trackEvent(paramsBuilder);
		// Registration is skipped if onCreate already registered, and onPause removed it, so
		// resuming re-registers and refreshes rows that may have changed meanwhile.
		startSyncStatusObserver();
		updateAccountsStatus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopSyncStatusObserver();
	}

	private void initializeContentViewsEvents() {
		getListView().setDividerHeight(0);
		findViewById(R.id.new_account_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startAccountSelectorActivity(PreferenceAccountActivity.this, REQUEST_ADD_ACCOUNT);
			}
		});
		findViewById(R.id.new_account_btn_in_no_accounts_layer).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						startAccountSelectorActivity(PreferenceAccountActivity.this, REQUEST_ADD_ACCOUNT);
					}
				});
		// The custom title's home view just finishes the activity, bypassing onBackPressed and so
		// not leaving edit mode first.
		findViewById(R.id.home).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title)).setText(R.string.preference_account);
		findViewById(R.id.sync_all_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSyncAll();
			}
		});

		// Opens the system sync settings filtered by the extra to the com.android.calendar
		// authority. If no activity handles that, it falls back to the add-account screen with the
		// same filter. If both fail it logs the second error and returns; if the fallback started,
		// the first error is still logged.
		getDeviceGroup().setOnWidgetClickListener(new OnWidgetClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Intent intent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
					intent.putExtra("authorities", new String[] { "com.android.calendar" });
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
						intent.putExtra("authorities", new String[] { "com.android.calendar" });
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						DebugUtils.e(getClass().getSimpleName(),
								DeviceUtils.getDeviceName() + ": \n" + ex.getMessage());
						return;
					}
					DebugUtils.e(getClass().getSimpleName(), DeviceUtils.getDeviceName() + ": \n"
							+ e.getMessage());
				}
			}
		});

		// The header widget toggles delete-edit mode for own-account rows only.
		getOwnGroup().setOnWidgetClickListener(new OnWidgetClickListener() {
			@Override
			public void onClick(View view) {
				setOwnAccountEditMode(!mOwnAccountEditMode);
			}
		});

		CustomListDialogPreference intervalPref = (CustomListDialogPreference) findPreference("preference_sync_interval");
		intervalPref.setOnPreferenceClickListener(this);
		// Shows the stored choice at startup; later changes update the summary in
		// performOnIntervalChanged.
		intervalPref.setSummary(intervalPref.getEntry());
		// Has its own change listener, so the activity-level onPreferenceChange, which casts to an
		// account row, is never reached from this preference.
		intervalPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return performOnIntervalChanged(preference, newValue);
			}
		});
		Preference hiddenPref = findPreference("preference_sync_range");
		hiddenPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return performOnRangeClick();
			}
		});
	}

	/**
	 * Matches by name only, against the own syncable accounts, and returns the first match or null
	 * when none has that name.
	 */
	private Account getAccountByName(String name) {
		Account targetAccount = null;
		List<Account> accounts = AccountInfo.getSyncableAccounts(getBaseContext());
		for (Account account : accounts) {
			if (account.name.equals(name)) {
				targetAccount = account;
				break;
			}
		}
		return targetAccount;
	}

	private CustomPreferenceCategory getOwnGroup() {
		return (CustomPreferenceCategory) findPreference("preference_account_caldav_category");
	}

	private CustomPreferenceCategory getDeviceGroup() {
		return (CustomPreferenceCategory) findPreference("preference_account_device_category");
	}

	// ////////////////////////////////////////////////////////
	// other callbacks
	// ////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {
		if (mOwnAccountEditMode) {
			setOwnAccountEditMode(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Calls the superclass directly, so unlike the back key it leaves the screen even while
		// edit mode is on.
		case android.R.id.home:
			super.onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the data intent is expected to carry the new Account under
		// "account_parcelable", and it becomes a new own-account row.
		if (requestCode == REQUEST_ADD_ACCOUNT) {
			if (resultCode == RESULT_OK) {
				Account account = data.getParcelableExtra("account_parcelable");
				addOwnAccountList(account);
			}
		} else if (requestCode == REQUEST_ADD_ACCOUNT_EXIT_IF_RESULT_OK) {
			if (resultCode == RESULT_OK) {
				Account account = data.getParcelableExtra("account_parcelable");
				addOwnAccountList(account);
			} else if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}

	}

	// ////////////////////////////////////////////////////////
	// ui
	// ////////////////////////////////////////////////////////

	private void createAccountList() {
		// own sync accounts
		ArrayList<Account> accounts = AccountInfo.getSyncableAccounts(getBaseContext());
		// Each call adds a row and re-evaluates which views are visible, so the empty state is
		// right even when only one group has rows.
		for (final Account account : accounts) {
			addOwnAccountList(account);
		}

		// device (Google) accounts
		accounts = AccountInfo.getSyncableAccounts(getBaseContext(), "com.google");
		for (final Account account : accounts) {
			addSystemAccountList(account);
		}
	}

	/**
	 * Own-account rows get the checkbox change listener, a delete button and a sync button that
	 * asks SyncAdapter for a manual sync.
	 */
	private void addOwnAccountList(final Account account) {
		final CheckBoxPreferenceForSyncAccount accountPrefItem = CheckBoxPreferenceForSyncAccount.newInstance(
				getBaseContext(), account);
		// The last time comes from the account's user data; see
		// getAccountsUserLastSyncTimeInMillis for the fallback when none is stored.
		accountPrefItem.setLastTime(getAccountsUserLastSyncTimeInMillis(account));
		accountPrefItem.setOnPreferenceChangeListener(this);
		accountPrefItem.setOnItemItemSyncButtonClickListener(new OnItemSyncButtonClickListener() {
			@Override
			public void onItemSyncButtonClick(CheckBoxPreferenceForSyncAccount item) {
				SyncAdapter.requestManualSync(account);
			}
		});
		accountPrefItem.setOnItemDeleteButtonClickListener(this);
		getOwnGroup().addPreference(accountPrefItem);
		updateSummaryAndCheckByAccount(accountPrefItem, account);
		updateAccountListViewState();
	}

	/**
	 * Device rows have no checkbox, no delete handler and no change listener; their last time
	 * comes from the framework's sync status, or -1 if unavailable.
	 */
	private void addSystemAccountList(final Account account) {
		final CheckBoxPreferenceForSyncAccount accountPrefItem = CheckBoxPreferenceForSyncAccount.newInstance(
				getBaseContext(), account);
		accountPrefItem.setLastTime(getAccountsSystemLastSyncTimeInMillis(account));
		accountPrefItem.setOnItemItemSyncButtonClickListener(new OnItemSyncButtonClickListener() {
			@Override
			public void onItemSyncButtonClick(CheckBoxPreferenceForSyncAccount item) {
				// Cancels any running calendar sync for the account before requesting a fresh one,
				// so the button restarts rather than queues behind the current run.
				ContentResolver.cancelSync(account, CalendarContract.AUTHORITY);
				ContentResolver.requestSync(account, CalendarContract.AUTHORITY, new Bundle());
			}
		});
		accountPrefItem.setUseCheckBox(false);
		getDeviceGroup().addPreference(accountPrefItem);
		updateSummaryAndCheckByAccount(accountPrefItem, account);
		updateAccountListViewState();
	}

	private void removeAccount(final CheckBoxPreferenceForSyncAccount target) {
		// Created on the UI thread, so AccountManager delivers the callback there and it may touch
		// the preference tree.
		final Handler handler = new Handler();
		final AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
			@Override
			public void run(final AccountManagerFuture<Boolean> future) {
				getOwnGroup().removePreference(target);
				setOwnAccountEditMode(false);
			}
		};
		AccountManager manager = AccountManager.get(getBaseContext());
		manager.removeAccount(target.getTargetAccount(), callback, handler);
		manager.setUserData(target.getTargetAccount(), "SYNC_IS_INITIAL", "true");
	}

	/**
	 * Only own-account rows register this listener, so the cast holds; the origin check still
	 * routes system accounts to a no-op that accepts the change.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Account targetAccount = ((CheckBoxPreferenceForSyncAccount) preference).getTargetAccount();
		if (AccountInfo.isOriginOwnSync(targetAccount)) {
			return performOwnAccountPreferenceChange(preference, newValue);
		} else {
			return performSystemAccountPreferenceChange(preference, newValue);
		}
	}

	private boolean performOwnAccountPreferenceChange(Preference preference, Object newValue) {
		CheckBoxPreferenceForSyncAccount pref = (CheckBoxPreferenceForSyncAccount) preference;
		Account account = getAccountByName(pref.getTargetAccount().name);
		// Turning sync on enables automatic sync and also requests an immediate manual sync;
		// turning it off only disables automatic sync. A null lookup skips both, yet true is still
		// returned, so the checkbox keeps its new state.
		boolean syncEnable = ((Boolean) newValue).booleanValue();
		if (syncEnable && account != null) {
			ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
			SyncAdapter.requestManualSync(account);
			updateSummaryAndCheckByAccount(pref, account);
		} else if (account != null) {
			ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, false);
			updateSummaryAndCheckByAccount(pref, account);
		}
		return true;
	}

	private boolean performSystemAccountPreferenceChange(Preference preference, Object newValue) {
		return true;
	}

	/**
	 * Returning true reports the click as handled, and it is used for the interval preference's
	 * click.
	 */
	public boolean onPreferenceClick(Preference preference) {
		return true;
	}

	public void onItemDeleteButtonClick(final CheckBoxPreferenceForSyncAccount item) {
		new CustomPopupDialogBuilder(this)
				.setTitle(R.string.account_pref_delete_sync_account_title)
				.setMessage(R.string.account_pref_delete_sync_account_msg)
				.setNegativeButtonText(R.string.cancel)
				.setPositiveButtonText(R.string.ok)
				.setCustomPopupDialogOnDismissListener(new CustomPopupDialogOnDismissListener() {
					@Override
					public void onDismiss(int whichButtonType, int itemPosition) {
						// 1: positive button
						if (1 == whichButtonType) {
							removeAccount(item);
						}
					}
				}).create().show();
	}

	/**
	 * The refresh order matters: rows pick up the new mode first, then group and empty-layer
	 * visibility are recomputed.
	 */
	private void setOwnAccountEditMode(boolean editMode) {
		mOwnAccountEditMode = editMode;
		updateAccountsStatus();
		updateAccountListViewState();
	}

	private void updateAccountsStatus() {
		ArrayList<Account> accounts = AccountInfo.getSyncableAccounts(getBaseContext());
		CheckBoxPreferenceForSyncAccount caldavPref, googlePref;
		for (Account account : accounts) {
			// Preference keys are account type and name, so rows are found by both. A row that is
			// missing gives null, and the update methods skip it.
			caldavPref = (CheckBoxPreferenceForSyncAccount) findPreference(account.type + "/" + account.name);
			updateSummaryAndCheckByAccount(caldavPref, account);
		}
		accounts = AccountInfo.getSyncableAccounts(getBaseContext(), "com.google");
		for (Account account : accounts) {
			googlePref = (CheckBoxPreferenceForSyncAccount) findPreference(account.type + "/" + account.name);
			updateSummaryAndCheckByAccount(googlePref, account);
		}
	}

	/**
	 * Example: zero own rows and one device row shows the list and bottom bar but hides the own
	 * group and the range and interval settings, since those apply only to own accounts. Zero rows
	 * in both shows only the no-accounts layer.
	 */
	private void updateAccountListViewState() {
		boolean availOwn = getOwnGroup().getPreferenceCount() > 0;
		boolean availSys = getDeviceGroup().getPreferenceCount() > 0;
		if (!availOwn && !availSys) {
			(findViewById(R.id.no_accounts_layer)).setVisibility(View.VISIBLE);
			(findViewById(R.id.bottom_container)).setVisibility(View.GONE);
			getListView().setVisibility(View.GONE);
		} else {
			(findViewById(R.id.no_accounts_layer)).setVisibility(View.GONE);
			(findViewById(R.id.bottom_container)).setVisibility(View.VISIBLE);
			getListView().setVisibility(View.VISIBLE);
		}
		if (availOwn) {
			getOwnGroup().setVisibility(View.VISIBLE);
			((ViewResolvedPreference) findPreference("preference_sync_range")).setVisibility(View.VISIBLE);
			((ViewResolvedPreference) findPreference("preference_sync_interval")).setVisibility(View.VISIBLE);
		} else {
			getOwnGroup().setVisibility(View.GONE);
			((ViewResolvedPreference) findPreference("preference_sync_range")).setVisibility(View.GONE);
			((ViewResolvedPreference) findPreference("preference_sync_interval")).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when the row's account syncs automatically and the network is up, or when
	 * the account is null; the sync-all methods use that result to decide whether to request a
	 * sync.
	 */
	private boolean updateSummaryAndCheckByAccount(Preference p, Account account) {
		if (AccountInfo.isOriginOwnSync(account)) {
			return updateOwnAccountsSummaryAndCheck(p, account);
		} else {
			return updateSystemAccountsSummaryAndCheck(p, account);
		}
	}

	private boolean updateOwnAccountsSummaryAndCheck(Preference p, Account account) {
		boolean updateResult = false;
		if (account != null) {
			CheckBoxPreferenceForSyncAccount targetPref = (CheckBoxPreferenceForSyncAccount) p;
			if (targetPref != null) {
				// Edit mode is set only when it differs, so repeated refreshes do not reapply the
				// same state.
				if (targetPref.getEditMode() != mOwnAccountEditMode) {
					targetPref.setEditMode(mOwnAccountEditMode);
				}

				if (ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY)) {
					targetPref.setChecked(true);
					// Example: automatic sync on but offline gives a checked row with the
					// network-fail summary, a hidden but space-keeping sync button and a false
					// result, so sync-all skips it.
					if (NetworkConnectionUtil.getInstance().isNetworkConnected() == false) {
						targetPref.stopSyncAnimation();
						targetPref.setSummary(getString(R.string.preference_account_summary_networkfail));
						targetPref.setSyncButtonVisibility(View.INVISIBLE);
					} else {
						// Pending state comes from SyncAdapter here, whereas device accounts read
						// a "pending" entry from AccountInfo status data.
						boolean isPendingOrActive = SyncAdapter.checkSyncPending(account);
						targetPref.setSyncButtonVisibility(View.VISIBLE);
						targetPref
								.setSummary(isPendingOrActive ? getString(R.string.preference_account_summary_pending)
										: getString(R.string.preference_account_summary_completed));
						if (isPendingOrActive) {
							targetPref.startSyncAnimation();
						} else {
							targetPref.stopSyncAnimation();
							// The time is refreshed only once no sync is pending or active, so a
							// finished run shows its new time.
							targetPref.setLastTime(getAccountsUserLastSyncTimeInMillis(account));
						}
						updateResult = true;
					}
				} else {
					// A turned-off account returns false, hides the sync button entirely and stops
					// any animation.
					targetPref.setChecked(false);
					targetPref.setSyncButtonVisibility(View.GONE);
					targetPref.setSummary(getString(R.string.preference_account_summary_turnoff));
					targetPref.stopSyncAnimation();
					updateResult = false;
				}
			}
		} else {
			// A null account reports true with no row change, while a null row with a real account
			// falls through and reports false.
			updateResult = true;
		}
		return updateResult;
	}

	private boolean updateSystemAccountsSummaryAndCheck(Preference p, Account account) {
		boolean updateResult = false;
		if (account != null) {
			CheckBoxPreferenceForSyncAccount targetPref = (CheckBoxPreferenceForSyncAccount) p;
			if (targetPref != null) {
				if (ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY)) {
					targetPref.setChecked(true);

					if (NetworkConnectionUtil.getInstance().isNetworkConnected() == false) {
						targetPref.stopSyncAnimation();
						targetPref.setSummary(getString(R.string.preference_account_summary_networkfail));
						targetPref.setSyncButtonVisibility(View.INVISIBLE);
					} else {
						// A missing status entry counts as not pending, so the row shows the
						// completed summary.
						Boolean isPending = (Boolean) AccountInfo
								.getSyncableAccountStatusData(account, "pending");
						if (isPending == null) {
							isPending = false;
						}
						boolean isPendingOrActive = isPending;
						targetPref.setSyncButtonVisibility(View.VISIBLE);
						targetPref
								.setSummary(isPendingOrActive ? getString(R.string.preference_account_summary_pending)
										: getString(R.string.preference_account_summary_completed));
						if (isPendingOrActive) {
							targetPref.startSyncAnimation();
						} else {
							targetPref.stopSyncAnimation();
							targetPref.setLastTime(getAccountsSystemLastSyncTimeInMillis(account));
						}
						updateResult = true;
					}
				} else {
					targetPref.setChecked(false);
					targetPref.setSyncButtonVisibility(View.GONE);
					targetPref.setSummary(getString(R.string.preference_account_summary_turnoff));
					targetPref.stopSyncAnimation();
					updateResult = false;
				}
			}
		} else {
			updateResult = true;
		}
		return updateResult;
	}

	/**
	 * The stored value is a decimal string of milliseconds; when it is missing or empty the
	 * current time is returned, so an account with no record shows "now".
	 */
	private long getAccountsUserLastSyncTimeInMillis(Account account) {
		String millis = mAccountManager.getUserData(account, "SYNC_LAST_TIME_IN_MILLIS");
		if (!DStringUtils.isEmpty(millis)) {
			return Long.parseLong(millis);
		} else {
			long current = Calendar.getInstance().getTimeInMillis();
			return current;
		}
	}

	/**
	 * Returns -1 when no last success time is recorded or when reading the status throws;
	 * Throwable is caught, so a wrong value type also ends in -1 after logging.
	 */
	private long getAccountsSystemLastSyncTimeInMillis(Account account) {
		long lastSyncTime = -1;
		try {
			Long lastSuccessTime = (Long) AccountInfo.getSyncableAccountStatusData(account,
					"lastSuccessTime");
			if (lastSuccessTime != null) {
				lastSyncTime = lastSuccessTime.longValue();
			}
		} catch (Throwable ex) {
			DebugUtils.e(PreferenceAccountActivity.class.getSimpleName(), ex, new Object[] {});
		}
		return lastSyncTime;
	}

	private void startSyncStatusObserver() {
		if (mSyncObserverHandle == null) {
			// Listens for both active and pending changes, the two states the rows show through
			// the pending summary and animation.
			mSyncObserverHandle = ContentResolver
					.addStatusChangeListener(
							ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE
									| ContentResolver.SYNC_OBSERVER_TYPE_PENDING, mSyncStatusObserver);
		}
	}

	private void stopSyncStatusObserver() {
		if (mSyncObserverHandle != null) {
			ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
			mSyncObserverHandle = null;
		}
	}

	/**
	 * The framework calls this off the main thread, so the refresh is posted to the UI thread
	 * before it touches preference rows.
	 */
	private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {

		@Override
		public void onStatusChanged(int which) {
			runOnUiThread(new Runnable() {
				public void run() {
					updateAccountsStatus();
				}
			});
		}
	};

	/**
	 * Own accounts are handled first, then device accounts; each row is refreshed before its sync
	 * request.
	 */
	private void doSyncAll() {
		doCalDAVSyncAll();
		doSystemSyncAll();
	}

	private void doCalDAVSyncAll() {
		List<Account> accounts = AccountInfo.getSyncableAccounts(getBaseContext());
		for (Account account : accounts) {
			CheckBoxPreferenceForSyncAccount caldavPref = (CheckBoxPreferenceForSyncAccount) findPreference(account.type + "/" + account.name);
			if (caldavPref != null && caldavPref.isChecked()) {
			}
			// The refresh also decides eligibility: a sync is requested only when the account
			// syncs automatically and the device is online.
			if (updateSummaryAndCheckByAccount(caldavPref, account)) {
				SyncAdapter.requestManualSync(account);
			}
		}
	}

	private void doSystemSyncAll() {
		List<Account> accounts = AccountInfo.getSyncableAccounts(getBaseContext(),
				"com.google");
		for (Account account : accounts) {
			CheckBoxPreferenceForSyncAccount googlePref = (CheckBoxPreferenceForSyncAccount) findPreference(account.type + "/" + account.name);
			if (updateSummaryAndCheckByAccount(googlePref, account)) {
				// As with the per-row button, any running calendar sync is cancelled first so the
				// request starts a fresh run.
				ContentResolver.cancelSync(account, CalendarContract.AUTHORITY);
				ContentResolver.requestSync(account, CalendarContract.AUTHORITY, new Bundle());
			}
		}
	}

	private boolean performOnIntervalChanged(Preference preference, Object value) {
		String stringValue = String.valueOf(value);
		String depth2 = "sync_interval " + stringValue;
		// depth2 always starts with a fixed prefix, so it is never blank and the change is always
		// tracked.
		if (!StringUtils.isBlank(depth2)) {
			TiaraEventTrackParamsBuilder paramsBuilder = TiaraEventTrackParamsBuilder.createBuilder(
					"SolCalendar",
					"setting",
					"home", depth2, getPageUniqueId(), null, getClickRawPosX(),
					getClickRawPosY());
			TiaraManager.getInstance().trackEvent(paramsBuilder);
		}

		CustomListDialogPreference singPref = (CustomListDialogPreference) preference;
		// The summary shows the entry label that pairs with the chosen value, not the raw value.
		int index = singPref.findIndexOfValue(stringValue);
		CharSequence[] entries = singPref.getEntries();
		singPref.setSummary(entries[index]);
		List<Account> accounts = AccountInfo.getSyncableAccounts(getBaseContext());
		for (Account account : accounts) {
			long interval = Long.parseLong(stringValue);
			// The existing periodic sync, which has empty extras, is removed first so only one
			// period stays per account. Example: "3600" removes it and adds a 3600-second period,
			// while "-1" leaves the account with no periodic sync.
			ContentResolver.removePeriodicSync(account, CalendarContract.AUTHORITY, new Bundle());
			if (interval > -1) {
				ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, new Bundle(), interval);
			}
		}
		// Returning true lets the preference save the new value.
		return true;
	}

	private boolean performOnRangeClick() {
		Intent intent = new Intent(getBaseContext(), PreferenceSyncCalendarActivity.class);
		startActivity(intent);
		// Called right after startActivity so it applies to this activity switch.
		ActivityUtils.overrideStartActivity(this);
		return true;
	}

    /**
     * 계정관리 Activity를 실행하고 계정 추가 화면을 바로 엽니다.
     * 계정 추가가 취소되면(RESULT_CANCELED) 계정관리 Activity를 종료합니다.
     */
    public static final void startActivityForNewAccount(Context callee) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the caller may be a non-Activity Context, from
        // which Android will not start an activity without it.
        final Intent intent = new Intent(callee, PreferenceAccountActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_ADD_ACCOUNT);
        callee.startActivity(intent);
    }
}
