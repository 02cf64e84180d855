/*
 * A base preference that sets a warning icon's visibility each time its row is bound. Subclasses
 * override getWarningVisibility to decide, and by default the icon stays hidden.
 */
package net.daum.android.solcalendar.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import net.daum.android.solcalendar.R;

class WarningPreference extends Preference {

	public WarningPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		int visibility = getWarningVisibility();
		applyWarningVisibility(view, visibility);
	}

	int getWarningVisibility() {
		return View.GONE;
	}

	void applyWarningVisibility(View view, int visibility) {
		// The row layout is expected to contain a view with id warning.
		View warningIcon = view.findViewById(R.id.warning);
		warningIcon.setVisibility(visibility);
	}

}
