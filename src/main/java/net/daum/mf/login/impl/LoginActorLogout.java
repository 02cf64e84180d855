/*
 * Sends one GET to the logout address with the caller's cookies and turns the outcome into a
 * LoginClientResult. doLogout builds a new WebClient on each call and keeps it in a field, so
 * cancel, called from another thread, can stop it. An SSL failure, a request that did not go out,
 * and a non-2xx status each map to their own error code. Only a 2xx reply gives a result carrying
 * just the logout action type.
 */
package net.daum.mf.login.impl;

import android.content.Context;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.HttpProtocolUtils;
import net.daum.mf.common.net.WebClient;
import net.daum.mf.common.net.impl.AbstractWebClient;
import net.daum.mf.login.LoginClientListener;
import net.daum.mf.login.LoginClientResult;

/**
 * 로그인 쿠키로 로그아웃한다. The server ends the session the cookies name; a reply other than 2xx
 * is a server error.
 */
public class LoginActorLogout extends LoginActor {

    private static final String LOGOUT_URI = BASE_URL_PRODUCTION + "/accounts/logout.do";

    /**
     * Null until the first doLogout; each call replaces it, so cancel reaches only the latest
     * request.
     */
    private WebClient _webClient = null;

    public LoginClientResult doLogout(Context context, String serviceName, String cookies) {
        _webClient = new WebClient();
        _webClient.setUserAgent(HttpProtocolUtils.getUserAgent(context, serviceName));
        // A timeout of zero or less leaves the WebClient's own setting in place.
        if (getConnectionTimeout() > 0) _webClient.setConnectionTimeout(getConnectionTimeout());
        if (getSocketTimeout() > 0) _webClient.setSocketTimeout(getSocketTimeout());

        boolean requested;
        try {
            requested = _webClient.requestGetWithCookie(LOGOUT_URI, cookies);
        } catch (SSLException e) {
            return LoginClientResultImpl.getErrorResult(getLoginActionType(),
                    LoginClientListener.LOGIN_ERROR_CODE_SSL_ERROR, LoginClientListener.LOGIN_ERROR_MSG_SSL_ERROR);
        }
        if (!requested) {
            return LoginClientResultImpl.getErrorResult(getLoginActionType(),
                    LoginClientListener.LOGIN_ERROR_CODE_NETWORK_ERROR, LoginClientListener.LOGIN_ERROR_MSG_NETWORK_ERROR);
        }
        // The status code is all that is needed from the reply, so it is read before cancel is
        // called on the client.
        int statusCode = _webClient.getStatusCode();
        _webClient.cancel();
        if (!AbstractWebClient.isSuccessStatusCode(statusCode)) {
            return LoginClientResultImpl.getErrorResult(getLoginActionType(),
                    LoginClientListener.LOGIN_ERROR_CODE_SERVER_ERROR, LoginClientListener.LOGIN_ERROR_MSG_SERVER_ERROR);
        }
        LoginClientResultImpl result = new LoginClientResultImpl();
        result.setLoginAction(getLoginActionType());
        return result;
    }

    @Override
    public void cancel() {
        if (_webClient != null) {
            _webClient.cancel();
        }
    }

    @Override
    public int getLoginActionType() {
        return LoginClientResult.LOGIN_ACTION_LOGOUT;
    }
}
