/*
 * Shows an editable share message and an optional bundled image, then posts either a photo or a
 * link to the signed-in user's Facebook account. UiLifecycleHelper forwards the activity lifecycle
 * to the Facebook session and sends every session change to onSessionStateChange. Each resume
 * clicks the login button if nobody is logged in, and each pause clicks it again to log out. A tap
 * on postPhoto runs postPhoto; without publish_actions it queues POST_PHOTO and asks for the
 * permission, and handlePendingAction runs the queued post once the session reports a token
 * update. A progress dialog and a five-second handler close the screen whether or not the request
 * has answered.
 */
package net.daum.android.solcalendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import java.util.List;

import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.view.widget.LoginButton;

public class SharePreviewFacebookActivity extends FragmentActivity {
    private final String TAG = SharePreviewFacebookActivity.class.getSimpleName();
    /**
     * Bundle key under which the pending action's enum name is saved and restored across
     * recreation.
     */
    private static final String PENDING_ACTION_BUNDLE_KEY = "net.daum.android.solcalendar.hellofacebook:PendingAction";

    private ImageView postPhoto;
    private EditText mEditText;
    private LoginButton loginButton;
    private GraphPlace place;
    private List<GraphUser> tags;

    private View mAttatchImage;
    private ImageView mShareImg;
    private ImageView mDeleteImg;
    private ViewGroup mShareImgLayout;
    private View mNoImgLayout;

    /**
     * Recreated on every post attempt; its delayed message is the five-second close-out timer.
     */
    private Handler mProgressBarHandler;

    private static final String SHARE_MSG = "share_msg";
    private static final String IMG_URI = "image_uri";

    private static final String PERMISSION = "publish_actions";

    private static final String MY_PHOTOS = "me/photos";
    private static final String PICTURE_PARAM = "picture";
    private static final String MY_FEED = "me/feed";
    /**
     * Publish action that waits for a permission grant; handlePendingAction acts only on
     * POST_PHOTO.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    private UiLifecycleHelper uiHelper;
    /**
     * Set only from the login button's user-info callback; login and logout read it to decide
     * whether a click would toggle the session the right way.
     */
    private boolean isLogin = false;
    private PendingAction pendingAction = PendingAction.NONE;
    private GraphUser user;
    private boolean canPresentShareDialog;

    /**
     * Every session state change, including the result of a permission request, goes through
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Receives share-dialog results passed through onActivityResult; both branches only log.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            Log.d("HelloFacebook", "Success!");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper must exist and see the saved state before anything touches the session, so it
        // restores an earlier session.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Name written by onSaveInstanceState, turned back into the enum.
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            pendingAction = PendingAction.valueOf(name);
        }

        setContentView(R.layout.share_preview_facebook);

        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                // Login state comes from whether a user was fetched: null means logged out.
                isLogin = user != null;
                SharePreviewFacebookActivity.this.user = user;
                DebugUtils.d(TAG, "share user=" + user);
                updateUI();
            }
        });

        postPhoto = (ImageView) findViewById(R.id.postPhoto);
        postPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPostPhoto();
            }
        });

        mShareImg = (ImageView) findViewById(R.id.share_img);
        // The image is sized in proportion to the screen; for a 1080x1920 display, height =
        // 1920*752/1280 = 1128 and width = 1080*422/720 = 633.
        Display display = getWindowManager().getDefaultDisplay();
        int height = (int) (display.getHeight() * 752 / 1280d);
        int width =  (int) (display.getWidth() * 422 / 720d);
        mShareImg.getLayoutParams().height = height;
        mShareImg.getLayoutParams().width = width;
        mDeleteImg = (ImageView) findViewById(R.id.share_delete);
        // Removing the image hides its layout and shows the placeholder; postPhoto checks that
        // layout's visibility to choose a photo or a link post.
        mDeleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareImgLayout.setVisibility(View.GONE);
                mNoImgLayout.setVisibility(View.VISIBLE);
            }
        });
        // Assigned after the delete listener is set up, which works because the listener reads the
        // field only when clicked.
        mShareImgLayout = (ViewGroup) findViewById(R.id.share_img_layout);

        mEditText = (EditText) findViewById(R.id.share_text);
        // Prefilled with the shared message, with the cursor placed at the end of the text.
        mEditText.setText(SolShareActivity.getShareMessage(getApplicationContext()));
        mEditText.setSelection(mEditText.getText().length());

        mAttatchImage = findViewById(R.id.no_img);
        mNoImgLayout = findViewById(R.id.no_img_layout);
        // Tapping the placeholder brings the image back, so the next post uploads it as a photo.
        mAttatchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNoImgLayout.setVisibility(View.GONE);
                mShareImgLayout.setVisibility(View.VISIBLE);
            }
        });

        canPresentShareDialog = FacebookDialog.canPresentShareDialog(this,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

        hideKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();

        // Call the 'activateApp' method to log an app event for use in analytics and advertising reporting.
        AppEventsLogger.activateApp(this);
        // Starts a login on each resume when no user is known.
        login();

        updateUI();
    }

    public void hideKeyboard() {
        // Uses the edit text's window token, so the edit text must already be bound.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the session finish login and permission requests that return through activity
        // results.
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        // Logging out on pause means each return to the screen signs in again.
        logout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    private void login() {
        if (!isLogin) {
            // The login button toggles, so a click here starts a login only while isLogin matches
            // the button's real state.
            loginButton.performClick();
        }
    }

    private void logout() {
        if (isLogin) {
            loginButton.performClick();
        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // A cancel or authorization failure while a post is queued shows an alert and drops the
        // queued action; a token update, which follows a granted permission request, runs the
        // queued action instead.
        if (pendingAction != PendingAction.NONE &&
                (exception instanceof FacebookOperationCanceledException ||
                        exception instanceof FacebookAuthorizationException)) {
            new AlertDialog.Builder(SharePreviewFacebookActivity.this)
                    .setTitle(R.string.cancelled)
                    .setMessage(R.string.permission_not_granted)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            pendingAction = PendingAction.NONE;
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            handlePendingAction();
        }
        updateUI();
    }

    /**
     * Whatever the session state, the post button is left enabled.
     */
    private void updateUI() {
        Session session = Session.getActiveSession();
        boolean hasSession = session != null;

        postPhoto.setEnabled(true);
    }

    private void handlePendingAction() {
        // The pending action is cleared before it runs, so if permission is still missing
        // postPhoto can queue POST_PHOTO again.
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case POST_PHOTO:
                try {
                    // Failures are caught here and shown as a toast instead of escaping the
                    // session callback.
                    postPhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.facebook_share_problem), Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundColor(0xFF636363);
                    toast.show();
                }
                break;
        }
    }

    private interface GraphObjectWithId extends GraphObject {
        String getId();
    }

    /**
     * Share dialog with a fixed name, description and link.
     */
    private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
        return new FacebookDialog.ShareDialogBuilder(this)
                .setName("Hello Facebook")
                .setDescription("The 'Hello Facebook' sample application showcases simple Facebook integration")
                .setLink("http://developers.facebook.com/android");
    }

    /**
     * Entry point from the post button; any exception from postPhoto becomes the generic
     * share-problem toast.
     */
    private void onClickPostPhoto() {
        try {
            postPhoto();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.facebook_share_problem), Toast.LENGTH_SHORT);
            toast.getView().setBackgroundColor(0xFF636363);
            TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
            toast.show();
        }
    }

    /**
     * Builds a POST to me/photos with the bitmap under "picture" plus caption and description, the
     * three entries sized into the bundle.
     */
    public Request newMyUploadPhotoRequest(Session session, Bitmap image, String caption, String description,
                                          Request.Callback callback) {
        Bundle parameters = new Bundle(3);
        parameters.putParcelable(PICTURE_PARAM, image);
        parameters.putString("caption", caption);
        parameters.putString("description", description);

        return new Request(session, MY_PHOTOS, parameters, HttpMethod.POST, callback);
    }

    /**
     * Overload without a bitmap: posts to me/links with the caption as "message" and the link
     * taken from a string resource.
     */
    public Request newMyUploadPhotoRequest(Session session, String caption, String description,
                                           Request.Callback callback) {
        Bundle parameters = new Bundle();
        parameters.putString("message", caption);
        parameters.putString("link", getResources().getString(R.string.update_share_url));

        return new Request(session, "me/links", parameters, HttpMethod.POST, callback);
    }

    /**
     * Posts only when a user was fetched; otherwise it shows a toast and sends nothing.
     */
    private void postPhoto() throws Exception {
        DebugUtils.d(TAG, "share user=" + isLogin);
        if (user == null) {
            Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.facebook_share_problem), Toast.LENGTH_SHORT);
            toast.getView().setBackgroundColor(0xFF636363);
            TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
            toast.show();
        } else {
            // 1. show process
            final ProgressDialog pd = new ProgressDialog(SharePreviewFacebookActivity.this);
            pd.setMessage(getString(R.string.upload_to_facebook));
            pd.show();
            // progress handler
            mProgressBarHandler = new Handler() {
                @Override
                public void handleMessage (Message msg){
                    try {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // 5 * 1000 = 5000 ms, so the screen closes after five seconds even if the request has
            // not answered.
            mProgressBarHandler.sendEmptyMessageDelayed(0, 5 * 1000);

            // Without publish_actions the post is queued and the permission requested.
            // handlePendingAction runs it after the token update.
            if (hasPublishPermission()) {
                Request request;
                // A visible image layout means the bundled drawable is uploaded as a photo with
                // the edited text as caption; otherwise the text is posted with the app link.
                if (mShareImgLayout.getVisibility() == View.VISIBLE) {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.social_img);
                    request = newMyUploadPhotoRequest(Session.getActiveSession(),
                            image, mEditText.getText().toString(), "", new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            // Both response callbacks dismiss the dialog, show a toast on error
                            // and close the screen, so one result ends the flow.
                            if (pd != null) {
                                pd.dismiss();
                            }
                            if (response.getError() != null) {
                                Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.facebook_share_problem), Toast.LENGTH_SHORT);
                                toast.getView().setBackgroundColor(0xFF636363);
                                toast.show();
                            }
                            finish();
                        }
                    });
                } else {
                    request = newMyUploadPhotoRequest(Session.getActiveSession(),
                            mEditText.getText().toString(), "", new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            if (pd != null) {
                                pd.dismiss();
                            }
                            if (response.getError() != null) {
                                Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.facebook_share_problem), Toast.LENGTH_SHORT);
                                toast.getView().setBackgroundColor(0xFF636363);
                                toast.show();
                            }
                            finish();
                        }
                    });
                }
                request.executeAsync();
            } else {
                // Queues the post for handlePendingAction after the permission grant.
                pendingAction = PendingAction.POST_PHOTO;
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    // With an open session, the timer and dialog are dropped before asking for
                    // permission, so the screen is not finished while the permission prompt is up;
                    // without an open session both stay and the screen closes after five seconds.
                    mProgressBarHandler.removeMessages(0);
                    pd.dismiss();
                    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSION));
                }
            }
        }
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        // True only when a session exists and its granted permissions include publish_actions.
        return session != null && session.getPermissions().contains(PERMISSION);
    }

    /**
     * Records the action, then runs it at once with permission, requests permission on an open
     * session, or, with no usable session, runs it only when allowNoSession is true.
     */
    private void performPublish(PendingAction action, boolean allowNoSession) {
        Session session = Session.getActiveSession();
        if (session != null) {
            pendingAction = action;
            if (hasPublishPermission()) {
                // We can do the action right away.
                handlePendingAction();
                return;
            } else if (session.isOpened()) {
                // We need to get new permissions, then complete the action when we get called back.
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSION));
                return;
            }
        }

        if (allowNoSession) {
            pendingAction = action;
            handlePendingAction();
        }
    }
}
