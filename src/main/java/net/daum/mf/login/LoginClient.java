package net.daum.mf.login;

import java.io.IOException;

/**
 * Daum ID 로그인 클라이언트. 각 호출은 네트워크 요청이 끝날 때까지 돌아오지 않으므로 UI 스레드가 아닌 곳에서 호출한다.
 */
public interface LoginClient {

    /** 진행 중인 요청을 취소한다. */
    public void cancel();

    /** 마지막으로 로그인을 시도한 Daum ID. */
    public String getCurrentDaumId();

    /** 아이디와 비밀번호로 인증 토큰을 발급받는다. */
    public LoginClientResult requestToken(String id, String password, boolean simplelogin) throws IOException;

    /** 발급받은 인증 토큰을 삭제한다. */
    public LoginClientResult deleteToken(String id, String token) throws IOException;

    /** 아이디와 인증 토큰으로 로그인한다. 결과에 로그인 쿠키가 담긴다. */
    public LoginClientResult login(String daumId, String authToken) throws IOException;

    /** 로그인 쿠키로 로그아웃한다. */
    public LoginClientResult logout(String cookies) throws IOException;
}
