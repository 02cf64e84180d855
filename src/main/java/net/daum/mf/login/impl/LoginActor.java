/*
 * Holds what the login actors share: the server base address, the names of the form parameters
 * they post, the status substrings they look for in the reply's result field, the JSON keys they
 * read, and a pair of network timeouts. Subclasses supply cancel and the action type that they
 * stamp on the results they build.
 */
package net.daum.mf.login.impl;

abstract class LoginActor{
    
    // 서버 연동
    /** 서버의 인증 프로세스 주소 */
    protected static final String BASE_URL_PRODUCTION = "https://logins.daum.net";
    
    // 로그인 파라매터
    public static final String LOGIN_PARAM_DAUM_ID = "id";
    public static final String LOGIN_PARAM_PASSWORD = "pw";
    public static final String LOGIN_PARAM_AUTH_TOKEN = "authtoken";
    public static final String LOGIN_PARAM_SERVICE_NAME = "service";
    public static final String LOGIN_PARAM_URL = "url";
    public static final String LOGIN_PARAM_SIMPLE_LOGIN = "simplelogin";
    
    // 로그인 상태
    public static final String LOGIN_STATUS_SUCCESS = "200 OK";
    /**
     * The status values are matched with contains() against the JSON result string, so each works
     * as a substring, and the success value is tested before any of these.
     */
    public static final String LOGIN_STATUS_PWD_MISMATCH = "405";
    public static final String LOGIN_STATUS_BAD_REQUEST = "400";
    public static final String LOGIN_STATUS_SERVER_NOT_FOUND = "404";
    
    public static final String LOGIN_STATUS_LOGIN_RESTRICT = "410";

    // 차단 관련 상태
    public static final String LOGIN_STATUS_CAPTCHA = "406";
    public static final String LOGIN_STATUS_NEWLY_BLOCKED = "407";
    public static final String LOGIN_STATUS_TEMPORARILY_BLOCKED = "408";

    // 리턴 값 공통
    private int _connectionTimeout;
    private int _socketTimeout;
    
    /**
     * These are instance fields rather than constants. They name the members read from the
     * server's JSON reply and also serve as the keys of each button map.
     */
    public String KEY_AUTH_TOKEN = "authToken";
    public String KEY_DAUM_ID = "daumid";
    public String KEY_RESULT_CODE = "result";
    public String KEY_TITLE = "title";
    public String KEY_MESSAGE = "message";
    public String KEY_BUTTON = "button";
    public String KEY_REDIRECT_URL = "redirectUrl";
    
    public String DEFAULT_ENCODING = "utf-8";
    
    
    /**
     * This only stores the values. A subclass that overrides it without calling it leaves both
     * getters returning the int default of 0.
     */
    public void setNetworkTimeout(int connectionTimeout, int socketTimeout) {
        _connectionTimeout = connectionTimeout;
        _socketTimeout = socketTimeout;
    }
    
    public int getConnectionTimeout() {
        return _connectionTimeout;
    }
    
    public int getSocketTimeout() {
        return _socketTimeout;
    }
    
    /**
     * 현재 진행중인 로그인 액션을 취소한다.
     */
    public abstract void cancel();
    
    public abstract int getLoginActionType();
}
