/*
 * Each request opens a fresh HttpURLConnection through _open, which resets the status to -1 and
 * makes that connection the current one; reading getResponseCode sends the request and records the
 * status. The content, length and header getters read the current connection and answer null or -1
 * until a status has been read, so they describe only the latest request. Headers are applied in
 * order: connection header, cookie, then the queued items, so queued items override both. cancel
 * disconnects whichever connection is current.
 */
package net.daum.mf.common.net.impl;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import net.daum.mf.common.io.InputStreamUtils;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

/**
 * AbstractWebClient over HttpURLConnection, with the same contract as ApacheWebClient: requests
 * return false on an I/O error and rethrow SSLException; the getters describe the last response.
 */
public class NetWebClient extends AbstractWebClient {
	/**
	 * The latest connection, kept after the response so the getters can read it.
	 */
	private HttpURLConnection _connection;
	/**
	 * -1 until a response status has been read.
	 */
	private int _statusCode = -1;

	/**
	 * Queued headers are never cleared; every later request carries all of them, in order.
	 */
	private ArrayList<HeaderItem> headers = new ArrayList<HeaderItem>();

	private HttpURLConnection _open(String uriString, String method) throws IOException {
		// Reset first, so a request that fails leaves the getters reporting no response instead of
		// the previous one.
		_statusCode = -1;
		final HttpURLConnection connection = (HttpURLConnection) new URL(uriString).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(getConnectionTimeout());
		connection.setReadTimeout(getSocketTimeout());
		if (!TextUtils.isEmpty(userAgent))
			connection.setRequestProperty(HEADER_NAME_USER_AGENT, userAgent);
		_connection = connection;
		return connection;
	}

	private void _setConnectionHeader(HttpURLConnection connection) {
		// _keepAlive false asks the server to close the connection after the response.
		connection.setRequestProperty("Connection", _keepAlive ? "Keep-Alive" : "Close");
	}

	private void _setHeaderItems(HttpURLConnection connection) {
		// Queued items come last, so a queued SET replaces the built-in headers.
		for (HeaderItem item : headers) {
			// ADD appends another value under the same name; SET replaces every value of that
			// name.
			if (item.getMethod() == HeaderItemMethod.ADD)
				connection.addRequestProperty(item.getName(), item.getValue());
			else
				connection.setRequestProperty(item.getName(), item.getValue());
		}
	}

	public boolean requestGetWithCookie(String uriString, String cookie) throws SSLException {
		try {
			final HttpURLConnection connection = _open(uriString, "GET");
			_setConnectionHeader(connection);
			if (!TextUtils.isEmpty(cookie))
				connection.setRequestProperty(HEADER_NAME_COOKIE, cookie);
			_setHeaderItems(connection);
			// getResponseCode sends the request, so all headers must be set before this line.
			_statusCode = connection.getResponseCode();
		} catch (SSLException e) {
			// SSLException is an IOException, so it must be caught first to be rethrown instead of
			// logged.
			throw e;
		} catch (IOException e) {
			log.error(null, e);
			return false;
		}
		return true;
	}

	/**
	 * Like ApacheWebClient.requestHead: false when the status is 200 or on an I/O error, true
	 * for any other status.
	 */
	public boolean requestHead(String uriString) throws SSLException {
		try {
			final HttpURLConnection connection = _open(uriString, "HEAD");
			// No Connection header is set for HEAD, unlike GET and POST.
			_setHeaderItems(connection);
			_statusCode = connection.getResponseCode();
			if (_statusCode == 200) {
				return false;
			}
		} catch (SSLException e) {
			throw e;
		} catch (IOException e) {
			log.error(null, e);
			return false;
		}
		return true;
	}

	public boolean requestPost(String uriString, ArrayList<NameValuePair> postParams, String cookie) throws SSLException {
		try {
			final HttpURLConnection connection = _open(uriString, "POST");
			_setConnectionHeader(connection);
			byte[] body = null;
			if (postParams != null) {
				// UTF-8 form body, as UrlEncodedFormEntity writes it.
				final StringBuilder form = new StringBuilder();
				for (NameValuePair pair : postParams) {
					if (form.length() > 0)
						form.append('&');
					form.append(URLEncoder.encode(pair.getName(), REQUEST_ENCODING));
					// A null value writes the name alone: pairs (a, null) and (b, 2) give "a&b=2".
					if (pair.getValue() != null)
						form.append('=').append(URLEncoder.encode(pair.getValue(), REQUEST_ENCODING));
				}
				body = form.toString().getBytes(REQUEST_ENCODING);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			}
			if (!TextUtils.isEmpty(cookie))
				connection.addRequestProperty(HEADER_NAME_COOKIE, cookie);
			_setHeaderItems(connection);
			if (body != null) {
				connection.setDoOutput(true);
				// Fixed length from the encoded bytes, so the body is sent in one block without
				// chunking.
				connection.setFixedLengthStreamingMode(body.length);
				final OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			_statusCode = connection.getResponseCode();
		} catch (SSLException e) {
			throw e;
		} catch (IOException e) {
			log.error(null, e);
			return false;
		}
		return true;
	}

	public void cancel() {
		if (_connection != null) {
			_connection.disconnect();
		}
		log.debug("NetworkCanceled");
	}

	/**
	 * The response body, also for error statuses; null before a response.
	 */
	public InputStream openContentStream() throws IllegalStateException, IOException {
		if (_connection == null || _statusCode == -1) {
			return null;
		}
		// HttpURLConnection throws from getInputStream for 4xx and 5xx, so those statuses read the
		// error stream, which can be null when there is no body.
		return _statusCode >= 400 ? _connection.getErrorStream() : _connection.getInputStream();
	}

	public String getContentString(String encoding) {
		try {
			// An unknown length of -1 makes the buffer fall back to 4096 bytes.
			return InputStreamUtils.toString(openContentStream(), encoding, (int) getContentLength());
		} catch (IOException e) {
			log.error(null, e);
			return null;
		}
	}

	public int getStatusCode() {
		return _statusCode;
	}

	public long getContentLength() {
		if (_connection == null || _statusCode == -1) {
			return -1;
		}
		final String value = _connection.getHeaderField("Content-Length");
		try {
			// A missing or malformed Content-Length gives -1.
			return value == null ? -1 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Response headers whose name matches, ignoring case, in the order they came; empty when none,
	 * null before a response.
	 */
	public Header[] getHeaders(String name) {
		if (_connection == null || _statusCode == -1) {
			return null;
		}
		final ArrayList<Header> found = new ArrayList<Header>();
		// Walks headers by index until getHeaderField returns null; entries with a null key, such
		// as the status line, never match.
		for (int i = 0; ; i++) {
			final String value = _connection.getHeaderField(i);
			if (value == null)
				break;
			final String key = _connection.getHeaderFieldKey(i);
			if (key != null && key.equalsIgnoreCase(name))
				found.add(new BasicHeader(key, value));
		}
		return found.toArray(new Header[found.size()]);
	}

	public void addHeader(String name, String value) {
		// Queued, not sent now; it goes on this and every later request.
		headers.add(new HeaderItemAdding(name, value));
	}

	public void setHeader(String name, String value) {
		headers.add(new HeaderItemSetting(name, value));
	}
}
