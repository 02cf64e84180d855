package net.daum.android.solcalendar.account.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the Authenticator for the system's account manager
 * (action android.accounts.AccountAuthenticator, meta-data @xml/authenticator).
 */
public class AuthenticationService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
