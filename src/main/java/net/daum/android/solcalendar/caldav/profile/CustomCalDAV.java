/*
 * Profile whose host, path, scheme and port all come from a URI given to setUri. setUri must be
 * called before any of those getters, because mUri starts as null.
 */
package net.daum.android.solcalendar.caldav.profile;

import android.net.Uri;

import net.daum.android.solcalendar.R;

class CustomCalDAV extends BaseCalDAVProfile implements CalDAVProfile {

    private Uri mUri = null;

    public void setUri(Uri uri) {
        mUri = uri;
    }

    @Override
    public String getHost() {
        return mUri.getHost();
    }

    @Override
    public String getEmailAccountDomain() {
        return "";
    }

    @Override
    public String getRootPath() {
        return mUri.getPath();
    }

    @Override
    public int getPort() {
        // Any scheme starting with "https" gives 443 and ignores an explicit port. For example, an
        // http URI with port 8008 yields 8008, and an http URI with no port yields -1 from
        // Uri.getPort.
        return mUri.getScheme().startsWith("https") ? 443 : mUri.getPort();
    }

    @Override
    public boolean getIsAllowedUserAsEmail() {
        return false;
    }

    @Override
    public String getProtocol() {
        return mUri.getScheme();
    }

    @Override
    public String getProviderLabel() {
        return context.getString(R.string.account_provider_label_custom);
    }

}
