/*
 * Abstract base for map activities: any returned activity result, whatever its request or result
 * code, triggers the subclass hook onLocationResolved, and any exception the hook throws is
 * printed instead of propagated.
 */
package net.daum.android.solcalendar.location.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.daum.android.solcalendar.app.BaseCalendarActivity;

public abstract class LocationMapActivity extends BaseCalendarActivity {
	public final String preferenceKey = "net.daum.android.solcalendar.preference_app_widget.location";
	private Context appContext;
	protected String unknownLocationText = "알 수 없음";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		try {
			onLocationResolved();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called once per onActivityResult; it receives no request code, result code or intent data.
	 */
	protected abstract void onLocationResolved();
}
