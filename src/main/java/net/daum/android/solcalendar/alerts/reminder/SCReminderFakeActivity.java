/*
 * Covers the screen with a black view and stays open until a FIN_FAKE_ACTIVITY broadcast with the
 * default category arrives. onCreate registers the receiver that calls finish, and onDestroy
 * unregisters it, so registration and removal stay paired for each instance.
 */
package net.daum.android.solcalendar.alerts.reminder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

/**
 * 검은 화면만 보여주는 Activity이다.
 * FIN_FAKE_ACTIVITY 브로드캐스트를 받으면 종료된다.
 *
 */
public class SCReminderFakeActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout blackView = new LinearLayout(this);
		blackView.setBackgroundColor(Color.BLACK);
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		blackView.setLayoutParams(params);

		setContentView(blackView);
		// These window flags let the black screen appear above the lock screen and wake the
		// display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// 종료 요청 브로드캐스트를 받기 위해 receiver를 등록한다.
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.daum.android.solcalendar.alerts.reminder.FIN_FAKE_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(finishReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	/**
	 * This field is set when the activity is constructed, so it already exists when onCreate
	 * registers it.
	 */
	BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
