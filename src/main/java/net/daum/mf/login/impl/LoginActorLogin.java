/*
 * Logs in with an id and an auth token by posting both to a login endpoint and turning the JSON
 * reply into a LoginClientResult. doLogin checks its input, turns off the JVM-wide http.keepAlive
 * property, and posts. If the post fails it retries once with keep-alive turned on. On success it
 * reads the body, puts the old property value back, and maps the reply's result code to an error
 * code, or builds a success result holding the token and Set-Cookie headers. The WebClient is kept
 * in a field so that cancel() can stop the request that is running.
 */
package net.daum.mf.login.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.HttpProtocolUtils;
import net.daum.mf.common.net.WebClient;
import net.daum.mf.login.LoginClientResult;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActorLogin extends LoginActor {
	private static final String TAG = "LoginActorLogin";
	/**
	 * Replaced on each doLogin call and read by cancel(), which may run on another thread while
	 * doLogin is blocked in a request.
	 */
	private WebClient _webClient = null;
	
	/**
	 * The service name from doLogin goes in at %s; a null service name is formatted as the text
	 * "null".
	 */
	private static final String AUTH_URI = "https://logins.daum.net/accounts/authtoken.do?url=http://(*)%s";
	private static final String HTTP_HEADER_NAME_COOKIES = "Set-Cookie";

	public LoginActorLogin() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.impl.LoginActor#getLoginActionType()
	 */
	@Override
	public int getLoginActionType() {
		// Action type 0 is set on every result this actor returns, whether it succeeds or fails.
		return 0;
	}

	// Do request login. 	
	public LoginClientResult doLogin(Context context, Map<String, String> loginParameterMap) throws IOException {
		// Code 2 with the generic retry message is the fallback whenever no later branch picks a
		// more specific error.
		int errorCode = 2;
		String errorTitle = null;
		String errorMessage = "다시 시도해 주시기 바랍니다.";
		
		String serviceName = loginParameterMap.get("service");
		String daumId = loginParameterMap.get("id");
		String token = loginParameterMap.get("authtoken");
		
		LoginClientResultImpl resultObject = null;
		// This returns code 3 before the system property or the network is touched, so nothing has
		// to be put back here.
		if (TextUtils.isEmpty(daumId) || TextUtils.isEmpty(token)) {
			resultObject = LoginClientResultImpl.getErrorResult(
					getLoginActionType(),
					3, 
					"아이디 또는 비밀번호를 잘못 입력하셨습니다. 다시 입력해 주세요.");
			
			return resultObject;
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", daumId));
		params.add(new BasicNameValuePair("authtoken", token));
			
		// Keep-alive is switched off process-wide for this request. The earlier value is put back
		// once the request has failed or its response has been read; if it was unset, it is cleared.
		String oldKeepAlive = System.getProperty("http.keepAlive");
		System.setProperty("http.keepAlive", "false");
	
		_webClient = new WebClient();
		LoginActorUtil.setKeepAliveIfNeeded(_webClient, false);
		_webClient.setUserAgent(HttpProtocolUtils.getUserAgent(context, serviceName));
		if(getConnectionTimeout() > 0) _webClient.setConnectionTimeout(getConnectionTimeout());
		if(getSocketTimeout() > 0) _webClient.setSocketTimeout(getSocketTimeout());
		
		boolean networkError = false;
		try {
			// The first post uses keep-alive off. If it returns false, keep-alive is turned on for
			// a single retry, and a second false gives code 5. An IOException is not caught and
			// passes up to the caller.
			if(!_webClient.requestPost(String.format(AUTH_URI, serviceName), params, null)) {
				// 실패하면 keep-alive 설정을 바꿔 한 번 더 요청.
				LoginActorUtil.setKeepAliveIfNeeded(_webClient, true);
				if(!_webClient.requestPost(String.format(AUTH_URI, serviceName), params, null)) {
					errorCode = 5;
					errorMessage = "네트워크 연결이 불안정합니다. 잠시 후 다시 시도해 주세요.";
					networkError = true;
				}
			}
		} catch (SSLException ex) {
			Log.d(TAG, "requestPost faield", ex);		
			
			// An SSL failure gets code 6 straight away, with no retry.
			errorCode = 6;
			errorMessage = "잘못된 요청입니다. 시스템 시간을 확인하세요.";
			networkError = true;
		}
		// This path returns before the normal restore further down, so it must put the keep-alive
		// property back itself.
		if(networkError) {
			// network연결의 문제인경우 처리하지 않음.
			if(oldKeepAlive != null) {
				System.setProperty("http.keepAlive", oldKeepAlive);
			} else {
				System.clearProperty("http.keepAlive");
			}
			resultObject = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorMessage);
			return resultObject;
		}
			
		// request login.
		String resultCode = null;
		JSONObject jsonResult = null;
		String daumIdFromServer = null;
		
		// A null body becomes "" and unparsable text becomes an empty object, so every optString
		// below returns "" and the generic code 2 branch is chosen.
		String resultString = _webClient.getContentString(DEFAULT_ENCODING);
		try {
			if (resultString == null) {
				resultString = "";
			}
			
			jsonResult = new JSONObject(resultString);
		} catch (JSONException ex) {
			jsonResult = new JSONObject();
		}

		// 시스템 프로퍼티값 복구.
		if(oldKeepAlive != null) {
			System.setProperty("http.keepAlive", oldKeepAlive);
		} else {
			System.clearProperty("http.keepAlive");
		}

		resultCode = jsonResult.optString(KEY_RESULT_CODE);
		daumIdFromServer = jsonResult.optString(KEY_DAUM_ID);
		
		String title = jsonResult.optString(KEY_TITLE);
		String message = jsonResult.optString(KEY_MESSAGE);
		ArrayList<HashMap> buttons = null;
		
		// Codes are matched as substrings, so "400 Bad Request" gives 3. The 400/404/405 check
		// comes before the title/message check, so these replies never carry server text or
		// buttons.
		if(resultCode.contains("200 OK")) {
			errorCode = 0;
			errorMessage = null;
		} else if(resultCode.contains("400") ||
				resultCode.contains("405") ||
				resultCode.contains("404")) {
			errorCode = 3;
			
			errorMessage = "아이디 또는 비밀번호를 잘못 입력하셨습니다. 다시 입력해 주세요.";
		} else if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
			errorTitle = title;
			errorMessage = message;
			
			// With a title and message present, 406–408 give 4 and 410 gives 7. Any other code
			// falls back to the generic text, but the buttons below are still parsed and returned.
			if(resultCode.contains("406") ||
					resultCode.contains("407") ||
					resultCode.contains("408")) {
				errorCode = 4;
			} else if (resultCode.contains("410")) {
				errorCode = 7;
			} else {
				errorCode = 2;
				errorTitle = null;
				errorMessage = "다시 시도해 주시기 바랍니다.";
			}
			
			// 여기서 버튼 파싱한다.
			JSONArray buttonsArray = jsonResult.optJSONArray(KEY_BUTTON);
			if (buttonsArray != null) {
				int count = buttonsArray.length();
				
				for (int i = 0; i < count; i++) {
					// The list is created on the first element even if that element fails to
					// parse, so it may be empty. An absent or empty array leaves buttons null.
					if (buttons == null)
						buttons = new ArrayList<HashMap>();
					
					try {
						JSONObject button = buttonsArray.getJSONObject(i);
						String buttonTitle = button.optString(KEY_TITLE);
						String redirectUrl = button.optString(KEY_REDIRECT_URL);
						
						HashMap<String, String> buttonMap = new HashMap<String, String>();
						buttonMap.put(KEY_TITLE, buttonTitle);
						buttonMap.put(KEY_REDIRECT_URL, redirectUrl);
						buttons.add(buttonMap);
					} catch(JSONException ex) {
						Log.d(TAG, "Parsing JSON response object", ex);
					}
				}
			}
		} else {
			errorCode = 2;
			errorTitle = null;
			errorMessage = "다시 시도해 주시기 바랍니다.";			
		}
		
		if(errorCode == 0) {
			// request login success.
			resultObject = new LoginClientResultImpl(); 
			resultObject.setLoginAction(getLoginActionType());
			ArrayList<Header> loginCookies = new ArrayList<Header>();
			// The cookie headers have to be read here, before the client is cancelled further
			// down.
			Header[] headers = _webClient.getHeaders(HTTP_HEADER_NAME_COOKIES);

			resultObject.setDaumId(daumId);
			// The stored token comes from the reply, while the stored id is the one that was sent
			// in.
			resultObject.setToken(jsonResult.optString(KEY_AUTH_TOKEN));
			
			if(headers != null && headers.length > 0) {
				Collections.addAll(loginCookies, headers);
				resultObject.setLoginCookies(loginCookies);
			}
			
			if(daumIdFromServer != null && !TextUtils.isEmpty(daumIdFromServer)) {
				resultObject.setAssociatedDaumId(daumIdFromServer);
			}
			
			_webClient.cancel();
		} else {
			// failed
			_webClient.cancel();
			resultObject = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorTitle, errorMessage, buttons);
			return resultObject;
		}

		return resultObject;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.impl.LoginActor#cancel()
	 */
	@Override
	public void cancel() {
		// _webClient is null until the first doLogin call, so an earlier cancel does nothing.
		if(_webClient != null) {
			_webClient.cancel();
		}
	}
}
