/*
 * Provides the shared base for the HTTP clients. It holds per-instance timeouts, a keep-alive flag
 * and a user agent that subclasses read when building requests, plus one static thread pool for
 * every instance. A factory picks the implementation by platform API level. Request headers are
 * queued as HeaderItem records tagged ADD or SET, so a subclass can replay them onto each request
 * in the order they were given.
 */
package net.daum.mf.common.net.impl;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.NameValuePair;

@SuppressWarnings("deprecation")
public abstract class AbstractWebClient{
	static Log log = LogFactory.getLog(AbstractWebClient.class);
	
	static final String REQUEST_ENCODING = "utf-8";
	static final String HEADER_NAME_COOKIE = "Cookie";
	static final String HEADER_NAME_USER_AGENT = "User-Agent";
	
	static final int DEFAULT_CONNECTION_TIMEOUT = 30000;	// 30 secs
	static final int DEFAULT_SOCKET_TIMEOUT = 60000;		// 60 secs
	
	/**
	 * Shared by all instances. With a SynchronousQueue no task waits in a queue: each one goes to
	 * an idle thread or starts a new one, with no practical thread limit. Threads above the two
	 * core threads end after 60 seconds idle.
	 */
	protected final static ExecutorService executor = new ThreadPoolExecutor(2, Integer.MAX_VALUE,
			60L, TimeUnit.SECONDS,
			new SynchronousQueue<Runnable>());

	private static final int GINGERBREAD = 9;
	
	/**
	 * Subclasses read these when they build their connection. ApacheWebClient reads them only when
	 * it first creates its client, so set them before the first request.
	 */
	private int _connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int _socketTimeout = DEFAULT_SOCKET_TIMEOUT;
	/**
	 * True makes requests send Connection: Keep-Alive, and false sends Connection: Close.
	 */
	boolean _keepAlive = true;
	
	protected String userAgent;
	
	protected AbstractWebClient() {
	}
	
	public void execute(Runnable task) {
		executor.execute(task);
	}
		
	public abstract boolean requestGetWithCookie(String uriString, String cookie) throws SSLException;
	public abstract boolean requestHead(String uriString) throws SSLException;
	public abstract boolean requestPost(String uriString, ArrayList<NameValuePair> postParams, String cookie) throws SSLException;
	public abstract void cancel();
	public abstract InputStream openContentStream() throws IllegalStateException, IOException;
	public abstract String getContentString(String encoding);
	public abstract int getStatusCode();
	public abstract long getContentLength();
	public abstract Header[] getHeaders(String name);
	public abstract void addHeader(String name, String value);
	public abstract void setHeader(String name, String value);
	
	public String getUserAgent(){
		return userAgent;
	}
	
	public void setUserAgent(String userAgent){
		this.userAgent = userAgent;
	}
	
	/**
	 * Accepts the 2xx range only: 200 and 299 pass, 199 and 300 fail.
	 */
	public static boolean isSuccessStatusCode(int code) {
		return (code >= 200 && code < 300);
	}

	/**
	 * Compares the running Build.VERSION.SDK_INT with GINGERBREAD (9). API level 9 or higher gets
	 * a NetWebClient, and anything lower gets an ApacheWebClient.
	 */
	public static AbstractWebClient newInstance() {
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= GINGERBREAD) {
			return new NetWebClient();
		} else {
			return new ApacheWebClient();
		}
	}
	
	public int getConnectionTimeout(){
		return _connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout){
		this._connectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout(){
		return _socketTimeout;
	}
	
	public void setSocketTimeout(int socketTimeout){
		this._socketTimeout = socketTimeout;
	}

	public void setKeepAlive(boolean enable){
		this._keepAlive = enable;
	}
	
	/**
	 * ADD keeps any existing header of the same name when the item is applied, and SET replaces
	 * it.
	 */
	protected enum HeaderItemMethod {
		ADD, SET
	}
	
	protected static class HeaderItem {
		private HeaderItemMethod method;
		private String name;
		private String value;
		
		public HeaderItem(HeaderItemMethod method, String name, String value) {
			this.method = method;
			this.name = name;
			this.value = value;
		}
		
		public HeaderItemMethod getMethod() {
			return method;
		}
		public String getName() {
			return name;
		}
		public String getValue() {
			return value;
		}
	}

	protected static class HeaderItemAdding extends HeaderItem {
		public HeaderItemAdding(String name, String value) {
			super(HeaderItemMethod.ADD, name, value);
		}
	}
	
	protected static class HeaderItemSetting extends HeaderItem {
		public HeaderItemSetting(String name, String value) {
			super(HeaderItemMethod.SET, name, value);
		}
	}
}
