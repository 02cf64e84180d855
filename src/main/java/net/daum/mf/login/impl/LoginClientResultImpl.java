package net.daum.mf.login.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.daum.mf.login.LoginClientResult;

import org.apache.http.Header;

/**
 * 로그인 응답에 대한 결과 데이터를 관리한다.
 * 
 */
class LoginClientResultImpl implements LoginClientResult {
	/**
	 * Holds one outcome. Success objects are filled through the setters and keep the default error
	 * code 0; failures are built by getErrorResult.
	 */
	private int _loginAction;
	private ArrayList<Header> _loginCookies;
	private String _token;
	private String _daumId;
	private String _associatedDaumId;
	
	private int _errorCode;
	private String _errorTitle;
	private String _errorMessage;
	private ArrayList<HashMap> _buttons = null;
	
	/**
	 * 에러정보를 포함하고 있는 로그인 응답에 대한 결과 객체를 리턴한다. 
	 * @param loginAction 로그인 타입.
	 * @param errorCode 에러코드.
	 * @param errorTitle 에러타이틀.
	 * @param errorMessage 에러메세지.
	 * @param buttons 버튼.
	 * @return LoginClientResultImpl
	 */
	public static LoginClientResultImpl getErrorResult(int loginAction,
			int errorCode,
			String errorTitle,
			String errorMessage,
			ArrayList<HashMap> buttons) {
		// Only the action, error fields and buttons are set; the token, cookies and both ids stay
		// null.
		LoginClientResultImpl result = new LoginClientResultImpl();
		result._loginAction = loginAction;
		result._errorCode = errorCode;
		result._errorTitle = errorTitle;
		result._errorMessage = errorMessage;
		// The caller's list is stored as is and returned by getButtons; null means there are no
		// buttons.
		result._buttons = buttons;
		
	    return result;
	}
	
	public static LoginClientResultImpl getErrorResult(int loginAction,
			int errorCode,
			String errorMessage) {
		// Shorthand form with no title and no buttons.
		return LoginClientResultImpl.getErrorResult(loginAction,
				errorCode,
				null,
				errorMessage,
				null);
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClientResult#getErrorCode()
	 */
	@Override
	public int getErrorCode() {
		return _errorCode;
	}

	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClientResult#getErrorTitle()
	 */
	@Override
	public String getErrorTitle() {
		return _errorTitle;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClientResult#getErrorMessage()
	 */	
	@Override
	public String getErrorMessage() {
		return _errorMessage;
	}

	void setLoginAction(int action) {
		_loginAction = action;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClientResult#getLoginAction()
	 */
	@Override
	public int getLoginAction() {
		return _loginAction;
	}
	
	void setLoginCookies(ArrayList<Header> loginCookies) {
		// Stored without copying, and stays null when no cookies were received.
		_loginCookies = loginCookies;
	}

	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClientResult#getLoginCookies()
	 */
	@Override
	public List<Header> getLoginCookies() {
		return _loginCookies;
	}

	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClientResult#getToken()
	 */	
	@Override
	public String getToken() {
		return _token;
	}
	
	/*
	 * Token 설정.
	 */
	public void setToken(String token) {
		_token = token;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClientResult#getDaumId()
	 */
	@Override
	public String getDaumId() {
		return _daumId;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClientResult#getAssociatedDaumId()
	 */
	@Override
	public String getAssociatedDaumId() {
		return _associatedDaumId;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.daum.mf.login.LoginClientResult#getButtons()
	 */
	@Override
	public ArrayList<HashMap> getButtons() {
		return _buttons;
	}

	/**
	 * 다음 아이디 설정.
	 * @param daumId 다음 아이디.
	 */
	public void setDaumId(String daumId) {
		_daumId = daumId;
	}
	
	/**
	 * SSO 로그인 응답 데이터중 다음 아이디 설정.
	 * @param associatedDaumId 다음 아이디.
	 */
	public void setAssociatedDaumId(String associatedDaumId) {
		// Kept apart from _daumId: this one comes from the server reply, the other from the
		// request.
		_associatedDaumId = associatedDaumId;
	}
}
