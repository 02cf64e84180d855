/*
 * Profile for a hosted provider with a fixed host and a root path of "/caldav". The user name may
 * be an email address, whose domain is given by getEmailAccountDomain. The port 443 and the https
 * protocol come from the base class.
 */
package net.daum.android.solcalendar.caldav.profile;

import net.daum.android.solcalendar.R;

class DaumCalDAV extends BaseCalDAVProfile implements CalDAVProfile {

    @Override
    public boolean getIsAllowedUserAsEmail() {
        return true;
    }

    @Override
    public String getEmailAccountDomain() {
        return "daum.net";
    }

    @Override
    public String getProviderLabel() {
        return context.getString(R.string.account_provider_label_daum);
    }

    @Override
    public String getRootPath() {
        return "/caldav";
    }

    @Override
    public String getHost() {
        return "msync.daum.net";
    }

}
