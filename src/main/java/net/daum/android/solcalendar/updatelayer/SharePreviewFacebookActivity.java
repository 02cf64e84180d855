/*
 * Facebook share screen that shows an editable message prefilled from SolShareActivity and an
 * optional preview image. It posts either a photo or a link to the Graph endpoints "me/photos" or
 * "me/links". UiLifecycleHelper receives every lifecycle callback, and the login button is clicked
 * on resume to log in and again on pause to log out. When a post lacks "publish_actions",
 * shareContent stores POST_PHOTO in pendingAction and requests the permission. handleSessionState
 * then runs the deferred post once the token is updated, and pendingAction survives recreation
 * through the saved-instance bundle.
 */
package net.daum.android.solcalendar.updatelayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request$Callback;
import com.facebook.Session;
import com.facebook.Session$StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog$Callback;
import com.facebook.widget.FacebookDialog$ShareDialogFeature;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.widget.LoginButton;

@SuppressWarnings("deprecation")
public class SharePreviewFacebookActivity extends FragmentActivity {
	
	final String tag = SharePreviewFacebookActivity.class.getSimpleName();

	private UiLifecycleHelper uiHelper;
	/**
	 * Bundle key under which the enum name of pendingAction is saved and restored.
	 */
	private final String pendingActionKey = "net.daum.android.solcalendar.hellofacebook:PendingAction";
	/**
	 * Deferred post to run after publish permission arrives; NONE means nothing is waiting.
	 */
	private PendingAction pendingAction = PendingAction.NONE;
	private ImageView postPhotoView;
	ViewGroup shareImgLayout;
	private ImageView shareImageView;
	private View noImgView;
	private EditText shareText;
	private ImageView deleteView;
	private boolean canShareDialog;
	private LoginButton loginButton;

	boolean loggedIn = false;
	GraphUser user;
	View noImgLayout;
	private Session$StatusCallback sessionCallback = new SessionStatusListener(this);
	private FacebookDialog$Callback dialogCallback = new DialogResultCallback(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		uiHelper = new UiLifecycleHelper(this, sessionCallback);
		uiHelper.onCreate(savedInstanceState);

		// Restores the action saved in onSaveInstanceState, so a permission request interrupted by
		// recreation can still finish its post.
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(pendingActionKey);
			pendingAction = PendingAction.valueOf(name);
		}

		setContentView(R.layout.share_preview_facebook);

		loginButton = (LoginButton) findViewById(R.id.login_button);
		loginButton.setUserInfoChangedCallback(new UserInfoChangedListener(this));

		// Set up the photo post controls
		postPhotoView = (ImageView) findViewById(R.id.postPhoto);
		postPhotoView.setOnClickListener(new PostPhotoClickListener(this));

		shareImageView = (ImageView) findViewById(R.id.share_img);
		Display display = getWindowManager().getDefaultDisplay();
		// Scales the preview to fixed fractions of the screen, 752/1280 of the height and 422/720
		// of the width; a 1080x1920 display gives 633 x 1128 px.
		int imgHeight = (int) (display.getHeight() * 752 / 1280.0);
		int imgWidth = (int) (display.getWidth() * 422 / 720.0);
		shareImageView.getLayoutParams().height = imgHeight;
		shareImageView.getLayoutParams().width = imgWidth;

		deleteView = (ImageView) findViewById(R.id.share_delete);
		deleteView.setOnClickListener(new DeleteClickListener(this));
		shareImgLayout = (ViewGroup) findViewById(R.id.share_img_layout);

		shareText = (EditText) findViewById(R.id.share_text);
		shareText.setText(SolShareActivity.getShareText(getApplicationContext()));
		// Puts the cursor after the prefilled text so typing appends to it.
		shareText.setSelection(shareText.getText().length());

		noImgView = (View) findViewById(R.id.no_img);
		noImgLayout = (View) findViewById(R.id.no_img_layout);
		noImgView.setOnClickListener(new NoImageClickListener(this));

		// Whether the installed Facebook app can present the native share dialog, evaluated once
		// per creation.
		canShareDialog = FacebookDialog.canPresentShareDialog(this, FacebookDialog$ShareDialogFeature.SHARE_DIALOG);

		hideKeyboard();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		AppEventsLogger.activateApp(this);
		// Pairs with performLogout in onPause, so each return to the foreground goes through login
		// again.
		performLogin();
		updatePostButton();
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(shareText.getWindowToken(), 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);

		outState.putString(pendingActionKey, pendingAction.name());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing dialogCallback lets the helper route results from login, permission and
		// share-dialog activities back to the session and the dialog callback.
		uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		performLogout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	/**
	 * The login button toggles between states, so it is clicked only while loggedIn is false;
	 * performLogout mirrors this for the opposite state.
	 */
	private void performLogin() {
		if (!loggedIn) {
			loginButton.performClick();
		}
	}

	private void performLogout() {
		if (loggedIn) {
			loginButton.performClick();
		}
	}

	@SuppressWarnings("deprecation")
	private void handleSessionState(Session session, SessionState status, Exception exception) {
		if (pendingAction != PendingAction.NONE
				&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(this).setTitle(R.string.cancelled).setMessage(R.string.permission_not_granted).setPositiveButton(R.string.ok, null).show();
			pendingAction = PendingAction.NONE;
		} else if (status == SessionState.OPENED_TOKEN_UPDATED) {
			performPendingAction();
		}
		updatePostButton();
	}

	final void updatePostButton() {
		boolean enableButtons = (Session.getActiveSession() != null);
		postPhotoView.setEnabled(true);
	}

	private void performPendingAction() {
		// After permission is granted, POST_PHOTO is read here and cleared, then shareContent
		// runs; if the permission is still missing, shareContent sets POST_PHOTO again.
		PendingAction previouslyPendingAction = pendingAction;
		// These actions may re-set pendingAction if they are still pending, but
		// we assume they
		// will succeed.
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
		case POST_PHOTO:
			try {
				shareContent();
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.facebook_share_problem), Toast.LENGTH_SHORT);
				toast.getView().setBackgroundColor(0xFF636363);
				toast.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs a share directly without touching pendingAction; any exception only shows the
	 * share-problem toast.
	 */
	final void retryShare() {

		try {
			shareContent();
		} catch (Exception ex) {
			Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.facebook_share_problem), Toast.LENGTH_SHORT);
			toast.getView().setBackgroundColor(0xFF636363);
			TextView msg = (TextView) toast.getView().findViewById(android.R.id.message);
			toast.show();
		}
	}

	/**
	 * Photo upload with the bitmap sent as "picture" and the caption as the post text; the Bundle
	 * is sized for its three entries.
	 */
	public Request newPhotoRequest(Session session, Bitmap image, String caption, String description, Request$Callback callback) {
		Bundle params = new Bundle(3);
		params.putParcelable("picture", image);
		params.putString("caption", caption);
		params.putString("description", description);

		return new Request(session, "me/photos", params, HttpMethod.POST, callback);
	}

	/**
	 * Link post whose URL comes from the update_share_url string resource, with the user's text as
	 * the message.
	 */
	public Request newLinkRequest(Session session, String message, String description, Request$Callback callback) {
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("link", getResources().getString(R.string.update_share_url));

		return new Request(session, "me/links", params, HttpMethod.POST, callback);
	}

	private void shareContent() {
		Logger.debug(tag, "share user="+loggedIn);
		// Without a loaded Graph user nothing is sent, and only the error toast appears.
		if (user == null) {
			Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.facebook_share_problem), Toast.LENGTH_SHORT);
			toast.getView().setBackgroundColor(0xFF636363);
			TextView msg = (TextView) toast.getView().findViewById(android.R.id.message);
			toast.show();
		} else {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.upload_to_facebook));
			progressDialog.show();

			// Message 0 is queued for 5 seconds on a handler that holds the progress dialog; it is
			// removed below when the dialog is dismissed for a permission prompt.
			dismissHandler = new ProgressDismissHandler(this, progressDialog);
			dismissHandler.sendEmptyMessageDelayed(0, 5000);

			if (hasPublishPermission()) {
				Request request;
				// A visible image layout selects a photo post of the bundled social_img drawable;
				// once the image is removed, a link post is sent instead.
				if (shareImgLayout.getVisibility() == View.VISIBLE) {
					Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.social_img);
					request = newPhotoRequest(Session.getActiveSession(), image, shareText.getText().toString(), "", new PhotoRequestCallback(this, progressDialog));
				} else {
					request = newLinkRequest(Session.getActiveSession(), shareText.getText().toString(), "", new LinkRequestCallback(this, progressDialog));
				}
				request.executeAsync();
			} else {
				// Records the post so handleSessionState can run it once the new permission is
				// granted.
				pendingAction = PendingAction.POST_PHOTO;
				Session session = Session.getActiveSession();
				// A permission request needs an open session; otherwise the post stays pending and
				// the progress dialog waits for its timed message.
				if (session != null && session.isOpened()) {
					dismissHandler.removeMessages(0);
					progressDialog.dismiss();
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, "publish_actions"));
				}
			}
		}
	}

	/**
	 * Reads the current active session each time, so a session reopened by the login button is
	 * picked up.
	 */
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * Replaced on each share attempt; only the latest attempt's delayed message can be cancelled.
	 */
	private Handler dismissHandler;
}
