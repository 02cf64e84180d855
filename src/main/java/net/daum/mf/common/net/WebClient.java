package net.daum.mf.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.impl.AbstractWebClient;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

/**
 * HTTP GET/POST 으로 데이터를 요청하는 함수를 제공합니다.
 * 
 * <br><b>주의!!!</b><br> 
 * {@link #requestGet(String)}와 {@link #requestPost(String, ArrayList)}에서 발생하는 예외를 처리해 주세요.<br>
 * 
 * @see #cancel()
 * @see #requestGet(String)
 * @see #requestPost(String, ArrayList)
 */
public class WebClient{
	/**
	 * Public and not final, so reassigning it changes the encoding getContentString() uses in
	 * every instance from then on.
	 */
	public static String DEFAULT_CONTENTS_ENCODING = "utf-8";
	
	/**
	 * Owned by this wrapper, and every method below delegates to it. Results and headers therefore
	 * always describe the last request made through this object.
	 */
	protected AbstractWebClient webClient;
	
	/**
	 * WebClient를 생성자 입니다.
	 * 
	 */
	public WebClient() {
		// The concrete class is fixed here by the device SDK level; see
		// AbstractWebClient.newInstance().
		webClient = AbstractWebClient.newInstance();
	}
	
	public int getConnectionTimeout(){
		return webClient.getConnectionTimeout();
	}
	
	/**
	 * Milliseconds. The value is passed to the delegate without any check.
	 */
	public void setConnectionTimeout(int timeInMillis){
		webClient.setConnectionTimeout(timeInMillis);
	}

	public int getSocketTimeout(){
		return webClient.getSocketTimeout();
	}
	
	/**
	 * Milliseconds. The value is passed to the delegate without any check.
	 */
	public void setSocketTimeout(int timeInMillis){
		webClient.setSocketTimeout(timeInMillis);
	}

	public void setKeepAlive(boolean enable){
		webClient.setKeepAlive(enable);
	}
	
	/**
	 * Http Get 방식으로 요청합니다.
	 * 
	 * <br><b>주의!!!</b><br> 
	 * {@link #requestGet(String)}에서 발생하는 예외를 처리해 주십시오.<br>
	 * 
	 * @param uriString Http method GET를 수행할 전체 URL
	 * @return Request가 성공적으로 끝났는지 여부
	 * @throws SSLException SSL 오류가 발생한 경우
	 * 
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 * @see #cancel()
	 */
	public boolean requestGet(String uriString) throws SSLException {
		// A plain GET is the cookie variant with a null cookie.
		return webClient.requestGetWithCookie(uriString, null);
	}
	
	/**
	 * Http Get 방식으로 요청합니다.
	 * 
	 * <br><b>주의!!!</b><br> 
	 * {@link #requestGet(String)}에서 발생하는 예외를 처리해 주십시오.<br>
	 * 
	 * @param uriString Http method GET를 수행할 전체 URL
	 * @param cookie 요청시 사용할 쿠키값
	 * @return Request가 성공적으로 끝났는지 여부
	 * @throws SSLException SSL 오류가 발생한 경우
	 * 
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 * @see #cancel()
	 */
	public boolean requestGetWithCookie(String uriString, String cookie) throws SSLException {
		return webClient.requestGetWithCookie(uriString, cookie);
	}
	
	/**
	 * Http HEAD 방식으로 요청합니다.
	 * <p>Response Body가 아닌 Head 정보만을 가져오는데 사용합니다.</p>
	 * 
	 * <br><b>주의!!!</b><br> 
	 * {@link #requestHead(String)}에서 발생하는 예외를 처리해 주십시오.<br>
	 * 
	 * @param uriString Http method HEAD를 수행할 전체 URL
	 * @return 요청 결과 여부
	 * @throws SSLException SSL 오류가 발생한 경우
	 * 
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 * @see #cancel()
	 */
	public boolean requestHead(String uriString) throws SSLException {
		return webClient.requestHead(uriString);
	}

	/**
	 * Http POST 방식으로 요청합니다.
	 * 
	 * <br><b>주의!!!</b><br> 
	 * {@link #requestPost(String, ArrayList)}에서 발생하는 예외를 처리해 주십시오.<br>
	 * 
	 * @param uriString Http method POST를 수행할 전체 URL
	 * @param postParams POST body에 삽입할 POST parameters key/value 목록
	 * @param cookie 요청시 필요한 쿠키값
	 * @return Request가 성공적으로 끝났는지 여부
	 * @throws SSLException SSL 오류가 발생한 경우
	 * 
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 * @see #cancel()
	 */
	public boolean requestPost(String uriString, ArrayList<NameValuePair> postParams, String cookie) throws SSLException {
		return webClient.requestPost(uriString, postParams, cookie);
	}

	/**
	 * Http POST 방식으로 요청합니다.
	 * 
	 * <br><b>주의!!!</b><br> 
	 * {@link #requestPost(String, ArrayList)}에서 발생하는 예외를 처리해 주십시오.<br>
	 * 
	 * @param uriString Http method POST를 수행할 전체 URL
	 * @param postParams POST body에 삽입할 POST parameters key/value 목록
	 * @return Request가 성공적으로 끝났는지 여부
	 * @throws SSLException SSL 오류가 발생한 경우
	 * 
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 * @see #cancel()
	 */
	public boolean requestPost(String uriString, ArrayList<NameValuePair> postParams) throws SSLException {
		// A POST without a cookie is the three-argument form with a null cookie.
		return webClient.requestPost(uriString, postParams, null);
	}
	
	/**
	 * {@link #requestGet(String)} 혹은 {@link #requestPost(String, ArrayList)} 등을 통해 요청한 HTTP 요청(Request)를 중지합니다. <br>
	 * 
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 */
	public void cancel() {
		// Stops the request last issued through this object's delegate.
		webClient.cancel();
	}

	/**
	 * {@link #requestGet(String)}나 {@link #requestPost(String, ArrayList)} 함수로 
	 * HTTP Request하신 후 서버로 부터 리턴받은 HTTP Response content의 
	 * InputStream{@link InputStream}을 얻는 함수입니다.<br>
	 * 
	 * <b>주의!!!</b><br> 
	 * {@link #openContentStream()}에서 발생하는 예외를 처리해 주십시오.<br>
	 * 
	 * @return Http response의 컨텐츠 내용을 읽을 수 있는 InputStream{@link InputStream}
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 */
	public InputStream openContentStream() throws IllegalStateException, IOException {
		return webClient.openContentStream();
	}

	/**
	 * {@link #requestGet(String)}나 {@link #requestPost(String, ArrayList)} 함수로 
	 * HTTP Request하신 후 서버로부터 리턴받은 HTTP Response컨텐츠를 {@link #DEFAULT_CONTENTS_ENCODING} 인코딩형태의 String 으로 반환하는 함수입니다. 
	 * 다른 인코딩 타입의 String으로 얻으려면 {@link #getContentString(String)} 를 사용해 주세요.<br>
	 * 
	 * @return Http response 컨텐츠 내용 String
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 * @see #getContentString(String)
	 */
	public String getContentString() {
		// DEFAULT_CONTENTS_ENCODING is read at call time, so a reassigned value applies to later
		// calls.
		return webClient.getContentString(DEFAULT_CONTENTS_ENCODING);
	}

	/**
	 * {@link #requestGet(String)}나 {@link #requestPost(String, ArrayList)} 함수로 
	 * HTTP Request하신 후 서버로부터 리턴받은 HTTP Response컨텐츠를 인코딩형태의 String 으로 반환하는 함수입니다.<br>
	 * 
	 * @param encoding 컨텐츠를 읽을 때 사용할 인코딩
	 * @return Http response 컨텐츠 내용 String
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 * @see #getContentLength()
	 */
	public String getContentString(String encoding) {
		return webClient.getContentString(encoding);
	}
	
	/**
	 * {@link #requestGet(String)}나 {@link #requestPost(String, ArrayList)} 함수로  
	 * HTTP Request하신 후 최종 리턴받은 HTTP Response의 상태 코드를 반환하는 함수입니다.<br>
	 * 
	 * @return HTTP response 코드 숫자 값
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 */
	public int getStatusCode() {
		return webClient.getStatusCode();
	}
	
	/**
	 * {@link #requestGet(String)}나 {@link #requestPost(String, ArrayList)} 함수로 
	 * HTTP Request하신 후 서버로부터 리턴받은 HTTP Repsonse하여 나온 컨텐츠의 사이즈를 
	 * byte단위로 반환하는 함수입니다.<br>
	 * 
	 * @return Http response 컨텐츠의 사이즈
	 * @see #requestGet(String)
	 * @see #requestPost(String, ArrayList)
	 * @see #getContentString(String)
	 */
	public long getContentLength() {
		return webClient.getContentLength();
	}
	
	/**
	 * Stored on the delegate and used by requests made after this call.
	 */
	public void setUserAgent(String userAgent){
		webClient.setUserAgent(userAgent);
	}
	
	/**
	 * 	HTTP 요청(Request)하신 이후에 얻어지는 응답(HTTP Response) Header 의 항목중에서 특정 Header 값을 반환하는 함수입니다.
	 * @param name Header 항목의 Key 이름
	 * @return Key 이름에 해당하는 Header 값
	 */
	public Header[] getHeaders(String name) {
		return webClient.getHeaders(name);
	}

	/**
	 * 이 클라이언트에 HTTP 요청 Header 를 추가합니다.
	 * 
	 * @param name 요청 Header Key
	 * @param value 요청 Header의 해당 Key의 값
	 */
	public void addHeader(String name, String value) {
		// Queued, not applied at once. An added header keeps any others with the same name when
		// the request is built.
		webClient.addHeader(name, value);
	}
	
	/**
	 * 이 클라이언트에 HTTP 요청 Header 를 설정합니다.
	 * 
	 * @param name 요청 Header Key
	 * @param value 요청 Header의 해당 Key의 값
	 */
	public void setHeader(String name, String value) {
		// Queued like addHeader(). When the request is built, this replaces earlier headers of the
		// same name, including ones queued before it.
		webClient.setHeader(name, value);
	}
}
