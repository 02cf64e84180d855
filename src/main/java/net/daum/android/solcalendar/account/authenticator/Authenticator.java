/*
 * Answers the account manager for this app's accounts. Adding an account, confirming credentials
 * and updating credentials all return a bundle holding an AuthenticatorActivity intent, built by
 * intentBundle. getAuthToken returns the cached token or, without one, the same password intent
 * that passwordBundle builds.
 */
package net.daum.android.solcalendar.account.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.daum.android.solcalendar.account.AccountInfo;

/**
 * Account authenticator of the app's CalDAV accounts. Adding an account or renewing its
 * credentials opens AuthenticatorActivity; the auth token is the one stored at login.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Property editing is not offered; the call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        // The account type, token type, features and options are ignored; the account manager
        // launches the returned intent.
        return intentBundle(response, AuthenticatorActivity.createIntentAsNewAccount(mContext));
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return passwordBundle(response, account);
    }

    /**
     * The stored token while the last login succeeded, else the password screen.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // peekAuthToken reads only the cached token and does no network work.
        String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        // A null or empty token falls back to asking for the password again.
        if (TextUtils.isEmpty(authToken)) {
            return passwordBundle(response, account);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The known token type is labelled with its own name; any other type gets null.
        return AccountInfo.AUTHTOKEN_TYPE.equals(authTokenType) ? authTokenType : null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return passwordBundle(response, account);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // No feature is ever reported as supported.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    private Bundle passwordBundle(AccountAuthenticatorResponse response, Account account) {
        // The password screen opens for the given account together with its CalDAV provider type.
        return intentBundle(response, AuthenticatorActivity.createIntentAsNewPassword(mContext, account,
                AccountInfo.getCalDAVProviderType(account)));
    }

    private static Bundle intentBundle(AccountAuthenticatorResponse response, Intent intent) {
        // The response travels in the intent so the screen can return its result to the waiting
        // caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}
