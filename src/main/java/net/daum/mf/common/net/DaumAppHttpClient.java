package net.daum.mf.common.net;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Apache HTTP client ApacheWebClient uses (below API 9 only), with the library defaults.
 */
@SuppressWarnings("deprecation")
public class DaumAppHttpClient extends DefaultHttpClient {
}
