/*
 * Announcement screen for new content built on SolShareActivity. It hides the stop_view row and
 * sizes main_view from its drawable relative to the screen. Closing or pressing back opens
 * CalendarActivity with HISTORY_BACK set to true and finishes.
 */
package net.daum.android.solcalendar.updatelayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DensityUtil;

public class SolNewShareActivity extends SolShareActivity {
	
	private static final String tag = SolNewShareActivity.class.getSimpleName();

	private ImageView mainImageView;
	private LinearLayout stopView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newest_content_layout);
		initViews();
		// ui
		Display display = getWindowManager().getDefaultDisplay();

		stopView = (LinearLayout) findViewById(R.id.stop_view);
		if (stopView!=null) {
			stopView.setVisibility(View.GONE);
		}
		mainImageView = (ImageView) findViewById(R.id.main_view);
		if (mainImageView!=null) {
			int h = mainImageView.getDrawable().getIntrinsicHeight();
			int w = mainImageView.getDrawable().getIntrinsicWidth();

			float dp_h = DensityUtil.pxToDp(getApplicationContext(), h);
			float dp_w = DensityUtil.pxToDp(getApplicationContext(), w);

			// The dp size is truncated, doubled and divided by a 1280x720 reference; a dp_h of
			// 376.5 gives 752/1280 = 0.5875, so a 1920-pixel-tall display makes the view 1128 px
			// high.
			double h_ratio = (int) dp_h * 2 / 1280.0;
			double w_ratio = (int) dp_w * 2 / 720.0;

			int mainLayoutHeight = (int) (display.getHeight() * h_ratio);
			int mainLayoutWidth = (int) (w_ratio * display.getWidth());

			mainImageView.getLayoutParams().height = mainLayoutHeight;
			mainImageView.getLayoutParams().width = mainLayoutWidth;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void close() {
		Intent intent = CalendarActivity.createIntent(this, 1, true);
		// Unlike the language screen's close, this marks the calendar launch with HISTORY_BACK.
		intent.putExtra("HISTORY_BACK", true);
		startActivity(intent);
        finish();
	}
	
	@Override
	public void onBackPressed() {
		close();
	}
}
