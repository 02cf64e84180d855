/*
 * Carries out the client's login operations by building a fresh actor for each call: login,
 * logout, token request and token deletion. Each call copies the stored timeouts into the actor,
 * publishes it in _currentActor, runs its blocking request, then clears the reference. This lets
 * cancel(), called from another thread, reach whichever request is running. The service name and
 * context given at construction are passed to every actor.
 */
package net.daum.mf.login.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.daum.mf.login.LoginClient;
import net.daum.mf.login.LoginClientResult;
import net.daum.mf.login.LoginCookieUtils;

/**
 * LoginClient 구현.
 * 
 */
public class LoginClientImpl implements LoginClient {
	private static final String TAG = "LoginClientImpl";
	
	// 현재 실행 중인 로그인 액션.
	AtomicReference<LoginActor> _currentActor = new AtomicReference<LoginActor>();
	Context _context;
	
	String _serviceName;
	String _currentDaumId;
	
	/**
	 * Both timeouts default to 0, and LoginActorLogin applies only values above zero.
	 */
	private int _connectionTimeout;
	private int _socketTimeout;
	
	/**
	 * Constructor.
	 * @param context
	 * @param serviceName
	 */
	public LoginClientImpl(Context context, String serviceName) {
		_context = context;
		_serviceName = serviceName;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClient#cancel()
	 */
	@Override
	public void cancel() {
		// getAndSet(null) makes sure only one canceller gets the actor; a second cancel, or one
		// with no request running, does nothing.
		LoginActor actorForCancel = _currentActor.getAndSet(null);
		if(actorForCancel != null) {
			actorForCancel.cancel();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClient#getCurrentDaumId()
	 */
	@Override
	public String getCurrentDaumId() {
		return _currentDaumId;
	}

	/**
	 * 로그인 작업 수행.
	 *  
	 * @param daumId 다음 아이디.
	 * @param authToken 인증 토큰.
	 * @return SSO 로그인 응답에 대한 결과.
	 * @throws IOException
	 */
	public LoginClientResult startLogin(String daumId, String authToken) throws IOException
	{
		LoginClientResult result = null;

		// Empty input returns code 3 with action type 0 before any actor exists, so there is
		// nothing for cancel to reach.
		if (TextUtils.isEmpty(daumId) || TextUtils.isEmpty(authToken)) {
			result = 
				LoginClientResultImpl.getErrorResult(0,
					3, 
					"아이디 또는 비밀번호를 잘못 입력하셨습니다. 다시 입력해 주세요.");
		}
		else {
			// This is recorded before the outcome is known, so getCurrentDaumId returns this id
			// even if the login then fails.
			_currentDaumId = daumId;
			
			Map<String, String> loginParameterMap = new HashMap<String, String>(); 
			
			// 다음 아이디 및 인증 토큰을 설정.
			loginParameterMap.put("id", daumId);
			loginParameterMap.put("authtoken", authToken);
			loginParameterMap.put("service", _serviceName);
			
			// 로그인 작업.
			LoginActorLogin loginActor = new LoginActorLogin();
			loginActor.setNetworkTimeout(_connectionTimeout, _socketTimeout);
			// The actor is published before the blocking call so that a concurrent cancel() can
			// stop it.
			_currentActor.set(loginActor);
			
			result = loginActor.doLogin(_context, loginParameterMap);
			
			_currentActor.set(null);
		}

		return result;
	}
	
	public LoginClientResult startLogout() throws IOException
	{
		LoginActorLogout logoutActor = new LoginActorLogout();
		logoutActor.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(logoutActor);
		
		// This takes the cookies from LoginCookieUtils, while logout(String) uses the cookie
		// string its caller supplies.
		String loginCookies = LoginCookieUtils.getLoginCookies();
		LoginClientResult result = logoutActor.doLogout(_context, _serviceName, loginCookies);
	
		_currentActor.set(null);

		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClient#requestToken(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public LoginClientResult requestToken(String id, String password, boolean simplelogin) throws IOException {
		LoginActorGetToken getTokenActor = new LoginActorGetToken();
		getTokenActor.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(getTokenActor);

		Map<String, String> loginParameterMap = new HashMap<String, String>(); 
		loginParameterMap.put("id", id);
		loginParameterMap.put("pw", password);
		loginParameterMap.put("service", _serviceName);
		// The flag is sent as the literal text "true" or "false".
		loginParameterMap.put("simplelogin", (simplelogin? "true" : "false"));

		LoginClientResult result = getTokenActor.doGetToken(_context, loginParameterMap);

		_currentActor.set(null);

		return result;
	}

	@Override
	public LoginClientResult deleteToken(String id, String token) throws IOException {
		LoginActorDeleteToken deleteTokenActor = new LoginActorDeleteToken();
		deleteTokenActor.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(deleteTokenActor);

		Map<String, String> loginParameterMap = new HashMap<String, String>(); 
		loginParameterMap.put("service", _serviceName);
		loginParameterMap.put("id", id);
		loginParameterMap.put("authtoken", token);

		LoginClientResult result = deleteTokenActor.doDeleteToken(_context, loginParameterMap);

		_currentActor.set(null);

		return result;
	}

	@Override
	public LoginClientResult login(String daumId, String authToken) throws IOException {
	
		// Unlike startLogin, this neither checks nor records the id; doLogin does its own empty
		// check.
		LoginActorLogin loginActor = new LoginActorLogin();
		loginActor.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(loginActor);
		
		Map<String, String> loginParameterMap = new HashMap<String, String>(); 
		loginParameterMap.put("service", _serviceName);
		loginParameterMap.put("id", daumId);
		loginParameterMap.put("authtoken", authToken);

		
		LoginClientResult result = loginActor.doLogin(_context, loginParameterMap);

		_currentActor.set(null);

		return result;
	}

	@Override
	public LoginClientResult logout(String daumCookies) throws IOException {
		LoginActorLogout logoutActor = new LoginActorLogout();
		logoutActor.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(logoutActor);
		
		LoginClientResult result = logoutActor.doLogout(_context, _serviceName, daumCookies);

		_currentActor.set(null);

		return result;

	}

	/**
	 * New values reach only actors created after this call, not a request already running.
	 */
	public void setNetworkTimeout(int connectionTimeout, int socketTimeout) {
		_connectionTimeout = connectionTimeout;
		_socketTimeout = socketTimeout;
	}
}
