// Stand-in for caldav4j (not served by any registry): the client type the CalDAV calls take;
// plain commons-httpclient 3.1 behaviour (host, credentials and preemptive auth set by the app).
package org.osaf.caldav4j.methods;

public class HttpClient extends org.apache.commons.httpclient.HttpClient {
}
