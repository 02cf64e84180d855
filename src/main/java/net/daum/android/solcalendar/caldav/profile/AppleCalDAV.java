/*
 * Profile for one hosted provider. It hardcodes the host, a root path of "/" and an email domain,
 * and does not allow the user name to be an email. The port 443 and the https protocol come from
 * the base class.
 */
package net.daum.android.solcalendar.caldav.profile;

import net.daum.android.solcalendar.R;

class AppleCalDAV extends BaseCalDAVProfile implements CalDAVProfile {

    @Override
    public boolean getIsAllowedUserAsEmail() {
        return false;
    }

    @Override
    public String getEmailAccountDomain() {
        return "icloud.com";
    }

    @Override
    public String getProviderLabel() {
        return context.getString(R.string.account_provider_label_icloud);
    }

    @Override
    public String getRootPath() {
        return "/";
    }

    @Override
    public String getHost() {
        return "caldav.icloud.com";
    }
}
