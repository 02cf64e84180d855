/*
 * Collects a user name, password and, for a custom server, a CalDAV root URL, checks them against
 * the server off the main thread, and then either registers a new Android account or replaces the
 * stored password of an existing one. The intent action picks the mode in onCreate and picks the
 * finish path again in onAuthenticationResult; a missing action counts as new account in both
 * places. handleLogin validates the form and starts UserLoginTask, whose result flows into
 * onAuthenticationResult. The fields mUsername, mSelectedCalDAVProvider and mCaldavRoot carry
 * state from the form through the task to finishLoginAsNewAccount, while progress dialog id 1
 * stays up until the task ends or is cancelled.
 */
package net.daum.android.solcalendar.account.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.caldav.profile.CalDAVProfile;
import net.daum.android.solcalendar.caldav.profile.CalDAVProfileFactory;
import net.daum.android.solcalendar.sync.SyncAdapter;
import net.daum.android.solcalendar.task.TaskAlertDao;
import net.daum.android.solcalendar.task.TasksContract;
import net.daum.android.solcalendar.tiara.TiaraAccountAuthenticatorBaseActivity;
import net.daum.android.solcalendar.util.DStringUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.NetworkConnectionUtil;
import net.daum.android.solcalendar.view.widget.ClearableEditText;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

import org.apache.commons.lang.StringUtils;

/**
 * Activity which handles adding a CalDAV account as well as re-entering its password.
 * 
 */
public class AuthenticatorActivity extends TiaraAccountAuthenticatorBaseActivity {

    /**
     * Log tag used by UserLoginTask when reporting failures through DebugUtils.
     */
    private static final String TAG = "AuthenticatorActivity";

    /**
     * These two action strings select the screen's mode in onCreate and the finish path in
     * onAuthenticationResult, so both places must agree on them.
     */
    public static final String ACTION_NEW_ACCOUNT = "net.daum.android.solcalendar.ACCOUNT_LOGIN";
    public static final String ACTION_NEW_PASSWORD = "net.daum.android.solcalendar.ACCOUNT_NEW_PASSWORD";

    /**
     * PARAM KEYS *
     */
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_AUTHTOKEN_TYPE = "authtokenType";
    /**
     * Key for the Account parcelable; password mode needs it, since handleLogin returns without a
     * message when it is absent, and finishActivity also writes it into the result.
     */
    public static final String EXTRA_PARCELBLE_ACCOUNT = "account_parcelable";
    public static final String EXTRA_CALDAV_PROVIDER_TYPE = "caldav_provider";
    public static final String EXTRA_IS_SHOW_BUILTIN_ACCOUNTLIST_AFTER_LOGIN = "EXTRA_SHOW_BUILTIN_ACCOUNTLIST_AFTER_LOGIN";

    /**
     * A fixed marker rather than a server-issued token: onAuthenticationResult only tests that it
     * is non-empty, and finishLoginAsNewAccount stores it as the account's auth token.
     */
    public static final String STATUS_SUCCESS = "success_auth_token";

    /**
     * Builds a password re-entry intent; SINGLE_TOP reuses an instance already on top of the task.
     * account must be non-null because account.name is read.
     */
    public static final Intent createIntentAsNewPassword(Context context, Account account, String caldavProviderType) {
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(AuthenticatorActivity.ACTION_NEW_PASSWORD);
        intent.putExtra(AuthenticatorActivity.EXTRA_USERNAME, account.name);
        intent.putExtra(AuthenticatorActivity.EXTRA_CALDAV_PROVIDER_TYPE, caldavProviderType);
        intent.putExtra(AuthenticatorActivity.EXTRA_PARCELBLE_ACCOUNT, account);

        return intent;
    }

    /**
     * Same extras as createIntentAsNewPassword, but setFlags replaces all flags with NEW_TASK,
     * which a caller starting the activity from a non-activity context needs.
     */
    public static final Intent createIntentAsNewPasswordAsNewTask(Context context, Account account,
                                                                  String caldavProviderType) {
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(AuthenticatorActivity.ACTION_NEW_PASSWORD);
        intent.putExtra(AuthenticatorActivity.EXTRA_USERNAME, account.name);
        intent.putExtra(AuthenticatorActivity.EXTRA_CALDAV_PROVIDER_TYPE, caldavProviderType);
        intent.putExtra(AuthenticatorActivity.EXTRA_PARCELBLE_ACCOUNT, account);

        return intent;
    }

    /**
     * New-account intent with no provider type, so onAfterCreateAsNewAccount picks a default
     * provider by region and leaves the provider picker visible.
     */
    public static final Intent createIntentAsNewAccount(Context context) {
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(AuthenticatorActivity.ACTION_NEW_ACCOUNT);
        return intent;
    }

    /**
     * With a provider type the form is locked to that provider: the title shows its label and the
     * picker button is hidden.
     */
    public static final Intent createIntentAsNewAccount(Context context, String caldavProviderType) {
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.setAction(AuthenticatorActivity.ACTION_NEW_ACCOUNT);
        intent.putExtra(AuthenticatorActivity.EXTRA_CALDAV_PROVIDER_TYPE, caldavProviderType);
        return intent;
    }

    /**
     * Login task *
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Kept so hideProgress can dismiss the dialog directly even when dismissDialog throws.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Misc *
     */
    protected boolean mRequestNewAccount = false;
    private AccountManager mAccountManager;

    /**
     * Starts as the intent's user name; handleLogin then overwrites it with the trimmed field text
     * that the task and finishLoginAsNewAccount read.
     */
    private String mUsername;
    /**
     * Trimmed copy used only for the empty check; the password sent and stored is the untrimmed
     * field text.
     */
    private String mPassword;
    /**
     * Set by the task only for the custom provider; otherwise it stays null and is stored as null
     * user data.
     */
    private String mCaldavRoot;

    /**
     * UI Helpers *
     */
    private ClearableEditText mUsernameEdit;
    private ClearableEditText mPasswordEdit;
    private ClearableEditText mCaldavRootEdit;

    /**
     * Provider key from CalDAVProfile.SUPPORTED_PROVIDERS; assigned only through
     * selectCalDAVProvider so the button label stays in step.
     */
    private String mSelectedCalDAVProvider = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mAccountManager = AccountManager.get(getApplicationContext());

        // requestWindowFeature must run before setContentView below or Android throws; with the
        // transparent background and outside-touch flag the screen behaves like a dialog whose
        // outside touches reach onTouchEvent.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        final Intent intent = getIntent();

        mUsername = intent.getStringExtra(EXTRA_USERNAME);
        // True when the intent carried no user name or only whitespace.
        mRequestNewAccount = StringUtils.isBlank(mUsername);

        setContentView(R.layout.account_login_layout);

        mUsernameEdit = (ClearableEditText) findViewById(R.id.username_edit);

        mPasswordEdit = (ClearableEditText) findViewById(R.id.password_edit);
        mCaldavRootEdit = (ClearableEditText) findViewById(R.id.caldavroot_edit);

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthenticatorActivity.this.setResult(RESULT_CANCELED);
                finish();
            }
        });

        // An action that is neither empty nor one of the two constants gets no setup, leaving only
        // the cancel button wired.
        if (TextUtils.isEmpty(intent.getAction())
                || ACTION_NEW_ACCOUNT.equals(intent.getAction())) {
            onAfterCreateAsNewAccount();
        } else if (ACTION_NEW_PASSWORD.equals(intent.getAction())) {
            onAfterCreateAsPasswordReinput();
        }

        // Turns on global auto-sync, without which the periodic and automatic syncs registered for
        // a new account would not run.
        if (!ContentResolver.getMasterSyncAutomatically()) {
            ContentResolver.setMasterSyncAutomatically(true);
        }
    }

    /**
     * Sets up new-account mode: wires the done key, picker and OK button, then selects a provider.
     */
    private void onAfterCreateAsNewAccount() {
        ((TextView) findViewById(R.id.title)).setText(R.string.account_new_title);

        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleLogin(v);
                }
                // Returning false leaves the IME's default handling of the action in place after
                // the login attempt starts.
                return false;
            }
        });

        Button providerSelectBtn = (Button) findViewById(R.id.providerSelectBtn);
        providerSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProviderPicker();
            }
        });

        Button loginBtn = (Button) findViewById(R.id.ok_button);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLogin(v);
            }
        });

        if (!TextUtils.isEmpty(mUsername)) {
            mUsernameEdit.setText(mUsername);
        }
        final String providerType = getIntent().getStringExtra(AuthenticatorActivity.EXTRA_CALDAV_PROVIDER_TYPE);
        // With no provider passed, the default depends on the device region, e.g. a device in
        // Korea starts with the "Daum" key.
        if (StringUtils.isBlank(providerType)) {
            if (DeviceUtils.isKorea(this)) {
                selectCalDAVProvider("Daum");
            } else {
                selectCalDAVProvider("Yahoo");
            }
        } else {
            // selectCalDAVProvider also sets the picker's label; hiding the button afterwards
            // keeps the user from switching provider.
            selectCalDAVProvider(providerType);
            ((TextView) findViewById(R.id.title)).setText(CalDAVProfileFactory.get(providerType).getProviderLabel());
            ((Button) findViewById(R.id.providerSelectBtn)).setVisibility(View.GONE);
        }
    }

    /**
     * Password re-entry mode: the provider comes from the intent and the address field is hidden
     * but refilled from the account's user data, so a custom-server account still passes
     * handleLogin's URL check and the task reuses the stored URL.
     */
    private void onAfterCreateAsPasswordReinput() {
        final String accountProviderType = getIntent().getStringExtra(AuthenticatorActivity.EXTRA_CALDAV_PROVIDER_TYPE);
        CalDAVProfile cp = CalDAVProfileFactory.get(accountProviderType);
        String accountProviderName = cp.getProviderLabel();

        ((TextView) findViewById(R.id.title)).setText(R.string.account_auth_exist_fail);
        TextView info = (TextView) findViewById(R.id.info);
        info.setVisibility(View.VISIBLE);
        info.setText(String.format(getString(R.string.account_auth_exist_fail_label, accountProviderName)));

        // Must run before the user name is prefilled below, because selecting the custom provider
        // clears the user name field and every selection clears the password.
        selectCalDAVProvider(accountProviderType);
        // The hidden field carries the account's stored address.
        Account account = getIntent().getParcelableExtra(EXTRA_PARCELBLE_ACCOUNT);
        if (account != null) {
            mCaldavRootEdit.setText(mAccountManager.getUserData(account, "USERDATA_CALDAV_PROVIDER_TYPE_CUSTOM_ROOT_URL"));
        }
        mCaldavRootEdit.setVisibility(View.GONE);
        ((Button) findViewById(R.id.providerSelectBtn)).setVisibility(View.GONE);

        // Locks the user name field (disabled, unfocusable, no key listener) so the re-entered
        // password is checked against the same account name.
        if (!TextUtils.isEmpty(mUsername)) {
            mUsernameEdit.setText(mUsername);
            mUsernameEdit.setEnabled(false);
            mUsernameEdit.setClickable(false);
            mUsernameEdit.setFocusable(false);
            mUsernameEdit.setKeyListener(null);
        }

        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleLogin(v);
                }
                return false;
            }
        });

        Button loginBtn = (Button) findViewById(R.id.ok_button);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLogin(v);
            }
        });
    }

    /**
     * Any touch the activity receives, including touches outside the window reported through
     * FLAG_WATCH_OUTSIDE_TOUCH, cancels and closes; touches consumed by the form's views never get
     * here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracks a page view on every resume, not just the first.
        TiaraManager.getInstance().initializeEventTrack(this, "SolCalendar");
        TiaraEventTrackParamsBuilder paramsBuilder = TiaraEventTrackParamsBuilder
                .createPageParamBuilder("SolCalendar",
                        "setting", "authentication", getPageUniqueId(), null);
        TiaraManager.getInstance().trackEvent(paramsBuilder);
    }

    /**
     * Handles the login request from the OK button or the password field.
     * Validates the input and starts authenticating against the server.
     *
     * @param view The view for which this method is invoked
     */
    public void handleLogin(View view) {
        // Trimmed values drive validation and the account name.
        mUsername = mUsernameEdit.getText().toString().trim();
        mPassword = mPasswordEdit.getText().toString().trim();

        // The network check comes first, so when offline no other validation message is shown.
        if (!NetworkConnectionUtil.getInstance().isNetworkConnected()) {
            alert(R.string.account_auth_fail_network);
            return;
        }

        // The custom provider needs a parseable URL: for example "cal.example.com" has no
        // protocol, so new URL throws MalformedURLException and the alert is shown; a blank field
        // is rejected as well.
        if ("User Custom".equals(mSelectedCalDAVProvider)) {
            String caldavRootURL = mCaldavRootEdit.getText().toString().trim();

            boolean isNull = StringUtils.isBlank(caldavRootURL);

            boolean isMalformed = false;
            try {
                URL url = new URL(mCaldavRootEdit.getText().toString().trim());
            } catch (MalformedURLException e) {
                isMalformed = true;
            }

            if (isMalformed || isNull) {
                alert(R.string.account_auth_needs_caldav_server_url);
                return;
            }
        }

        // Checks run in order and only the first failure is shown: empty id, empty password, an id
        // containing "@" that is not a valid email, then the provider-specific rule.
        if (TextUtils.isEmpty(mUsername)) {
            alert(R.string.account_auth_needs_id);
        } else if (TextUtils.isEmpty(mPassword)) {
            alert(R.string.account_auth_needs_password);
        } else if (!DStringUtils.checkEmail(mUsername) && mUsername.contains("@")) {
            alert(R.string.account_auth_fail_login);
        } else if ("Yahoo".equals(mSelectedCalDAVProvider)
                && DStringUtils.checkEmail(mUsername) && mUsername.split("@")[0].contains(".")) {
            alert(R.string.account_auth_fail_login);
        } else {
            // The duplicate check applies only to new accounts; password mode requires the account
            // extra and returns without a message when it is missing.
            if (ACTION_NEW_ACCOUNT.equals(getIntent().getAction())) {
                if (existAccount()) {
                    alert(R.string.account_already);
                    return;
                }
            } else if (ACTION_NEW_PASSWORD.equals(getIntent().getAction())) {
                Account account = getIntent().getParcelableExtra(EXTRA_PARCELBLE_ACCOUNT);
                if (account == null) {
                    return;
                }
            }
            startLoginTask();
        }
    }

    /**
     * Returns whether a syncable, authenticated account with the same provider and user name already exists.
     */
    private boolean existAccount() {

        // An account counts as existing only when all four checks hold: calendar sync set to 1 (0
        // or the unknown value -1 fail), the same provider key, a matching user name, and
        // CALDAV_AUTH_SUCCEED stored as "true"; an account failing any check does not block adding
        // the same name.
        Account[] existAccounts = mAccountManager
                .getAccountsByType("net.daum.android.solcalendar");

        for (Account existAccount : existAccounts) {

            String existAccountProkvider = mAccountManager.getUserData(existAccount, "USERDATA_CALDAV_PROVIDER_TYPE");
            String existAccountAuthSucceed = mAccountManager.getUserData(existAccount, "CALDAV_AUTH_SUCCEED");

            boolean isSyncableCalendar = false;
            boolean isSuccessProviderType = false;
            boolean isMatchUsername = false;
            boolean isMatchAuth = false;

            if (1 == ContentResolver.getIsSyncable(existAccount, "com.android.calendar")) {
                isSyncableCalendar = true;
            }

            if (!StringUtils.isBlank(existAccountProkvider) && !StringUtils.isBlank(mSelectedCalDAVProvider)
                    && existAccountProkvider.equals(mSelectedCalDAVProvider)) {
                isSuccessProviderType = true;
            }

            if (!StringUtils.isBlank(existAccountProkvider) && CalDAVProfileFactory.get(existAccountProkvider).getIsAllowedUserAsEmail()) {
                String existAccountName = null;
                if (DStringUtils.checkEmail(existAccount.name)) {
                    existAccountName = existAccount.name.split("@")[0];
                } else {
                    existAccountName = existAccount.name;
                }
                String accountName = mUsername;
                if (DStringUtils.checkEmail(accountName)) {
                    accountName = mUsername.trim().split("@")[0];
                }
                if (existAccountName.equals(accountName)) {
                    isMatchUsername = true;
                }
            } else {
                if (existAccount.name.equals(mUsername)) {
                    isMatchUsername = true;
                }
            }

            if ("true".equals(existAccountAuthSucceed)) {
                isMatchAuth = true;
            }

            boolean exist = isSyncableCalendar && isSuccessProviderType && isMatchUsername && isMatchAuth;
            if (exist) {
                return exist;
            }
        }
        return false;
    }

    private void finishLoginAsNewAccount(String authToken) {
        // For providers that accept an email as the user, a plain id gets the provider's domain
        // appended, e.g. "kim" becomes "kim@" plus that domain, while an email is kept as typed;
        // this is the form existAccount later reduces back to "kim".
        String accountName = mUsername;
        CalDAVProfile profile = CalDAVProfileFactory.get(mSelectedCalDAVProvider);
        if (profile.getIsAllowedUserAsEmail()) {
            if (!DStringUtils.checkEmail(mUsername)) {
                accountName += "@" + profile.getEmailAccountDomain();
            }
        }

        // The account type must be the same string existAccount queries and finishActivity
        // reports.
        Account account = new Account(accountName, "net.daum.android.solcalendar");

        // Untrimmed field text, the same text UserLoginTask sent to the server.
        String userPass = mPasswordEdit.getText().toString();
        mAccountManager.addAccountExplicitly(account, userPass, null);
        mAccountManager.setPassword(account, userPass);
        // The marker token is stored using the account type as the token type.
        mAccountManager.setAuthToken(account, "net.daum.android.solcalendar", authToken);

        //로그인 성공한 계정 caldav provider타입 저장.
        mAccountManager.setUserData(account, "USERDATA_CALDAV_PROVIDER_TYPE", mSelectedCalDAVProvider);
        // Null unless the custom provider was used; password re-entry reads this key back to
        // refill the hidden URL field.
        mAccountManager.setUserData(account, "USERDATA_CALDAV_PROVIDER_TYPE_CUSTOM_ROOT_URL", mCaldavRoot);

        // set caldav auth succeed.
        mAccountManager.setUserData(account, "CALDAV_AUTH_SUCCEED", "true");

        // isInitial 여부 값 : SYNC_IS_INITIAL
        mAccountManager.setUserData(account, "SYNC_IS_INITIAL", "true");

        if (!ContentResolver.getMasterSyncAutomatically()) {
            ContentResolver.setMasterSyncAutomatically(true);
        }

        // set calendar sync frequency
        ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);
        // Syncable set to 1 here is one of the conditions existAccount requires, so a second add
        // of this account is refused.
        ContentResolver.setIsSyncable(account, "com.android.calendar", 1);
        // The account's tasks sync with the same server.
        ContentResolver.setIsSyncable(account, TasksContract.AUTHORITY, 1);
        TaskAlertDao.storeAccount(this, account);
        // 3600 seconds gives an hourly periodic calendar sync with an empty extras bundle.
        ContentResolver.addPeriodicSync(account, "com.android.calendar", new Bundle(),
                Long.parseLong("3600"));

        // Tiara event tracking
        try {
            // Each known provider key maps to a tracking tag and any other key sends no event; the
            // try block keeps a tracking failure from stopping the account result below.
            String actionTag = null;
            if ("iCloud".equals(mSelectedCalDAVProvider)) {
                actionTag = "provider icloud";
            } else if ("Yahoo".equals(mSelectedCalDAVProvider)) {
                actionTag = "provider yahoo";
            } else if ("Daum".equals(mSelectedCalDAVProvider)) {
                actionTag = "provider daum";
            } else if ("User Custom".equals(mSelectedCalDAVProvider)) {
                actionTag = "provider user_custom";
            }
            if (!TextUtils.isEmpty(actionTag)) {
                TiaraEventTrackParamsBuilder eventTrackParamsBuilder = TiaraEventTrackParamsBuilder
                    .createBuilder("SolCalendar", "account", "add", actionTag, getPageUniqueId(), null, getClickRawPosX(), getClickRawPosY());
                TiaraManager.getInstance().trackEvent(eventTrackParamsBuilder);
            }
        } catch (Exception e) {
            DebugUtils.e(getClass().getSimpleName(), e);
        }

        finishActivity(account, RESULT_OK);
    }

    /**
     * Password mode ignores the token: it only replaces the stored password and asks for a sync,
     * and any exception, such as a null account, ends with RESULT_CANCELED.
     */
    private void finishLoginAsNewPassword(String authToken) {
        try {
            final Account account = getIntent().getParcelableExtra(EXTRA_PARCELBLE_ACCOUNT);
            TextView passwordEditText = ((TextView) findViewById(R.id.password_edit));
            String userPass =  passwordEditText.getText().toString();
            mAccountManager.setPassword(account, userPass);

            // Syncs right away so the new password is put to use without waiting for the periodic
            // sync.
            SyncAdapter.requestManualSync(account);

            finishActivity(account, RESULT_OK);

        } catch (Exception e) {
            DebugUtils.e(getClass().getSimpleName(), e);
            finishActivity(null, RESULT_CANCELED);
        }

    }

    /**
     * Only a successful result with an account fills the intent and passes its extras to
     * setAccountAuthenticatorResult; a cancel sends an empty intent.
     */
    private void finishActivity(Account account, int resultFlag) {
        final Intent intent = new Intent();
        if ( account != null && resultFlag == RESULT_OK )  {
            intent.setClassName(this.getBaseContext(), this.getClass().getName());
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "net.daum.android.solcalendar");
            intent.putExtra(EXTRA_PARCELBLE_ACCOUNT, account);
            setAccountAuthenticatorResult(intent.getExtras());
        }
        setResult(resultFlag, intent);
        finish();
    }

    /**
     * Dialog id 1 is the progress dialog shown by showProgress; other ids produce no dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        final Dialog dialog;
        switch (id) {
            case 1:
                ProgressDialog progDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
                progDialog.setMessage(getText(R.string.account_auth_progress));
                progDialog.setIndeterminate(true);
                // Cancelable, so Back cancels the dialog and the listener stops the running login
                // task.
                progDialog.setCancelable(true);
                progDialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        AuthenticatorActivity.this.stopAndResetLoginTask();
                    }
                });
                // Drops any earlier instance so mProgressDialog always refers to the dialog last
                // created.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                mProgressDialog = progDialog;
                dialog = progDialog;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }


    /**
     * Alert msg popup
     */
    private void alert(String message, CustomPopupDialogBuilder.CustomPopupDialogOnClickListener listener) {
        // Shows a one-button popup; the listener is optional and the two int overloads resolve a
        // string resource first.
        CustomPopupDialogBuilder builder = new CustomPopupDialogBuilder(this)
                .setMessage(message)
                .setPositiveButtonText(R.string.ok);

        if (listener != null) {
            builder.setCustomPopupDialogOnClickListener(listener);
        }
        builder.create().show();
    }

    private void alert(int messageId) {
        alert(getString(messageId), null);
    }

    private void alert(int messageId, CustomPopupDialogBuilder.CustomPopupDialogOnClickListener listener) {
        alert(getString(messageId), listener);
    }

    /**
     * The progress dialog is shown before execute so it is up before any result can arrive.
     */
    private void startLoginTask() {

        showProgress();

        mAuthTask = new UserLoginTask();
        mAuthTask.execute();
    }

    /**
     * cancel(true) may interrupt the background thread and makes AsyncTask call onCancelled
     * instead of onPostExecute; that calls back here, but mAuthTask is already null then, so only
     * hideProgress runs again.
     */
    private void stopAndResetLoginTask() {
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }
        hideProgress();
    }

    /**
     * A non-null, non-empty token means success; on failure the task has already finished, so the
     * immediate stopAndResetLoginTask mainly clears the reference and hides progress, and tapping
     * the alert's OK button runs it again.
     */
    private void onAuthenticationResult(String authToken) {

        boolean success = ((authToken != null) && (authToken.length() > 0));

        if (success) {
            if (TextUtils.isEmpty(getIntent().getAction())
                    || ACTION_NEW_ACCOUNT.equals(getIntent().getAction())) {
                finishLoginAsNewAccount(authToken);
            } else if (ACTION_NEW_PASSWORD.equals(getIntent().getAction())) {
                finishLoginAsNewPassword(authToken);
            }
        } else {
            alert(R.string.account_auth_fail_login, new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
                @Override
                public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
                    AuthenticatorActivity.this.stopAndResetLoginTask();
                }

            });
            stopAndResetLoginTask();
        }
    }

    private void onAuthenticationCancel() {
        stopAndResetLoginTask();
    }

    public class UserLoginTask extends AsyncTask<Object, Void, String> {

        /**
         * Field initializers run on the main thread when startLoginTask constructs the task,
         * capturing the untrimmed field text before execute.
         */
        final String userName = ((TextView) findViewById(R.id.username_edit)).getText().toString();
        final String userPass = ((TextView) findViewById(R.id.password_edit)).getText().toString();

        @Override
        protected String doInBackground(Object... args) {
            String authToken = null;

            try {

                // Runs on a background thread but reads activity fields set on the main thread
                // before execute.
                if (mSelectedCalDAVProvider != null) {
                    CalDAVProfile profile = null;
                    // The custom path builds the profile from the typed URL and the trimmed
                    // mUsername and saves the URL in mCaldavRoot for finishLoginAsNewAccount;
                    // other providers use the untrimmed snapshot and the provider key.
                    if ("User Custom".equals(mSelectedCalDAVProvider)) {
                        String url = mCaldavRootEdit.getText().toString();
                        mCaldavRoot = url;
                        profile = CalDAVProfileFactory.create(mUsername, Uri.parse(url));
                    } else {
                        profile = CalDAVProfileFactory.create(userName, mSelectedCalDAVProvider);
                    }

                    if (profile != null) {
                        // The password sent to the server is the untrimmed field text, the same
                        // text finishLoginAsNewAccount stores.
                        profile.setPassword(userPass);

                        // Stays 0 when checkStatus throws, which then counts as a failed login.
                        int checkStatus = 0;

                        try {
                            checkStatus = profile.checkStatus();
                        } catch (Exception e) {
                            DebugUtils.e(TAG, e);
                        }

                        // 200 OK or 207 Multi-Status
                        if (checkStatus == 200 || checkStatus == 207) {
                            authToken = STATUS_SUCCESS;
                        }
                    } else {
                        DebugUtils.d(TAG, "====== NOT FOUND PROVIDER ======");
                    }

                }
            } catch (Exception ex) {
                DebugUtils.e(TAG, ex, "UserLoginTask.doInBackground: failed to authenticate");
            }

            // Null means failure to onAuthenticationResult: no provider, no profile, an exception
            // or a status other than 200 or 207.
            return authToken;
        }

        @Override
        protected void onPostExecute(final String authToken) {
            onAuthenticationResult(authToken);
        }

        /**
         * Called instead of onPostExecute after cancel, so the progress dialog still gets hidden.
         */
        @Override
        protected void onCancelled() {
            onAuthenticationCancel();
        }
    }

    /**
     * Exceptions from showDialog are logged rather than thrown, so the task still starts.
     */
    private void showProgress() {
        try {
            showDialog(1);
        } catch (Exception e) {
            DebugUtils.e(getClass().getSimpleName(), e);
        }
    }

    /**
     * dismissDialog throws IllegalArgumentException when dialog 1 was never shown through
     * showDialog; that is logged, and the stored instance is dismissed as well.
     */
    private void hideProgress() {
        try {
            dismissDialog(1);
        } catch (Exception e) {
            DebugUtils.e(getClass().getSimpleName(), e);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Every switch clears the password, and the custom provider also clears the user name and
     * shows the URL field, so values typed for one provider are not sent to another.
     */
    private void selectCalDAVProvider(final String name) {
        mSelectedCalDAVProvider = name;
        ((Button) findViewById(R.id.providerSelectBtn)).setText(CalDAVProfileFactory.get(name).getProviderLabel());

        if ("User Custom".equals(name)) {

            mUsernameEdit.setText("");

            findViewById(R.id.caldavroot_edit_wrap).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.caldavroot_edit_wrap).setVisibility(View.GONE);
        }

        mPasswordEdit.setText("");

    }

    /**
     * Builds the key list and label list in step, with the current provider moved to index 0:
     * supported [A, B, C] with C selected gives [C, A, B]; itemPosition then indexes both lists,
     * and values below 0 leave the selection unchanged.
     */
    private void showProviderPicker() {
        final ArrayList<String> list = new ArrayList<String>();
        final ArrayList<String> label_list = new ArrayList<String>();

        for (String name : CalDAVProfile.SUPPORTED_PROVIDERS) {
            if (name.equals(mSelectedCalDAVProvider)) {
                list.add(0, mSelectedCalDAVProvider);
                label_list.add(0, CalDAVProfileFactory.get(name).getProviderLabel());
            } else {
                list.add(name);
                label_list.add(CalDAVProfileFactory.get(name).getProviderLabel());
            }
        }

        final CustomPopupDialogBuilder.CustomPopupDialogOnClickListener defaultListener = new CustomPopupDialogBuilder.CustomPopupDialogOnClickListener() {
            @Override
            public void onClick(Dialog dialog, int whichButtonType, int itemPosition) {
                if (itemPosition > -1) {
                    selectCalDAVProvider(list.get(itemPosition));
                }
            }
        };

        new CustomPopupDialogBuilder(this)
                .setTitle(R.string.account_auth_needs_provider_title)
                .setCustomPopupDialogOnClickListener(defaultListener)
                .setDataWithDefaultListAdapter(label_list)
                .create()
                .show();

    }
}
