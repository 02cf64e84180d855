/*
 * Posts a Daum ID and auth token to the token-deletion endpoint and turns the JSON reply into a
 * LoginClientResult tagged LOGIN_ACTION_DELETE_TOKEN. doDeleteToken checks its input, switches the
 * JVM-wide http.keepAlive property off for the request, retries once after a failed post, and
 * restores the property. It then maps the reply's result string to a listener error code. The
 * WebClient is kept in a field so that cancel can reach the client created by the latest call.
 */
package net.daum.mf.login.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.HttpProtocolUtils;
import net.daum.mf.common.net.WebClient;
import net.daum.mf.login.LoginClientListener;
import net.daum.mf.login.LoginClientResult;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 주어진 아이디와 Auth 토큰으로 로그아웃한다.
 */
public class LoginActorDeleteToken extends LoginActor{

    private static final String TAG = "LoginActorDeleteToken";

    private static final String HTTP_HEADER_NAME_COOKIES = "Set-Cookie";

    /**
     * This is a fixed HTTPS address; unlike token creation, no service name is inserted into it.
     */
    private static final String AUTH_URI = BASE_URL_PRODUCTION + "/accounts/deleteauthtoken.do";

    /**
     * This is null until the first doDeleteToken call. Each call replaces it, so cancel only acts
     * on the latest client.
     */
    private WebClient _webClient = null;

    /**
     * Reads id, authtoken and service from the map, which must not be null. A result is assigned
     * on every path that returns; for example, an empty authtoken yields INCORRECT_ACCOUNT without
     * any network call.
     */
    public LoginClientResult doDeleteToken(Context context, Map<String, String> loginParameterMap){
        LoginClientResultImpl result = null;
        String daumId = "";
        String authToken = "";
        String serviceName = "";

        // These defaults hold until a branch below overwrites them. A second failed post or an SSL
        // error replaces them before they are used.
        int errorCode = LoginClientListener.LOGIN_ERROR_CODE_FAILED;
        String errorTitle = null;
        String errorMessage = LoginClientListener.LOGIN_ERROR_MSG_FAILED;

        daumId = loginParameterMap.get(LOGIN_PARAM_DAUM_ID);
        authToken = loginParameterMap.get(LOGIN_PARAM_AUTH_TOKEN);
        serviceName = loginParameterMap.get(LOGIN_PARAM_SERVICE_NAME);

        // TextUtils.isEmpty treats null and "" alike, so a missing key counts as empty. The
        // service name is not checked here.
        if(TextUtils.isEmpty(daumId)|| TextUtils.isEmpty(authToken) ){
            errorCode = LoginClientListener.LOGIN_ERROR_CODE_INCORRECT_ACCOUNT;
            errorMessage = LoginClientListener.LOGIN_ERROR_MSG_INCORRECT_ACCOUNT;
            result = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorMessage);
        }else{
            // Only the ID and token are posted; the service name is used only to build the
            // User-Agent.
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(LOGIN_PARAM_DAUM_ID, daumId));
            params.add(new BasicNameValuePair(LOGIN_PARAM_AUTH_TOKEN, authToken)) ;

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
                boolean requestSuc = _webClient.requestPost(AUTH_URI, params, null);
                // A failed post is signalled by a false return, not an exception. Two false
                // returns in a row become NETWORK_ERROR.
                if (!requestSuc) {
                    // keep-alive 설정을 바꿔 한 번 더 시도한다.
                    LoginActorUtil.setKeepAliveIfNeeded(_webClient, true);
                    requestSuc = _webClient.requestPost(AUTH_URI, params, null);
                    if (!requestSuc) {
                        errorCode = LoginClientListener.LOGIN_ERROR_CODE_NETWORK_ERROR;
                        errorMessage = LoginClientListener.LOGIN_ERROR_MSG_NETWORK_ERROR;
                        networkError = true;
                    }
                }
            } catch (SSLException e) {
                // An SSLException from either attempt ends the try block at once and is reported
                // as SSL_ERROR, not NETWORK_ERROR.
                errorCode = LoginClientListener.LOGIN_ERROR_CODE_SSL_ERROR;
                errorMessage = LoginClientListener.LOGIN_ERROR_MSG_SSL_ERROR;
                networkError = true;
            }

            // The property has to be restored on this branch as well, because otherwise it is only
            // put back in the parsing branch below.
            if (networkError) {
                restoreKeepAlive(oldKeepAlive);
                result = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorMessage);
            } else {
                // JSON 형식의 응답을 파싱한다.
                String responseHeading = _webClient.getContentString(DEFAULT_ENCODING);

                JSONObject resultJson = null;
                try {
                    // A null body becomes "", which makes JSONObject throw. The catch then yields
                    // an empty object, every optString below returns "", and the flow ends in the
                    // FAILED branch.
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
                String title = resultJson.optString(KEY_TITLE);
                String message = resultJson.optString(KEY_MESSAGE);

                // Order matters because matching is by substring. For example, "200 OK" is
                // success, "405" maps to INCORRECT_ACCOUNT, and "408" with a title and message
                // maps to BLOCKED and keeps the server's texts.
                if (resultCode.contains(LOGIN_STATUS_SUCCESS) ) {
                    errorCode = LoginClientListener.LOGIN_ERROR_CODE_OK;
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
                }

                // On success the result carries the action type, any Set-Cookie headers, the ID
                // and an empty token. The cookie list is left unset when the reply had no such
                // headers.
                if ( errorCode == LoginClientListener.LOGIN_ERROR_CODE_OK) {
                    result = new LoginClientResultImpl();
                    result.setLoginAction(getLoginActionType());

                    ArrayList<Header> loginCookieArray = new ArrayList<Header>();
                    Header[] cookieHeaders = _webClient.getHeaders(HTTP_HEADER_NAME_COOKIES);
                    if ((cookieHeaders != null) && (cookieHeaders.length > 0)) {
                        Collections.addAll(loginCookieArray, cookieHeaders);
                        result.setLoginCookies(loginCookieArray);
                    }

                    result.setDaumId(daumId);
                    result.setToken("");    // Logout시에는 token정보 없음.
                    // The client's cancel is called on both outcomes, and only after its content
                    // and headers have been read.
                    _webClient.cancel();
                }else{
                    _webClient.cancel();
                    result = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorTitle, errorMessage, null);
                }
            }
        }
        return result;
    }

    /**
     * This overrides the base setter without storing anything, so both timeout getters stay at 0
     * for this actor.
     */
    public void setNetworkTimeout(int connectionTimeout, int socketTimeout) {
        // 로그아웃에서는 타임아웃 설정을 사용하지 않는다.
    }

    /**
     * Does nothing before the first doDeleteToken call, while no client exists yet.
     */
    public void cancel() {
        if(_webClient != null){
            _webClient.cancel();
        }
    }

    public int getLoginActionType(){
        return LoginClientResult.LOGIN_ACTION_DELETE_TOKEN;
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
