/*
 * Asks the server for a new script auth token for a Daum ID, posting a password or an existing
 * auth token but not both. The result is a LoginClientResult tagged LOGIN_ACTION_GET_TOKEN.
 * doGetToken follows the same steps as token deletion: check input, turn off the JVM-wide
 * http.keepAlive property, post with one retry, restore the property, and map the JSON result
 * string to a listener error code. On success it also gathers cookies, an associated ID and the
 * new token; on failures the server describes, it gathers the reply's buttons.
 */
package net.daum.mf.login.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.HttpProtocolUtils;
import net.daum.mf.common.net.WebClient;
import net.daum.mf.login.LoginClientListener;
import net.daum.mf.login.LoginClientResult;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 동일한 사용자에 대한 새로운 script auth token을 생성한다.
 */
public class LoginActorGetToken extends LoginActor{

    private static final String TAG = "LoginActorGetToken";

    private static final String HTTP_HEADER_NAME_COOKIES = "Set-Cookie";

    private static final String BASE_URL = BASE_URL_PRODUCTION;
    /**
     * String.format fills the %s with the service name exactly as given, on each post.
     */
    private static final String AUTH_URI = BASE_URL + "/accounts/createauthtoken.do?url=http://(*)%s";

    /**
     * This is replaced on each doGetToken call. cancel acts on the most recent client and does
     * nothing while the field is still null.
     */
    private WebClient _webClient = null;

    /**
     * The map must hold id and may hold pw, authtoken and simplelogin; any missing key reads as
     * null.
     */
    public LoginClientResult doGetToken(Context context, Map<String, String> loginParameterMap){
        LoginClientResultImpl result = null;
        String daumId = "";
        String password = "";
        String authToken = "";
        String serviceName = "";
        String simplelogin = "";
        
        // These defaults stand until a failed retry, an SSL error or the reply mapping below
        // overwrites them.
        int errorCode = LoginClientListener.LOGIN_ERROR_CODE_FAILED;
        String errorTitle = null;
        String errorMessage = LoginClientListener.LOGIN_ERROR_MSG_FAILED;

        daumId = loginParameterMap.get(LOGIN_PARAM_DAUM_ID);
        password = loginParameterMap.get(LOGIN_PARAM_PASSWORD);
        authToken = loginParameterMap.get(LOGIN_PARAM_AUTH_TOKEN);
        serviceName = loginParameterMap.get(LOGIN_PARAM_SERVICE_NAME);
        simplelogin = loginParameterMap.get(LOGIN_PARAM_SIMPLE_LOGIN);
        
        // The request is rejected before any network call when the ID is empty or when both a
        // password and an auth token are given. For example, id "a" with neither credential passes
        // this check and is posted.
        if(TextUtils.isEmpty(daumId) || (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(authToken)) ){
            errorCode = LoginClientListener.LOGIN_ERROR_CODE_INCORRECT_ACCOUNT;
            errorMessage = LoginClientListener.LOGIN_ERROR_MSG_INCORRECT_ACCOUNT;
            result = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorMessage);
        }else{
            // All four parameters are added whichever credential is set, so a missing one goes in
            // as a null pair value.
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(LOGIN_PARAM_DAUM_ID, daumId));
            params.add(new BasicNameValuePair(LOGIN_PARAM_PASSWORD, password));
            params.add(new BasicNameValuePair(LOGIN_PARAM_AUTH_TOKEN, authToken)) ;
            params.add(new BasicNameValuePair(LOGIN_PARAM_SIMPLE_LOGIN, simplelogin)) ;

            // Saved so it can be put back once the request has finished.
            String oldKeepAlive = System.getProperty("http.keepAlive");

            // 요청 중에는 http.keepAlive를 끈다.
            System.setProperty("http.keepAlive", "false");

            // Each call creates a fresh client. setKeepAliveIfNeeded is passed false before the
            // first attempt and true before the single retry.
            _webClient = new WebClient();
            LoginActorUtil.setKeepAliveIfNeeded(_webClient, false);
            _webClient.setUserAgent(HttpProtocolUtils.getUserAgent(context, serviceName));
            boolean networkError = false;
            try {
                boolean requestSuc = _webClient.requestPost(String.format(AUTH_URI, serviceName), params, null);
                // A failed post shows up as a false return. Only a second false return becomes
                // NETWORK_ERROR.
                if (!requestSuc) {
                    // keep-alive 설정을 바꿔 한 번 더 시도한다.
                    LoginActorUtil.setKeepAliveIfNeeded(_webClient, true);
                    requestSuc = _webClient.requestPost(String.format(AUTH_URI, serviceName), params, null);

                    if (!requestSuc) {
                        errorCode = LoginClientListener.LOGIN_ERROR_CODE_NETWORK_ERROR;
                        errorMessage = LoginClientListener.LOGIN_ERROR_MSG_NETWORK_ERROR;
                        networkError = true;
                    }
                }
            } catch (SSLException e) {
                // An SSLException from either attempt skips the rest of the try block and is
                // reported as SSL_ERROR.
                errorCode = LoginClientListener.LOGIN_ERROR_CODE_SSL_ERROR;
                errorMessage = LoginClientListener.LOGIN_ERROR_MSG_SSL_ERROR;
                networkError = true;
            }

            // The property is restored here too, because on the other branch it is only put back
            // after parsing.
            if (networkError) {
                restoreKeepAlive(oldKeepAlive);
                result = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorMessage);
            } else {
                // JSON 형식의 응답을 파싱한다.
                String responseHeading = _webClient.getContentString(DEFAULT_ENCODING);

                JSONObject resultJson = null;
                try {
                    // A null body becomes "", so JSONObject throws and the catch supplies an empty
                    // object. Every optString then returns "" and the reply is treated as FAILED.
                    if (responseHeading == null)
                        responseHeading = "";

                    // 올바른 형식이 아닌 응답은 빈 객체로 처리한다.
                    resultJson = new JSONObject(responseHeading);
                } catch (JSONException e) {
                    resultJson = new JSONObject();
                }

                // 시스템 http.keepAlive 설정 원복
                restoreKeepAlive(oldKeepAlive);

                // header값 parsing 부분 시작
                String resultCode = resultJson.optString(KEY_RESULT_CODE);
                // This is read before the branching but used only on success, where a non-empty
                // value becomes the associated ID.
                String associatedDaumId = resultJson.optString(KEY_DAUM_ID);
                String title = resultJson.optString(KEY_TITLE);
                String message = resultJson.optString(KEY_MESSAGE);
                // This stays null unless a reply with both a title and a message also carries a
                // button array.
                ArrayList<HashMap> mButtons = null;
                if (resultCode.contains(LOGIN_STATUS_SUCCESS) ) {
                    // LOGIN_ACTION_LOGIN is 0, the same value as LOGIN_ERROR_CODE_OK, and no other
                    // branch sets 0, so the success test below matches only this branch.
                    errorCode = LoginClientResult.LOGIN_ACTION_LOGIN;
                    errorMessage = null;
                } else if(resultCode.contains(LOGIN_STATUS_BAD_REQUEST) ||
                        resultCode.contains(LOGIN_STATUS_PWD_MISMATCH) ||
                        resultCode.contains(LOGIN_STATUS_SERVER_NOT_FOUND)) {
                    errorCode = LoginClientListener.LOGIN_ERROR_CODE_INCORRECT_ACCOUNT;
                    errorMessage = LoginClientListener.LOGIN_ERROR_MSG_INCORRECT_ACCOUNT;
                }else if(TextUtils.isEmpty(title) || TextUtils.isEmpty(message)){
                    // 텍스트가 없을 경우 오류 처리
                    errorCode = LoginClientListener.LOGIN_ERROR_CODE_FAILED;
                    errorMessage = LoginClientListener.LOGIN_ERROR_MSG_FAILED;
                } else {
                    // The server's title and message survive only for the blocked and restricted
                    // codes. Any other code, such as "500", falls back to FAILED with no title.
                    errorTitle = title;
                    errorMessage = message;
                    if (resultCode.contains(LOGIN_STATUS_CAPTCHA) || resultCode.contains(LOGIN_STATUS_NEWLY_BLOCKED) || resultCode.contains(LOGIN_STATUS_TEMPORARILY_BLOCKED)) {
                        // 임시 차단 오류
                        errorCode = LoginClientListener.LOGIN_ERROR_CODE_BLOCKED;
                    } else if (resultCode.contains(LOGIN_STATUS_LOGIN_RESTRICT)) {
                        // 제한된 계정
                        errorCode = LoginClientListener.LOGIN_ERROR_CODE_LOGIN_RESTRICT;
                    } else {
                        // 그 외 오류는 일반 실패로 처리한다.
                        errorCode = LoginClientListener.LOGIN_ERROR_CODE_FAILED;
                        errorTitle = null;
                        errorMessage = LoginClientListener.LOGIN_ERROR_MSG_FAILED;
                    }

                    // Button Text / Redirect URL Parsing
                    JSONArray arrButtons = resultJson.optJSONArray(KEY_BUTTON);
                    if(arrButtons != null)
                    {
                        int length = arrButtons.length();
                        // Each element becomes a map with title and redirectUrl entries, each ""
                        // when absent. A non-object element is logged and skipped, so
                        // [{"title":"OK"}, 5] yields one map. The list is created on the first
                        // pass, so an array of only bad elements gives an empty list, not null.
                        for(int i=0; i<length; ++i)
                        {
                            if(mButtons == null)
                                mButtons = new ArrayList<HashMap>();
                            try {
                                JSONObject good = arrButtons.getJSONObject(i);
                                String buttonText = good.optString(KEY_TITLE);
                                String buttonRedirectUrl = good.optString(KEY_REDIRECT_URL);
                                HashMap<String, String> mButtonInfo = new HashMap<String, String>();
                                mButtonInfo.put(KEY_TITLE, buttonText);
                                mButtonInfo.put(KEY_REDIRECT_URL, buttonRedirectUrl);
                                mButtons.add(mButtonInfo);
                            } catch (JSONException e) {
                                Log.d(TAG, "Parsing JSON response object", e);
                            }
                        }
                    }
                }

                // On success the result carries the action type, any Set-Cookie headers, the ID
                // and the token read from the authToken member.
                if ( errorCode == LoginClientResult.LOGIN_ACTION_LOGIN) {
                    result = new LoginClientResultImpl();
                    result.setLoginAction(getLoginActionType());

                    ArrayList<Header> loginCookieArray = new ArrayList<Header>();
                    Header[] cookieHeaders = _webClient.getHeaders(HTTP_HEADER_NAME_COOKIES);
                    if ((cookieHeaders != null) && (cookieHeaders.length > 0)) {
                        Collections.addAll(loginCookieArray, cookieHeaders);
                        result.setLoginCookies(loginCookieArray);
                    }

                    // 로그인 ID변경 대응 부분
                    if (associatedDaumId != null && !TextUtils.isEmpty(associatedDaumId)) {
                        result.setAssociatedDaumId(associatedDaumId);
                    }

                    result.setDaumId(daumId);
                    // A reply without an authToken member yields "" here, not null.
                    result.setToken(resultJson.optString(KEY_AUTH_TOKEN));

                    _webClient.cancel();
                }else{
                    // The client's cancel is called on both outcomes, and only after its content
                    // and headers have been read.
                    _webClient.cancel();
                    // The five-argument form passes the server title and the parsed buttons along
                    // with the code and message.
                    result = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorTitle, errorMessage, mButtons);
                }
            }
        }
        return result;
    }

    /**
     * Does nothing before the first doGetToken call, while no client exists yet.
     */
    public void cancel() {
        if(_webClient != null){
            _webClient.cancel();
        }
    }

    public int getLoginActionType(){
        return LoginClientResult.LOGIN_ACTION_GET_TOKEN;
    }

    /**
     * Puts http.keepAlive back as it was: to the saved value, or removed entirely if it was unset,
     * so an absent property is not left as "false".
     */
    private static void restoreKeepAlive(String oldKeepAlive) {
        if (oldKeepAlive != null) {
            System.setProperty("http.keepAlive", oldKeepAlive);
        } else {
            System.clearProperty("http.keepAlive");
        }
    }
}
