// Stand-in for the sign-in host the companion library's login client calls (a sign-in service is
// not rebuilt): a HostServer handler that keeps the accounts a test hands it, issues a token for
// a matching id and password, opens a session cookie for a live token, deletes tokens and ends
// sessions. Replies are the JSON the client reads: {"result": "200 OK" | "400" | "405", "authToken"}.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SignInServer implements HostServer.Handler {
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> sessions = new HashMap<String, String>();

    public synchronized SignInServer addAccount(String id, String password) {
        passwords.put(id, password);
        return this;
    }

    @Override
    public synchronized HostServer.Reply handle(HostServer.Request request) {
        Map<String, String> params = request.params();
        String id = params.get("id");
        String token = params.get("authtoken");
        boolean liveToken = token != null && id != null && id.equals(tokens.get(token));
        switch (request.path) {
            case "/accounts/createauthtoken.do": {
                String password = params.get("pw");
                boolean signedIn = id != null && (password != null && !password.isEmpty()
                        ? password.equals(passwords.get(id)) : liveToken);
                if (!signedIn) {
                    return json(passwords.containsKey(id) ? "405" : "400", null);
                }
                String issued = UUID.randomUUID().toString();
                tokens.put(issued, id);
                return json("200 OK", issued);
            }
            case "/accounts/authtoken.do": {
                if (!liveToken) {
                    return json("400", null);
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, id);
                return json("200 OK", token).header("Set-Cookie", "SESSION=" + session + "; Path=/; Secure");
            }
            case "/accounts/deleteauthtoken.do":
                if (!liveToken) {
                    return json("400", null);
                }
                tokens.remove(token);
                return json("200 OK", null);
            case "/accounts/logout.do": {
                String cookie = request.header("Cookie");
                String session = cookie == null ? null : cookie.replaceAll(".*SESSION=([^;]*).*", "$1");
                return new HostServer.Reply(session != null && sessions.remove(session) != null ? 200 : 403, "");
            }
            default:
                return new HostServer.Reply(404, "");
        }
    }

    private static HostServer.Reply json(String result, String token) {
        return new HostServer.Reply(200, "{\"result\":\"" + result + "\""
                + (token == null ? "" : ",\"authToken\":\"" + token + "\"") + "}")
                .header("Content-Type", "application/json; charset=utf-8");
    }
}
