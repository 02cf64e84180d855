/*
 * Concrete map activity whose onLocationResolved hook does nothing.
 */
package net.daum.android.solcalendar.location.map.daum;

import net.daum.android.solcalendar.location.map.LocationMapActivity;

public class DaumMapActivity extends LocationMapActivity {

	@Override
	protected void onLocationResolved() {
	}
}
