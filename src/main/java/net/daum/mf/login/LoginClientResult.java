package net.daum.mf.login;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * Daum ID 로그인/로그아웃 인증이 실패하면, 에러에 대한 정보를 가진 결과 객체가 LoginClientListener를 통해 전달된다.
 */
public interface LoginClientResult{

    /** 인증 동작이 로그인인 경우이다. */
    static public final int LOGIN_ACTION_LOGIN = 0;

    /** 인증 동작이 로그아웃인 경우이다. */
    static public final int LOGIN_ACTION_LOGOUT = 1;

    /** script token를 서버로 부터 얻어오기 위한 로그인 동작*/
    static public final int LOGIN_ACTION_GET_TOKEN = 2;
    
    /** script token를 삭제시키기 위한 로그인 동작*/
    static public final int LOGIN_ACTION_DELETE_TOKEN = 3;

    /**
     * 로그인 과정의 어떤 단계에서 에러가 발생했는지, 숫자로 된 에러 정보를 리턴한다.
     * @return 에러 발생 단계
     */
    public int getErrorCode();

    /**
     * 로그인 과정의 어떤 단계에서 에러가 발생했는지 나타나는 메시지를 리턴한다.
     * @return 에러 메시지
     */
    public String getErrorMessage();
    
    /**
     * error code와 관련된 제목 부분을 획득할 수 있다.
     * @return error code와 관련된 제목으로 만일 값이 Null이면 이에 대한 처리를 개발자가 구현해야 한다.
     */
    public String getErrorTitle();
    
    /**
     * button 명칭 및 이동 주소
     * @return button 명칭 및 이동 주소
     */
    public ArrayList<HashMap> getButtons();

    /**
     * 현재 시도된 인증 동작의 종류를 리턴한다.
     * @return LOGIN_ACTION_* 값
     */
    public int getLoginAction();

    /**
     * 현재 시도된 로그인 동작에서 인증된 daumId (=login id)를 리턴한다.
     * @return 사용자의 Daum ID
     */
    public String getDaumId();
    
    /**
     * 아이디 전환에 의해서 로그인이 완료된 경우, 기존 아이디를 리턴한다.
     * @return 전환전 Daum ID
     */
    public String getAssociatedDaumId();

    /**
     * 성공적 로그인에 대한 token을 scriptToken 형태로 리턴한다.
     * @return Auth 과정에서 획득한 script token
     */
    public String getToken();

    /**
     * 로그인 시 획득한 쿠키 정보를 전달
     * @return 로그인 수행 결과로 부터 획득된 쿠키 정보
     */
    public List<Header> getLoginCookies();
}
