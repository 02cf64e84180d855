package net.daum.android.solcalendar.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;

/**
 * Keeps the links of a LinedEditText current while it is typed in: auto-link applies only to
 * text that is set, so the typed text is linked here, with the field's auto-link mask.
 */
class LinedTextWatcher implements TextWatcher {
	private final LinedEditText view;

	LinedTextWatcher(LinedEditText view) {
		this.view = view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		Linkify.addLinks(s, view.getAutoLinkMask());
	}
}
