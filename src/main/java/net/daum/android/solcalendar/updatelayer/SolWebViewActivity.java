/*
 * Opens a web page in a WebView, taking the URL and a uid from the intent extras that createIntent
 * puts in. onCreate passes the uid to UpdateHelper.markShown. It then sets the page and chrome
 * clients, turns on JavaScript and exposes a JsCalendarInterface object to page scripts as
 * "JsSolCalendar" before loading the URL. The never-again button passes the uid to
 * UpdateHelper.markNeverShowAgain and then closes the screen, as the close button does.
 */
package net.daum.android.solcalendar.updatelayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.Logger;

public class SolWebViewActivity extends Activity implements View.OnClickListener {

	private final static Integer DEFAULT_CODE = 100;
	WebView webView;

	Handler handler = new UpdateHandler(this);
	/**
	 * Integer.MIN_VALUE means no uid was given; onCreate reads the extra with the same default.
	 */
	Integer uid = Integer.MIN_VALUE;

	public static Intent createIntent(Context context, String url, Integer uid) {
		final Intent intent = new Intent(context, SolWebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("uid", uid);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_webview_layout);

		final String url = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(url)) finish();

		uid = getIntent().getIntExtra("uid", Integer.MIN_VALUE);
		if (uid == Integer.MIN_VALUE) finish();

		UpdateHelper.markShown(this, uid);

		webView = (WebView)findViewById(R.id.webView);
		webView.setWebViewClient(new UpdateWebViewClient(this));
		webView.setWebChromeClient(new UpdateWebChromeClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		// Registered before loadUrl so that scripts can reach the object from the first page load.
		webView.addJavascriptInterface(new JsCalendarInterface(this), "JsSolCalendar");

		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		switch (viewId) {
			// There is no break, so the never-again button also reaches finish() in the close
			// case.
			case R.id.bt_never_again:
				neverShowAgain();
			case R.id.bt_close:
				finish();
				break;
		}
	}

	final void neverShowAgain () {
		Intent intent = getIntent();
		Integer uid = intent.getIntExtra("uid", -1);
		if (uid <= -1) {
			Logger.error("Something wrong, return ");
		}
		UpdateHelper.markNeverShowAgain(this, uid);
	}

}
