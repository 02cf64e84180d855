/*
 * Profile for a hosted provider with a fixed host and an empty root path. The user name may be an
 * email address, whose domain is given by getEmailAccountDomain. The port 443 and the https
 * protocol come from the base class.
 */
package net.daum.android.solcalendar.caldav.profile;

import net.daum.android.solcalendar.R;

class YahooCalDAV extends BaseCalDAVProfile implements CalDAVProfile {

    @Override
    public String getHost() {
        return "caldav.calendar.yahoo.com";
    }

    @Override
    public String getEmailAccountDomain() {
        return "yahoo.com";
    }

    @Override
    public String getRootPath() {
        return "";
    }

    @Override
    public boolean getIsAllowedUserAsEmail() {
        return true;
    }

    @Override
    public String getProviderLabel() {
        return context.getString(R.string.account_provider_label_yahoo);
    }

}
