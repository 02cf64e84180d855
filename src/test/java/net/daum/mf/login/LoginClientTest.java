/*
 * Tests the login client against an HTTPS HostServer on port 443 run by a SignInServer that knows
 * one account, with a new server and client for each test. The first test follows the required
 * order of calls: requestToken, a login with that token returning a session cookie, logout with
 * the session, deleteToken, then a login that must fail.
 */
package net.daum.mf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.daum.mf.login.impl.LoginClientImpl;
import standin.HostServer;
import standin.SignInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginClientTest {

    private HostServer host;
    private LoginClient client;

    @Before
    public void setUp() throws Exception {
        // Each test gets a server holding only calendar.user with password s3cret.
        host = HostServer.startHttps(443, new SignInServer().addAccount("calendar.user", "s3cret"));
        client = new LoginClientImpl(RuntimeEnvironment.getApplication(), "calendar");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void tokenSignsInAndOutUntilItIsDeleted() throws Exception {
        LoginClientResult token = client.requestToken("calendar.user", "s3cret", false);
        assertEquals(LoginClientListener.LOGIN_ERROR_CODE_OK, token.getErrorCode());
        assertFalse(token.getToken().isEmpty());

        LoginClientResult login = client.login("calendar.user", token.getToken());
        assertEquals(LoginClientListener.LOGIN_ERROR_CODE_OK, login.getErrorCode());
        assertEquals("calendar.user", login.getDaumId());
        Header cookie = login.getLoginCookies().get(0);
        assertTrue(cookie.getValue(), cookie.getValue().startsWith("SESSION="));

        // Only the SESSION=... part before the first semicolon goes to logout.
        String session = cookie.getValue().split(";")[0];
        assertEquals(LoginClientListener.LOGIN_ERROR_CODE_OK, client.logout(session).getErrorCode());
        // A second logout of the same session is refused with a server error, so a session ends
        // once.
        assertEquals(LoginClientListener.LOGIN_ERROR_CODE_SERVER_ERROR, client.logout(session).getErrorCode());

        assertEquals(LoginClientListener.LOGIN_ERROR_CODE_OK,
                client.deleteToken("calendar.user", token.getToken()).getErrorCode());
        // Once deleted, the token no longer signs in, reported as an incorrect account.
        assertEquals(LoginClientListener.LOGIN_ERROR_CODE_INCORRECT_ACCOUNT,
                client.login("calendar.user", token.getToken()).getErrorCode());
    }

    @Test
    public void aWrongPasswordGetsNoToken() throws Exception {
        LoginClientResult refused = client.requestToken("calendar.user", "guess", false);
        assertEquals(LoginClientListener.LOGIN_ERROR_CODE_INCORRECT_ACCOUNT, refused.getErrorCode());
        // A refused request still reports which action it was, and it carries no token.
        assertEquals(LoginClientResult.LOGIN_ACTION_GET_TOKEN, refused.getLoginAction());
        assertEquals(null, refused.getToken());
    }
}
