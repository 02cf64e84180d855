/*
 * Toggles sign-in to Facebook through the SDK's active session. When no user is known, a click
 * opens the session and mStatusCallback asynchronously fetches the current user, which setUser
 * stores, shows as a log-out label and passes to the callback. When a user is known, a click
 * closes the session, clears its tokens and resets the user to null. If the session or the fetch
 * fails, the error is only logged and the button keeps its log-in label.
 */
package net.daum.android.solcalendar.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;

/**
 * Facebook sign-in button. While no user is known a click opens the active session (signing in if
 * needed) and fetches the user ("me"); once a user is known a click closes the session and clears
 * its token. The UserInfoChangedCallback gets the fetched user, or null after signing out.
 */
public class LoginButton extends Button {
	private static final String TAG = LoginButton.class.getSimpleName();

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	/**
	 * Set only by setUser; null means signed out, and the click handler and the label both branch
	 * on it.
	 */
	private UserInfoChangedCallback mUserInfoChangedCallback;
	private GraphUser mUser;

	/**
	 * Runs on each session state change; only an opened session starts a fetch, and the user is
	 * set in the request's completion, not here.
	 */
	private final Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session.isOpened()) {
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							setUser(user);
						} else {
							DebugUtils.e(TAG, "user not fetched: " + response.getError());
						}
					}
				}).executeAsync();
			} else {
				DebugUtils.e(TAG, "session " + state + ": " + exception);
			}
		}
	};

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser == null) {
					// The true argument lets the SDK show its sign-in screen if the session is not
					// open yet.
					Session.openActiveSession(getContext(), true, mStatusCallback);
				} else {
					Session session = Session.getActiveSession();
					if (session != null) {
						session.closeAndClearTokenInformation();
					}
					// The user is cleared even when no active session exists, so the label and the
					// callback always reflect signing out.
					setUser(null);
				}
			}
		});
		updateText();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters the status callback so the session stops calling back into a detached
		// button.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(mStatusCallback);
		}
		super.onDetachedFromWindow();
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		mUserInfoChangedCallback = callback;
	}

	private void setUser(GraphUser user) {
		mUser = user;
		updateText();
		if (mUserInfoChangedCallback != null) {
			mUserInfoChangedCallback.onUserInfoFetched(user);
		}
	}

	private void updateText() {
		setText(mUser != null ? R.string.com_facebook_loginview_log_out_button : R.string.com_facebook_loginview_log_in_button);
	}
}
