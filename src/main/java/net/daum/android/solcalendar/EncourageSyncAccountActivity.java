/*
 * Offers account types to sync with. Google and Exchange go through the platform AccountManager,
 * the listed mail services and the custom option go through AuthenticatorActivity, and QQ and 139
 * only show a setup guide dialog. A successful account screen finishes this one with RESULT_OK and
 * its data; prev cancels, and close returns 2.
 */
package net.daum.android.solcalendar;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.daum.android.solcalendar.account.authenticator.AuthenticatorActivity;
import net.daum.android.solcalendar.widget.AlertDialogBuilder;
import net.daum.mf.tiara.TiaraBaseActivity;

public class EncourageSyncAccountActivity extends TiaraBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.encourage_sync_account);

        findViewById(R.id.google).setOnClickListener(this);
        findViewById(R.id.daum).setOnClickListener(this);
        findViewById(R.id.yahoo).setOnClickListener(this);
        findViewById(R.id.yahoojp).setOnClickListener(this);
        findViewById(R.id.icloud).setOnClickListener(this);
        findViewById(R.id.exchange).setOnClickListener(this);
        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.ch139).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);

        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to one account flow; any other id does nothing.
        switch (v.getId()) {
            case R.id.google:
                addAccount2("com.google", null);
                break;
            case R.id.daum:
                startAccountAuthenticator("Daum");
                break;
            case R.id.yahoo:
                startAccountAuthenticator("Yahoo");
                break;
            case R.id.yahoojp:
                startAccountAuthenticator("Yahoo JAPAN");
                break;
            case R.id.icloud:
                startAccountAuthenticator("iCloud");
                break;
            case R.id.exchange :
                addAccount2("com.google.android.exchange", "com.android.exchange");
                break;
            case R.id.qq:
                showGuide("QQ");
                break;
            case R.id.ch139:
                showGuide("139邮箱");
                break;
            case R.id.more:
                startAccountAuthenticator("User Custom");
                break;
            case R.id.prev:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.close:
                setResult(2); // used to close the parent activity
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from any request is forwarded with its data; any other result leaves this
        // screen open so another account can be tried.
        if(resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Hands the service label to AuthenticatorActivity as a new account; request code 0 is not
     * checked on return.
     */
    private void startAccountAuthenticator(String mailAccount) {
        startActivityForResult(AuthenticatorActivity.createIntentAsNewAccount(this, mailAccount), 0);
    }

    /**
     * Passing the activity lets AccountManager start the account type's own sign-in screen;
     * AccountAddCallback gets the outcome along with otherAccountType.
     */
    final void addAccount2(String accountType, String otherAccountType) {
        AccountManager accountManager = AccountManager.get(this);
        accountManager.addAccount(accountType, null, null, null, this, new AccountAddCallback(this, otherAccountType), null);
    }

    private void showGuide(String serverName) {
        String message = "";
        // Only the two names used in onClick have a guide; any other name returns without showing
        // a dialog.
        if (serverName.equals("QQ")) {
            message = getString(R.string.guide_qq_sync);
        } else if (serverName.equals("139邮箱")) {
            message = getString(R.string.guide_139_sync);
        } else {
            return;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(this);

        builder.setMessage((CharSequence) message);
        builder.setButtonMode(3);
        builder.setTitle(R.string.guide_chinese_sync);
        builder.setListener(new GuideDialogListener(this));

        builder.create().show();
    }

}
