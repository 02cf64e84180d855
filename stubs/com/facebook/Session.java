// Stand-in for the Facebook SDK's sign-in session (not served by any registry). There is no network and
// no sign-in screen: opening a session or asking for permissions is refused (closed state plus an
// error) unless a test signs in first with openForTest(); that session then stays open until closed.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = Arrays.asList(permissions);
        }
    }

    /** Callbacks of resumed screens (UiLifecycleHelper); told of every state change. */
    static final CopyOnWriteArrayList<StatusCallback> CALLBACKS = new CopyOnWriteArrayList<StatusCallback>();
    private static volatile Session active;

    private SessionState state;
    private final List<String> permissions;
    final GraphUser user;
    final List<Request> posted = new CopyOnWriteArrayList<Request>();

    private Session(SessionState state, GraphUser user, List<String> permissions) {
        this.state = state;
        this.user = user;
        this.permissions = new ArrayList<String>(permissions);
    }

    /** The only way to sign in: opens the active session as the given user with the given permissions. */
    public static Session openForTest(final String userId, final String userName, String... permissions) {
        GraphUser user = new GraphUser() {
            public String getId() {
                return userId;
            }

            public String getName() {
                return userName;
            }

            public String toString() {
                return userName + " (" + userId + ")";
            }
        };
        Session session = new Session(SessionState.OPENED, user, Arrays.asList(permissions));
        active = session;
        session.report(null, null);
        return session;
    }

    public static Session getActiveSession() {
        return active;
    }

    /** Hands back the open session if a test signed in; otherwise a closed one, reported as failed. */
    public static Session openActiveSession(Context context, boolean allowLoginUI, StatusCallback callback) {
        Session session = active;
        if (session != null && session.isOpened()) {
            session.report(callback, null);
            return session;
        }
        session = new Session(SessionState.CLOSED_LOGIN_FAILED, null, Collections.<String>emptyList());
        session.report(callback, new FacebookAuthorizationException("sign-in is not available"));
        return session;
    }

    /** What was posted through this session, oldest first. */
    public List<Request> getPosted() {
        return Collections.unmodifiableList(posted);
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    /** Refused: a test grants permissions when it signs in. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        report(null, new FacebookAuthorizationException("permissions not granted: " + request.permissions));
    }

    public void removeCallback(StatusCallback callback) {
        CALLBACKS.remove(callback);
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        permissions.clear();
        if (active == this) {
            active = null;
        }
        report(null, null);
    }

    private void report(StatusCallback callback, Exception exception) {
        if (callback != null && !CALLBACKS.contains(callback)) {
            callback.call(this, state, exception);
        }
        for (StatusCallback c : CALLBACKS) {
            c.call(this, state, exception);
        }
    }
}
