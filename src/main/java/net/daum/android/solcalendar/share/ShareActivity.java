/*
 * Runs a share operation. The launching intent names a service and a share type, and onCreate
 * builds a matching ShareServiceAgent. Each lifecycle callback is then forwarded to that agent,
 * and after the activity resumes, the intent's message, link and photo extras are handed to it.
 * The result starts as canceled and becomes 2 when sharing throws. The static factory methods
 * build an intent with exactly the extra keys this activity reads.
 */
package net.daum.android.solcalendar.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.daum.android.solcalendar.util.Logger;

public class ShareActivity extends Activity {
	private ShareServiceAgent agent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("onCreate");
		super.onCreate(savedInstanceState);
		// Canceled is the default, so finishing before any later setResult reports cancellation to
		// the caller.
		setResult(RESULT_CANCELED);
		
		String service = getIntent().getStringExtra("service");
		Logger.debug("service: " + service);
		agent = ShareServiceAgent.create(this, service);
		if (agent == null) {
			Logger.error("Failed to create service agent: " + service);
			// When no agent can be created the activity finishes, and onDestroy checks for the
			// null agent this path leaves.
			finish();
		} else {
			agent.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		Logger.debug("onResume");
		super.onResume();
		agent.onResume();
	}
	
	@Override
	protected void onPostResume() {
		Logger.debug("onPostResume");
		super.onPostResume();
		// Sharing starts only after resume, so the agent has already received onCreate and
		// onResume; this runs on every resume, not only the first.
		shareFromIntent();
	}

	private void shareFromIntent() {
		Bundle bundle = getIntent().getExtras();
		String type = bundle.getString("type");
		String message = bundle.getString("message");
		String photoUrl = bundle.getString("photo_url");
		Logger.debug("message: " + message);
		Logger.debug("photoUrl: " + photoUrl);

		try {
			// valueOf throws for a null or unknown type name, which the catch below turns into
			// result 2 and finish.
			switch (ShareType.valueOf(type)) {
				case LINK:
					String linkUrl = bundle.getString("link_url");
					String linkLabel = bundle.getString("link_label");
					Logger.debug("linkUrl: " + linkUrl);
					Logger.debug("linkLabel: " + linkLabel);
					agent.shareLink(message, linkUrl, linkLabel, photoUrl);
					break;
				case PHOTO:
					agent.sharePhoto(message, photoUrl);
					break;
				default:
					throw new IllegalStateException("Undefined type: " + type);
			}
		} catch (Throwable e) {
			Logger.printStackTrace(e);
			// error result
			setResult(2);
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		Logger.debug("onPause");
		super.onPause();
		agent.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Logger.debug("onDestroy");
		super.onDestroy();
		if (agent != null) {
			agent.onDestroy();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.debug("onSavedInstanceState");
		super.onSaveInstanceState(outState);
		agent.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("onActivityResult: " + requestCode + "," + resultCode + "," + data);
		super.onActivityResult(requestCode, resultCode, data);
		agent.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The link variant fills every extra, while createPhotoIntent passes null link extras, which
	 * shareFromIntent does not read for PHOTO.
	 */
	public static Intent createLinkIntent(Context context, ShareService service, String message, String linkUrl, String linkLabel, String photoUrl) {
		return createIntent(context, service, ShareType.LINK, message, linkUrl, linkLabel, photoUrl);
	}
	
	public static Intent createPhotoIntent(Context context, ShareService service, String message, String photoUrl) {
		return createIntent(context, service, ShareType.PHOTO, message, null, null, photoUrl);
	}

	private static Intent createIntent(Context context, ShareService service, ShareType type, String message, String linkUrl, String linkLabel, String photoUrl) {
		Intent intent = new Intent(context, ShareActivity.class);
		// Service and type are stored by enum name so ShareServiceAgent.create and
		// ShareType.valueOf can recover them.
		intent.putExtra("service", service.name());
		intent.putExtra("type", type.name());
		intent.putExtra("message", message);
		intent.putExtra("link_url", linkUrl);
		intent.putExtra("link_label", linkLabel);
		intent.putExtra("photo_url", photoUrl);
		return intent;
	}

}
