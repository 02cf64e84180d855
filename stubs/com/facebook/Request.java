// Stand-in for the Facebook SDK's graph request (not served by any registry). No network: a request on
// an open session succeeds; a POST (which needs the "publish_actions" permission) is kept in memory, in
// the session's getPosted(), for a test to read. Without an open session the response carries an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private GraphUserCallback userCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** Fetches the signed-in user ("me"). */
    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET, null);
        request.userCallback = callback;
        return request;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    /** Answers on the main thread's next turn, as the SDK does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        Exception error = null;
        if (session == null || !session.isOpened()) {
            error = new FacebookAuthorizationException("no open session");
        } else if (httpMethod == HttpMethod.POST) {
            if (session.getPermissions().contains("publish_actions")) {
                session.posted.add(this);
            } else {
                error = new FacebookAuthorizationException("publish_actions not granted");
            }
        }
        Response response = new Response(error);
        if (userCallback != null) {
            userCallback.onCompleted(error == null ? session.user : null, response);
        } else if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
