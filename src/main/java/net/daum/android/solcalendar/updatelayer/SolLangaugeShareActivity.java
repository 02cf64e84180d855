/*
 * Language-update announcement screen built on the shared SolShareActivity views; closing or
 * pressing back opens CalendarActivity through createIntent(this, 1, true) and finishes.
 */
package net.daum.android.solcalendar.updatelayer;

import android.os.Bundle;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;

public class SolLangaugeShareActivity extends SolShareActivity {
	
	private static final String tag = SolLangaugeShareActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_langauge_layout);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void close() {
		startActivity(CalendarActivity.createIntent(this, 1, true));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through close, so it opens the calendar instead of only finishing.
		close();
	}
}
