/*
 * Performs HTTP GET, HEAD and POST through a lazily built Apache HttpClient. It keeps the last
 * request and response in fields so that cancel and the result getters can act on them later. Each
 * request method builds its request and applies Connection, Cookie and User-Agent headers. It then
 * replays the queued header items, stores the request and executes it. SSL errors propagate to the
 * caller, while other I/O or null-pointer failures are logged and reported as false.
 */
package net.daum.mf.common.net.impl;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import net.daum.mf.common.io.InputStreamUtils;
import net.daum.mf.common.net.DaumAppHttpClient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class ApacheWebClient extends AbstractWebClient {
	private HttpRequestBase _httpRequest;	
	private HttpClient _httpClient;
	private HttpResponse _httpResponse;
	
	/**
	 * Grows with every addHeader or setHeader call and is never cleared, so each queued item is
	 * applied to every later request of this client.
	 */
	private ArrayList<HeaderItem> headers = new ArrayList<HeaderItem>();
	
	/**
	 * Builds the client once and copies the timeout values into its params here, so later timeout
	 * setters do not reach a client that already exists. The connection timeout is also reused as
	 * the wait for a pooled connection.
	 */
	private void _createHttpClientIfNeeded() {
		if (_httpClient == null) {
			_httpClient = new DaumAppHttpClient();
			final HttpParams httpParams = _httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, getConnectionTimeout());
			HttpConnectionParams.setSoTimeout(httpParams, getSocketTimeout());
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
			ConnManagerParams.setTimeout(httpParams, getConnectionTimeout());
		}
	}
	
	private boolean _requestGet(String uriString, String cookie) throws SSLException {
		try {
			_createHttpClientIfNeeded();
			final HttpGet request = new HttpGet(uriString);
			if(_keepAlive)
				request.addHeader("Connection", "Keep-Alive");
			else
				request.addHeader("Connection", "Close");
			if (!TextUtils.isEmpty(cookie))
				request.setHeader(HEADER_NAME_COOKIE, cookie);
			if(!TextUtils.isEmpty(userAgent))
				request.setHeader(HEADER_NAME_USER_AGENT, userAgent);
			
			// Applied last, so a SET item named Cookie, User-Agent or Connection replaces the
			// value set above, while an ADD item sends a second header.
			setHeaderItems(request);
			
			// Stored before execute, so cancel can abort this request from another thread while
			// execute blocks.
			_httpRequest = request;
			_httpResponse = _httpClient.execute(request);
		} catch(SSLException e){
			throw e;
		} catch (IOException e) {
			log.error(null, e);
			return false;
		} catch (NullPointerException e) {
			log.error(null, e);
			return false;
		}
		return true;
	}
	
	public boolean requestGet(String uriString) throws SSLException {
		return _requestGet(uriString, null);
	}
	
	public boolean requestGetWithCookie(String uriString, String cookie) throws SSLException {
		return _requestGet(uriString, cookie);
	}
	
	public boolean requestHead(String uriString) throws SSLException {
		try {
			_createHttpClientIfNeeded();
			final HttpHead request = new HttpHead(uriString);
			if(!TextUtils.isEmpty(userAgent))
				request.setHeader(HEADER_NAME_USER_AGENT, userAgent);
			
			setHeaderItems(request);
			
			_httpRequest = request;
			_httpResponse = _httpClient.execute(request);
			final int statusCode = _httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {	// header가 OK이면 false 반환.
				return false;
			}
		}  catch(SSLException e){
			throw e;
		} catch (IOException e) {
			log.error(null, e);
			return false;
		} catch (NullPointerException e) {
			log.error(null, e);
			return false;
		}
		return true;
	}
	
	public boolean requestPost(String uriString,
			ArrayList<NameValuePair> postParams, String cookie) throws SSLException {
		try {
			_createHttpClientIfNeeded();
			final HttpPost request = new HttpPost(uriString);
			if(this._keepAlive)
				request.addHeader("Connection", "Keep-Alive");
			else
				request.addHeader("Connection", "Close");
			// Assigned before the body is built, so cancel can reach the request at any point
			// after this line.
			_httpRequest = request;
			if (postParams != null) {
				// Form-encodes the parameters as UTF-8; for example, a=1 and b=x y become
				// a=1&b=x+y. The entity's Content-Type is also added as a request header.
				final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams, "utf-8");
				request.addHeader(entity.getContentType());
				request.setEntity(entity);
			}
			if (!TextUtils.isEmpty(cookie)) {
				request.addHeader(HEADER_NAME_COOKIE, cookie);
			}
			if(!TextUtils.isEmpty(userAgent))
				request.setHeader(HEADER_NAME_USER_AGENT, userAgent);
			
			setHeaderItems(request);
			
			_httpResponse = _httpClient.execute(request);
		} catch(SSLException e){
			throw e;
		} catch (UnsupportedEncodingException e) {
			log.error(null, e);
			return false;
		} catch (IOException e) {
			log.error(null, e);
			return false;
		} catch (NullPointerException e) {
			log.error(null, e);
			return false;
		}
		return true;
	}
	
	public boolean requestPost(String uriString, ArrayList<NameValuePair> postParams) throws SSLException {
		return requestPost(uriString, postParams, null);
	}
	
	/**
	 * Only logs when no request has been made yet or the current one is already aborted.
	 */
	public void cancel() {
		if (_httpRequest != null) {
			if (!_httpRequest.isAborted()) {
				_httpRequest.abort();
			}	
		}
		log.debug("NetworkCanceled");
	}
	
	public InputStream openContentStream() throws IllegalStateException, IOException {
		if (_httpResponse == null) {
			return null;
		}
		final HttpEntity entity = _httpResponse.getEntity();
		return entity.getContent();
	} 
	
	public String getContentString(String encoding) {
		if (_httpResponse == null) {
			return null;
		}
		final HttpEntity entity = _httpResponse.getEntity();
		// May be -1 when the response has no known length; it is cast to int and passed on as the
		// size hint.
		final long contentLength = entity.getContentLength();
		
		InputStream souceStream = null;
		try {
			souceStream = entity.getContent();
		} catch (Exception e) {
			log.error(null, e);
		}
		return InputStreamUtils.toString(souceStream, encoding, (int) contentLength);
	}
	
	public int getStatusCode() {
		return _httpResponse == null ? -1 : _httpResponse.getStatusLine().getStatusCode();
	}

	public long getContentLength() {
		if (_httpResponse == null) {
			return -1;
		}
		final HttpEntity entity = _httpResponse.getEntity();
		return entity.getContentLength();
	}
	
	public Header[] getHeaders(String name) {
		return _httpResponse == null ? null : _httpResponse.getHeaders(name);
	}
	
	/**
	 * Replays queued items in insertion order, so for two SET items with the same name the later
	 * one wins.
	 */
	private void setHeaderItems(HttpRequestBase httpRequest) {
		for (HeaderItem item : headers) {
			if (item.getMethod() == HeaderItemMethod.ADD)
				httpRequest.addHeader(item.getName(), item.getValue());
			else
				httpRequest.setHeader(item.getName(), item.getValue());
		}
	}
	
	public void addHeader(String name, String value) {
		headers.add(new HeaderItemAdding(name, value));
	}
	
	public void setHeader(String name, String value) {
		headers.add(new HeaderItemSetting(name, value));
	}
}
