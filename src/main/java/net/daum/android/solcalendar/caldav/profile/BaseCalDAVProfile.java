/*
 * Default profile that stores the account credentials and server paths, and checks a login against
 * the server. Subclasses override the host, root path and labels. Through getter calls,
 * checkStatus uses whatever those overrides return. clean clears only the credentials, which lets
 * the factory reuse a cached instance.
 */
package net.daum.android.solcalendar.caldav.profile;

import android.content.Context;

import net.daum.android.solcalendar.CalendarApplication;
import net.daum.android.solcalendar.caldav.CalDAVHttpClient;
import net.daum.android.solcalendar.caldav.CalDAVHttpClientController;
import net.daum.android.solcalendar.caldav.exception.CalDAVProtocolException;
import net.daum.android.solcalendar.util.DebugUtils;

class BaseCalDAVProfile implements CalDAVProfile {
    protected Context context = null;

    protected String user = null;
    protected String host = null;
    protected String rootPath = null;
    protected String password = null;
    protected String currentUserPrincipalPath = null;
    protected String caldavHomePath = null;

    /**
     * The context comes from the application singleton, so a profile can only be built after the
     * application instance exists.
     */
    BaseCalDAVProfile() {
        context = CalendarApplication.getInstance().getBaseContext();
    }

    @Override
    public int checkStatus() {
        // Stays 0 if the status request throws, so callers receive 0 rather than an exception.
        int result = 0;

        final CalDAVHttpClient client = new CalDAVHttpClient(this);
        CalDAVHttpClientController clientControl = new CalDAVHttpClientController(null);

        try {
            // A failure here is only logged, and the status request below still runs.
            clientControl.setClient(client);
        } catch (CalDAVProtocolException e) {
            e.printStackTrace();
            DebugUtils.e(getClass().getSimpleName(), e);
        }
        // Uses getRootPath so that a subclass's root path, not the rootPath field, sets where the
        // collection root starts.
        clientControl.setCalendarCollectionRoot(getRootPath());

        try {
            result = clientControl.getCurrentUserPrincipalStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
            DebugUtils.e(getClass().getSimpleName(), e);
        }

        return result;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int getPort() {
        // Subclasses that do not override this, or getProtocol, connect over https on port 443.
        return 443;
    }

    @Override
    public String getProtocol() {
        return "https";
    }

    @Override
    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getRootPath() {
        return rootPath;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean getIsAllowedUserAsEmail() {
        return false;
    }

    @Override
    public String getEmailAccountDomain() {
        return null;
    }

    @Override
    public String getProviderLabel() {
        return null;
    }

    @Override
    public final CalDAVProfile clean() {
        user = null;
        password = null;

        return this;
    }
}
