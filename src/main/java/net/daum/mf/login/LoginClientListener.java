package net.daum.mf.login;

/**
 * Daum ID 를 사용하기 위해 로그인 또는 로그아웃할 때 호출되는 이벤트 리스너이다.
 */
public interface LoginClientListener {

    /** 이미 진행중인 동작이 있음 */
    static public final int LOGIN_ERROR_CODE_IN_PROGRESS  = 1;
    /**
     * Code 1 has two messages, one for a login and one for a logout already in progress.
     */
    static public final String LOGIN_ERROR_MSG_IN_PROGRESS_LOGIN = "이미 로그인 시도 중입니다.";
    static public final String LOGIN_ERROR_MSG_IN_PROGRESS_LOGOUT = "이미 로그아웃 시도 중입니다.";

    /** 로그인 과정에서 ID 또는 암호 입력을 잘못함 */
    static public final int LOGIN_ERROR_CODE_INCORRECT_ACCOUNT  = 3;
    static public final String LOGIN_ERROR_MSG_INCORRECT_ACCOUNT = "아이디 또는 비밀번호를 잘못 입력하셨습니다. 다시 입력해 주세요.";

    /** 기타 로그인 실패 */
    static public final int LOGIN_ERROR_CODE_FAILED  = 2;
    /**
     * FAILED is 2 although declared after INCORRECT_ACCOUNT (3); compare against the constants,
     * never by order.
     */
    static public final String LOGIN_ERROR_MSG_FAILED = "다시 시도해 주시기 바랍니다.";

    /** 로그인 차단 */
    static public final int LOGIN_ERROR_CODE_BLOCKED  = 4;
    static public final String LOGIN_ERROR_MSG_BLOCKED = "로그인이 여러번 실패하여, 로그인을 임시 차단합니다.";

    /** 네트워크 에러 */
    static public final int LOGIN_ERROR_CODE_NETWORK_ERROR = 5;
    static public final String LOGIN_ERROR_MSG_NETWORK_ERROR = "네트워크 연결이 불안정합니다. 잠시 후 다시 시도해 주세요.";

    /** SSL 접속 오류 */
    static public final int LOGIN_ERROR_CODE_SSL_ERROR = 6;
    static public final String LOGIN_ERROR_MSG_SSL_ERROR = "잘못된 요청입니다. 시스템 시간을 확인하세요.";

    /** 제한된 로그인 */
    static public final int LOGIN_ERROR_CODE_LOGIN_RESTRICT = 7;
    static public final String LOGIN_ERROR_MSG_LOGIN_RESTRICT = "아이디가 보안조치 되었습니다. 웹에서 로그인 해주세요.";

    /** 서버 에러 */
    static public final int LOGIN_ERROR_CODE_SERVER_ERROR = 8;
    /**
     * Same text as the network error message, so only the code tells a server error apart.
     */
    static public final String LOGIN_ERROR_MSG_SERVER_ERROR = "네트워크 연결이 불안정합니다. 잠시 후 다시 시도해 주세요.";

    /** 로그인 성공 */
    static public final int LOGIN_ERROR_CODE_OK = 0;

    /**
     * 인증이 성공적으로 진행되지 않으면 호출되는 콜백이다.
     * 예를 들어, 네트워크 상태가 불안정하거나, 잘못된 계정과 비밀번호로 로그인을 시도한 경우 호출된다.
     * result.getLoginAction()을 LoginClientResult의 상수와 비교하여, 어떤 동작의 처리 결과인지 확인한다.
     * 개발자는 이 메소드를 통해, 인증이 실패했음을 사용자에게 알리고 필요한 작업을 수행한다.
     * @param result 로그인 또는 로그아웃 처리 중 발생한 에러를 나타낸다.
     */
    public void authenticationFailed(LoginClientResult result);

    /**
     * 인증이 성공적으로 진행되었을 때, 호출되는 콜백이다.
     */
    public void authenticationSucceeded(LoginClientResult result);
}
