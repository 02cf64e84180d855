/*
 * Holds a CalDAVProfile and turns it into the HTTP client's host configuration and preemptive
 * username/password credentials, so requests sent through this client go to the profile's host,
 * port and protocol. isReady checks that the profile has the fields a controller needs before the
 * client is handed over.
 */
package net.daum.android.solcalendar.caldav;

import net.daum.android.solcalendar.caldav.profile.CalDAVProfile;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.osaf.caldav4j.methods.HttpClient;

public class CalDAVHttpClient extends HttpClient {
	
	/* status code definition */
	public static int SC_UNKNOWN = 0;

	/* member variable */
	protected CalDAVProfile mProfile = null;

	/* constructor */
	public CalDAVHttpClient(CalDAVProfile profile) {
		if (profile != null)
			setProfile(profile);
	}
	
	/* set profile */
	public void setProfile(CalDAVProfile profile) {
		// The profile is kept even when building the host configuration or the credentials throws;
		// that exception is only printed.
		mProfile = profile;
		
		try {
			
			HostConfiguration hostConfig = new HostConfiguration();
			hostConfig.setHost(profile.getHost(), profile.getPort(), profile.getProtocol());
			setHostConfiguration(hostConfig);
			setCredentials(profile.getUser(), profile.getPassword());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
				
	}
	
	/* get profile */
	public CalDAVProfile getProfile() {
		return mProfile;
	}
	
	/* method - is ready */
	public boolean isReady() {
		// Reads mProfile, so a profile must have been set before readiness is checked.
		return isReady(true);
	}
	
	/* method - is ready with some options */
	public boolean isReady(boolean useSSL) {
		boolean ready = true;
		
		// In the default SSL mode the port must be exactly 443, so a profile on port 8443 is not
		// ready. The password is not checked in either mode.
		if (useSSL) {
			if (mProfile.getHost() == null
					|| mProfile.getPort() != 443
					|| mProfile.getProtocol() == null
					|| mProfile.getRootPath() == null
					|| mProfile.getUser() == null)
			ready = false;
		} else {
			if (mProfile.getHost() == null
					|| mProfile.getProtocol() == null
					|| mProfile.getRootPath() == null
					|| mProfile.getUser() == null)
			ready = false;
		}
		
		return ready;
	}

	/* get */
	public String getCalDavServerRootPath() {
		return mProfile.getRootPath();
	}
	public String getCalDavSeverUsername() {
		return mProfile.getUser();
	}
		
	/* set credential - user & pass */
	private void setCredentials(String user, String pass) {
		Credentials credentials = new UsernamePasswordCredentials(user, pass);
		// Preemptive mode sends the credentials with the first request instead of waiting for a
		// 401 challenge. AuthScope.ANY applies them to any host, port and realm.
		getParams().setAuthenticationPreemptive(true);
		getState().setCredentials(AuthScope.ANY, credentials);		
	}

}
